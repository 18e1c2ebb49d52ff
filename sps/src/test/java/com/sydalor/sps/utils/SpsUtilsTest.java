/*
 * Pins the input checks in SpsUtils: setting values are refused when they contain < or >,
 * passwords follow a length and character rule, and locale codes are parsed with a fallback to
 * English.
 */
package com.sydalor.sps.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class SpsUtilsTest {

    @Test
    void settingValuesMayHoldAnythingButMarkup() {
        // null is valid, and so are data URIs, backslash paths and &.
        assertThat(SpsUtils.isParamValid(null)).isTrue();
        assertThat(SpsUtils.isParamValid("data:image/png;base64,iVBORw0K+/=")).isTrue();
        assertThat(SpsUtils.isParamValid("C:\\Program Files\\sps\\off.bat & memo")).isTrue();
        assertThat(SpsUtils.isParamValid("<img src=x>")).isFalse();
        assertThat(SpsUtils.isParamValid("a > b")).isFalse();
    }

    @Test
    void passwordsHave8To32NonSpaceCharsWithALetterAndADigit() {
        // At the boundaries, 8 characters pass and 7 fail, 32 pass and 33 fail. All letters, all
        // digits, an inner space, or null each fail.
        assertThat(SpsUtils.isPasswordValid("abcdefg1")).isTrue();
        assertThat(SpsUtils.isPasswordValid("1" + "a".repeat(31))).isTrue();
        assertThat(SpsUtils.isPasswordValid("abcdef1")).isFalse();
        assertThat(SpsUtils.isPasswordValid("1" + "a".repeat(32))).isFalse();
        assertThat(SpsUtils.isPasswordValid("abcdefgh")).isFalse();
        assertThat(SpsUtils.isPasswordValid("12345678")).isFalse();
        assertThat(SpsUtils.isPasswordValid("abcd 1234")).isFalse();
        assertThat(SpsUtils.isPasswordValid(null)).isFalse();
    }

    @Test
    void unknownLanguageCodesFallBackToTheFirstSupported() {
        assertThat(SpsUtils.parseLocale("zh_TW")).isEqualTo(Locale.TAIWAN);
        // An unknown code or null yields English.
        assertThat(SpsUtils.parseLocale("xx")).isEqualTo(Locale.ENGLISH);
        assertThat(SpsUtils.parseLocale(null)).isEqualTo(Locale.ENGLISH);
    }
}
