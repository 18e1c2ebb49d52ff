/*
 * Serves the login, logout and password-change endpoints. Login and password change both use the
 * shared per-IP AccessLock from ApiAccessCounter: a failed credential check counts a retry and a
 * success clears it, while the inherited delegator does the authenticating. A successful login
 * drops any token the account already holds, creates a fresh one and fills its UserTokenData
 * through SpsTokenManager. Logout removes the caller's token. The client IP and token come from
 * the Context that AuthenticationInterceptor fills for each request.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.Constants;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.User;
import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.form.ChangePassword;
import com.sydalor.sps.web.form.LoginBody;
import com.sydalor.sps.web.mvc.ApiAccessCounter;
import com.sydalor.sps.web.mvc.SpsTokenManager;
import com.sydalor.sps.web.mvc.UserTokenData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "UserController", description = "User related API: login, logout, password")
@RestController
public class UserController extends ControllerSupport {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private SpsTokenManager spsTokenManager;
    @Autowired
    private ApiAccessCounter apiAccessCounter;

    @Operation(summary = "Login and generate token")
    @PostMapping("/api/user/login")
    public Object doLogin(@RequestBody LoginBody form) {
        Context ctx = Context.getContext();
        String ip = (String) ctx.get("ip");
        String account = form.getAccount();

        AccessLock lock = apiAccessCounter.getAccessLock();
        // A locked IP is refused before any password is checked, so no credentials are tested
        // while the lock holds.
        if (lock.isLocked(ip)) {
            MessageHelper.store(MessageType.LOGIN, "message.loginlocked.title", "message.loginlocked.detail", new String[]{"ip", ip, "retries", String.valueOf(lock.getMaxRetries())});
            return fail(getText("error.login.locked", null, lock.getMaxRetries(), lock.getLockTime()));
        } else if (StringUtils.isNotBlank(account)) {
            if (StringUtils.isNotBlank(form.getPassword()) && delegator.authenticate(account, form.getPassword())) {
                // A success resets this IP's failure count.
                lock.clear(ip);

                Map<String, Object> result = new HashMap<>();
                User user = delegator.getUser(account);
                Map<String, String> userInfo = new LinkedHashMap<>();
                userInfo.put("account", user.getAccount());
                userInfo.put("name", user.getName());
                result.put("user", userInfo);

                UserTokenData data = spsTokenManager.getDataByAccount(account);
                String msg = getText("message.operation_success");
                // Only one session per account: any token already bound to the account is removed
                // before the new one is issued.
                if (data != null) {
                    spsTokenManager.kickout(account);
                }

                String token = spsTokenManager.createToken(ip);
                // The new token must be in the Context before getBindData runs, because that
                // method looks the token up there and creates an empty entry for it.
                ctx.set("token", token);
                data = spsTokenManager.getBindData();
                data.account = form.getAccount();
                data.ip = ip;
                // A non-zero time marks the session as in use, and the cleanup task in
                // SpsTokenManager measures idle time from this value.
                data.time = System.currentTimeMillis();

                result.put("token", token);
                MessageHelper.store(MessageType.LOGIN, "message.loginok.title", "message.loginok.detail", new String[]{"ip", ip});
                return result(Constants.SUCCESS, msg, result);
            } else {
                // Each failure counts against the IP, and after enough failures isLocked turns
                // true for that IP.
                lock.tryLock(ip);
                MessageHelper.store(MessageType.LOGIN, "message.loginerror.title", "message.loginerror.detail", new String[]{"ip", ip, "account", StringUtils.trimToEmpty(account)});
            }
        }
        // Reached on a blank account or a failed check, and both give the same message.
        return fail(getText("error.login.message"));
    }

    @Operation(summary = "Logout and expire token")
    @GetMapping("/api/user/logout")
    public Object doLogout() {
        // Removes the entry for the token held in the Context. With no token nothing is removed,
        // but the logout is still recorded and reported as ok.
        spsTokenManager.expireToken();

        String ip = (String) Context.getContext().get("ip");
        MessageHelper.store(MessageType.LOGOUT, "message.logout.title", "message.logout.detail", new String[]{"ip", ip});
        return ok(Boolean.TRUE);
    }

    @Operation(summary = "Change user password when logged in")
    @RequestMapping(path = "/api/user/changepassword", method = RequestMethod.PATCH)
    public Object doChangePassword(@RequestBody ChangePassword form) {
        // Inputs are checked before the lock, so malformed requests do not use up retries.
        if (form != null && !StringUtils.isBlank(form.getAccount()) && !StringUtils.isBlank(form.getOldPassword()) && !StringUtils.isBlank(form.getNewPassword())) {
            if (form.getNewPassword().equals(form.getOldPassword())) {
                return fail(getText("error.password.same"));
            }
            if (!SpsUtils.isPasswordValid(form.getNewPassword())) {
                return fail(getText("error.password.tips"));
            }
            String ip = (String) Context.getContext().get("ip");
            AccessLock lock = apiAccessCounter.getAccessLock();
            // This is the same AccessLock that login uses, so failed old-password checks and
            // failed logins add up for one IP.
            if (lock.isLocked(ip)) {
                return fail(getText("error.operation.locked", null, lock.getMaxRetries(), lock.getLockTime()));
            }
            if (!delegator.authenticate(form.getAccount(), form.getOldPassword())) {
                lock.tryLock(ip);
                return fail(getText("error.password.old"));
            }
            // The lock is cleared only after the old password matches, before the change itself is
            // attempted.
            lock.clear(ip);

            boolean ok = delegator.changePassword(form.getAccount(), form.getNewPassword());
            if (ok)  {
                MessageHelper.store(MessageType.PASSWORD, "message.modifypassword.title", "message.modifypassword.detail", new String[]{"ip", ip});
            }
            // Returns the change result as it is, so a false result is not turned into a failure
            // response.
            return ok(ok);
        }
        return fail(getText("error.param_invalid"));
    }

}
