/*
 * Carries a bundle name with an old and a new key; Lombok generates its accessors.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class I18nRenaming {
    private String bundle;
    private String oldkey;
    private String newkey;
}
