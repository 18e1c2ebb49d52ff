/*
 * Runs before each handled request and fills the thread's Context with the client IP, bearer token
 * and ticket, then applies the per-URI rate limit and the access rules. Paths under /api/local/
 * need a ticket equal to the client id, sent from this host. Paths under /api/secure/ need a token
 * bound to the same IP, and other /api paths pass unchecked. Page paths that are not known
 * resources are forwarded to /index.html instead of reaching a handler. The validate methods read
 * from the Context, so preHandle must fill it first.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.SPS;
import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class AuthenticationInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);

    @Autowired
    private SpsTokenManager spsTokenManager;
    @Autowired
    private ApiAccessCounter apiAccessCounter;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // get ip
        String ip = request.getRemoteAddr();
        if (StringUtils.contains(ip, ":")) {
            ip = normalizeAddress(ip);
        }
        // Strips a leading Bearer in any case and trims the rest; a missing or blank header leaves
        // the token null.
        String token = StringUtils.removeStartIgnoreCase(request.getHeader("Authorization"), "Bearer");
        token = StringUtils.trimToNull(token);
        Context.getContext().set("t", request.getParameter("t")).set("ip", ip).set("token", token);

        String uri = request.getRequestURI();
        String msg = String.format("Handle request: %s '%s' from '%s'", request.getMethod(), uri, ip);
        log.info(msg);

        setRequestLanguage(request);

        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        // The limit is checked before any authentication, so an over-limit request gets 429 even
        // with valid credentials.
        if (apiAccessCounter.reachMax(uri)) {
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Too Many Requests");
        }

        String ticket = StringUtils.trimToNull(request.getParameter("t"));
        // Both checks run for every request that carries a token or ticket, whatever its path, so
        // a valid token also refreshes its session and sets the account on public API calls.
        boolean tokenOk = token != null ? validateToken() : false;
        boolean ticketOk = ticket != null ? validateTicket() : false;

        if (StringUtils.startsWith(uri, "/api/local/") && !ticketOk) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access Forbidden");
        }
        if (StringUtils.startsWith(uri, "/api/secure/") && !tokenOk) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access Forbidden");
        }
        // Example: "/settings" matches no resource prefix, so it is forwarded to the single page,
        // and returning false stops the handler chain.
        if (shouldRedirect(uri)) {
            RequestDispatcher dispatcher = request.getRequestDispatcher("/index.html");
            if (dispatcher != null) {
                dispatcher.forward(request, response);
            }
            return false;
        }

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable ModelAndView modelAndView) throws Exception {
    }

    public boolean validateToken() {
        // For an unknown token, getBindData creates an empty entry whose ip is null, so the
        // comparison fails; the cleanup task later drops that entry without reporting it.
        UserTokenData data = spsTokenManager.getBindData();
        String ip = (String) Context.getContext().get("ip");
        if (data == null || !ip.equals(data.ip)) {
            return false;
        }
        // Each valid request refreshes the idle timer, so sessions expire only after a period of
        // inactivity.
        data.time = System.currentTimeMillis();
        Context.getContext().set("account", data.account);
        return true;
    }

    public boolean validateTicket() {
        String t = (String) Context.getContext().get("t");
        if (StringUtils.isBlank(t) || !t.equals(SpsUtils.getSpsClientId())) {
            return false;
        }

        String ip = (String) Context.getContext().get("ip");
        String address = null;
        try {
            address = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ignored) {
        }

        // The caller must use this host's own address or a loopback form; if the local address
        // cannot be resolved, only the loopback forms pass.
        boolean ok = Objects.equals(address, ip) || "127.0.0.1".equals(ip) || "localhost".equals(ip);
        if (!ok) {
            return false;
        }
        return true;
    }

    public boolean shouldRedirect(String uri) {
        // The empty path and the root always go to the index page.
        if ("".equals(uri) || "/".equals(uri)) {
            return true;
        }
        String[] resources = {"/api", "/index.html", "/favicon.ico", "/assets", "/static", "/v3/api-docs", "/swagger-ui"};
        for (String resource : resources) {
            if (StringUtils.startsWith(uri, resource)) {
                return false;
            }
        }
        return true;
    }

    private String normalizeAddress(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            // If parsing fails, the raw address is kept.
            return address.isLoopbackAddress() ? "127.0.0.1" : address.getHostAddress();
        } catch (Exception ignored) {
            return ip;
        }
    }

    private void setRequestLanguage(HttpServletRequest request) {
        String lang = request.getHeader("lang");
        if (StringUtils.isNotBlank(lang)) {
            SPS.USER_REQUEST_LANGUAGE.set(SpsUtils.parseLocale(lang));
        }

        // Records in thread-local state that the request's invokeApi header carries the client id.
        if (SpsUtils.getSpsClientId().equals(request.getHeader("invokeApi"))) {
            AccessLock.INVOKE_API.set(Boolean.TRUE);
        }
    }

}
