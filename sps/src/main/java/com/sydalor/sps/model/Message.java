/*
 * A stored system message: a type, a title key and a detail key from Names, named argument values
 * filled into them, and the creation time.
 */
package com.sydalor.sps.model;

import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 系统消息。属性名即 t_message 表的字段名。
 */
@Data
public class Message {
    private Integer id;
    private Integer type;
    private String message;
    private String detail;
    private Map<String, String> args;
    private Date created;
}
