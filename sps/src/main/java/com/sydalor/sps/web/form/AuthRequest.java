/*
 * A device account check request: the device id with the account name and password to try on it.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class AuthRequest {
    private String deviceId;
    private String username;
    private String password;
}
