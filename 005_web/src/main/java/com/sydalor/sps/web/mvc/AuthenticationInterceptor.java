/*
 * Runs before each Spring MVC handler to identify the caller, check access and route UI paths. It
 * normalizes the client IP, strips a "Bearer" prefix from the Authorization header, and stores the
 * ticket parameter "t", the IP and the token in the shared Context. It then sets the request
 * language and UTF-8 encoding and applies the per-URI rate limit. /api/local/ URIs require a valid
 * ticket and /api/secure/ URIs a valid token, otherwise the request fails with 403. URIs outside
 * the listed resource prefixes are forwarded to /index.html. validateToken and validateTicket read
 * their inputs from the Context, so they depend on preHandle having filled it first.
 */
package com.sydalor.sps.web.mvc;

import com.sydalor.sps.SPS;
import com.sydalor.sps.utils.AccessLock;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;
import com.sydalor.sps.web.util.IpUtil;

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
		String ip = IpUtil.getIpAddress(request);
		if (StringUtils.contains(ip, ":") && isLoopbackAddress(ip)) {
			ip = "127.0.0.1";
		}

		// A missing header stays null, and "Bearer abc" becomes " abc", which trimToNull turns
		// into "abc"; a blank remainder becomes null.
		String token = StringUtils.removeStartIgnoreCase(request.getHeader("Authorization"), "Bearer");
		token = StringUtils.trimToNull(token);
		// These keys must be set before validation runs, because validateToken and validateTicket
		// read them back from the Context rather than taking parameters.
		Context.getContext().set("t", request.getParameter("t")).set("ip", ip).set("token", token);
		String uri = request.getRequestURI();
		String msg = String.format("Handle request: %s '%s' from '%s'", request.getMethod(), uri, ip);
		log.info(msg);

		this.setRequestLanguage(request);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());

		// The limit is checked before any credential, so unauthenticated requests are counted and
		// rejected too.
		if (apiAccessCounter.reachMax(uri)) {
			throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS, "Too Many Requests");
		}

		String ticket = StringUtils.trimToNull(request.getParameter("t"));
		// A present token only decides whether validateToken runs; acceptance then depends on the
		// bound data's IP.
		boolean tokenOk = token != null ? this.validateToken() : false;
		boolean ticketOk = ticket != null ? this.validateTicket() : false;

		// Local API
		if (StringUtils.startsWith(uri, "/api/local/") && !ticketOk) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access Forbidden");
		}
		// Secure API
		else if (StringUtils.startsWith(uri, "/api/secure/") && !tokenOk) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Access Forbidden");
		}
		// UI URI
		if (this.shouldRedirect(uri)) {
			// Returning false afterwards ends the chain, so no controller runs for UI paths such
			// as "/settings".
			RequestDispatcher dispatcher = request.getRequestDispatcher("/index.html");
			// If no dispatcher is available nothing is written, but the handler is still skipped.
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

	/**
	 * Assuming only one active user at the same time. If WEB-UI bind success, REST requests from same ip can also
	 * access SPS service.
	 */
	public boolean validateToken() {
		UserTokenData data = spsTokenManager.getBindData();
		String ip = (String) Context.getContext().get("ip");
		// Only one bind record exists, and it is matched by IP alone, so every request from the
		// bound IP passes.
		if (data != null && ip.equals(data.ip)) {
			// Each accepted request refreshes the bind record's stored time.
			data.time = System.currentTimeMillis();
			Context.getContext().set("account", data.account);
			return true;
		}
		return false;
	}

	public boolean validateTicket() {
		String t = (String) Context.getContext().get("t");
		// The ticket must equal this client's id exactly; a blank ticket is rejected.
		if (StringUtils.isBlank(t) || !t.equals(SpsUtils.getSpsClientId())) {
			return false;
		}

		String ip = (String) Context.getContext().get("ip");
		String address = null;
		try {
			// If the lookup fails, address stays null, and only the loopback literals below can
			// still pass.
			address = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			// Ignored
		}
		if (!(Objects.equals(address, ip) || "127.0.0.1".equals(ip) || "localhost".equals(ip))) {
			return false;
		}

		return true;
	}

	public boolean shouldRedirect(String uri) {
		// The root path counts as a UI route and is forwarded.
		if ("".equals(uri) || "/".equals(uri)) {
			return true;
		}

		// Matching is by prefix, so "/apix" also matches "/api" and is not forwarded, while
		// "/settings" matches nothing and is.
		String[] resources = new String[] { "/api", "/index.html", "/favicon.ico", "/assets", "/static", "/v3/api-docs", "/swagger-ui" };
		for (String resource : resources) {
			if (StringUtils.startsWith(uri, resource)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isLoopbackAddress(String ip) {
		try {
			return InetAddress.getByName(ip).isLoopbackAddress();
		} catch (Exception e) {
			// Unparsable input counts as not loopback, so the IP is left unchanged.
			return false;
		}
	}

	private void setRequestLanguage(HttpServletRequest request) {
		String lang = request.getHeader("lang");
		// The request language is set only when the "lang" header is non-blank.
		if (StringUtils.isNotBlank(lang)) {
			SPS.USER_REQUEST_LANGUAGE.set(SpsUtils.parseLocale(lang));
		}

		// Requests carrying this client's id are marked as API invocations.
		if (SpsUtils.getSpsClientId().equals(request.getHeader("invokeApi"))) {
			AccessLock.INVOKE_API.set(Boolean.TRUE);
		}
	}

}
