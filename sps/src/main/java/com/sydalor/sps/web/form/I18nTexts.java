/*
 * A bundle name and key, with a map of texts for that key.
 */
package com.sydalor.sps.web.form;

import java.util.Map;

import lombok.Data;

@Data
public class I18nTexts {
    private String bundle;
    private String key;
    private Map<String, String> texts;
}
