package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class MessageQuery {
    /** comma-separated message types, 0 for all */
    private String type;
    /** tokens separated by '+' */
    private String keyword;
    /** yyyy-MM-dd */
    private String dateStart;
    /** yyyy-MM-dd */
    private String dateEnd;
    private int offset;
    private int limit;
}
