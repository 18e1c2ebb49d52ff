/*
 * The login request body: account and password, as NmcIT and ClientsIT post them to
 * /api/user/login.
 */
package com.sydalor.sps.web.form;

import lombok.Data;

@Data
public class LoginBody {
    private String account;
    private String password;
}
