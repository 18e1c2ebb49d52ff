/*
 * A password change request: the account, its current password and the new password.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class ChangePassword {
    private String account;
    private String oldPassword;
    private String newPassword;
}
