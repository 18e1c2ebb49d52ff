/*
 * Drives AuthenticationInterceptor.preHandle with mock requests through three cases. /api/secure
 * needs a bearer token bound to the caller's address. /api/local needs the client id as parameter
 * t and a loopback caller. User-interface paths are forwarded to /index.html. Refusals surface as
 * a ResponseStatusException carrying 403. Tokens come from one SpsTokenManager shared by all
 * tests, and the call limit is raised to 1000 so that no test reaches it.
 */
package com.sydalor.sps.web.mvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sydalor.sps.TestHome;
import com.sydalor.sps.utils.Context;
import com.sydalor.sps.utils.SpsUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.server.ResponseStatusException;

class AuthenticationInterceptorTest {

    static AuthenticationInterceptor interceptor;
    static SpsTokenManager tokens;

    @BeforeAll
    static void init() {
        TestHome.get();
        tokens = new SpsTokenManager();
        ApiAccessCounter counter = new ApiAccessCounter();
        ReflectionTestUtils.setField(counter, "apiInvokeMax", "1000");
        interceptor = new AuthenticationInterceptor();
        ReflectionTestUtils.setField(interceptor, "spsTokenManager", tokens);
        ReflectionTestUtils.setField(interceptor, "apiAccessCounter", counter);
    }

    /**
     * Builds a GET with the caller's address and, when a token is given, an Authorization Bearer
     * header.
     */
    private static MockHttpServletRequest request(String uri, String ip, String token) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setRemoteAddr(ip);
        if (token != null) {
            request.addHeader("Authorization", "Bearer " + token);
        }
        return request;
    }

    private static boolean handle(MockHttpServletRequest request) throws Exception {
        return interceptor.preHandle(request, new MockHttpServletResponse(), null);
    }

    /**
     * createToken's result is put into the Context under token before getBindData is called. The
     * data it returns is then given the admin account and the caller's address, and the token is
     * read back from the Context.
     */
    private static String login(String ip) {
        Context.getContext().set("token", tokens.createToken(ip));
        UserTokenData data = tokens.getBindData();
        data.account = "admin";
        data.ip = ip;
        return (String) Context.getContext().get("token");
    }

    @Test
    void secureApiNeedsATokenBoundToTheCallerAddress() throws Exception {
        String token = login("10.0.0.5");
        // A missing token, an unknown token, and the right token from another address are each
        // refused.
        assertThatThrownBy(() -> handle(request("/api/secure/sps/props", "10.0.0.5", null)))
                .isInstanceOf(ResponseStatusException.class).hasMessageContaining("403");
        assertThatThrownBy(() -> handle(request("/api/secure/sps/props", "10.0.0.5", "unknown-token")))
                .hasMessageContaining("403");
        assertThatThrownBy(() -> handle(request("/api/secure/sps/props", "10.0.0.6", token)))
                .hasMessageContaining("403");
        // On success the token's account is placed in the Context.
        assertThat(handle(request("/api/secure/sps/props", "10.0.0.5", token))).isTrue();
        assertThat(Context.getContext().get("account")).isEqualTo("admin");
    }

    @Test
    void expiredTokenNoLongerPasses() throws Exception {
        String token = login("10.0.0.7");
        // expireToken is called straight after login, while that token is still in the Context,
        // and the token then no longer passes.
        tokens.expireToken();
        assertThatThrownBy(() -> handle(request("/api/secure/sps/props", "10.0.0.7", token)))
                .hasMessageContaining("403");
    }

    @Test
    void localApiNeedsATicketFromThisMachine() throws Exception {
        // The caller is the IPv6 loopback address. Neither a missing ticket nor a wrong one
        // passes.
        MockHttpServletRequest local = request("/api/local/debug", "0:0:0:0:0:0:0:1", null);
        assertThatThrownBy(() -> handle(local)).hasMessageContaining("403");
        local.setParameter("t", "any");
        assertThatThrownBy(() -> handle(local)).hasMessageContaining("403");
        local.setParameter("t", SpsUtils.getSpsClientId());
        assertThat(handle(local)).isTrue();
        // The right ticket from a non-loopback address is still refused.
        MockHttpServletRequest remote = request("/api/local/debug", "10.0.0.8", null);
        remote.setParameter("t", SpsUtils.getSpsClientId());
        assertThatThrownBy(() -> handle(remote)).hasMessageContaining("403");
    }

    @Test
    void userInterfacePathsAreForwardedToTheIndexPage() throws Exception {
        MockHttpServletRequest request = request("/settings/device", "127.0.0.1", null);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Returning false after the forward stops Spring from running any handler for the UI path.
        assertThat(interceptor.preHandle(request, response, null)).isFalse();
        assertThat(response.getForwardedUrl()).isEqualTo("/index.html");
        // API paths are not forwarded, and static assets such as /assets/app.js are not
        // redirected.
        assertThat(handle(request("/api/user/login", "127.0.0.1", null))).isTrue();
        assertThat(interceptor.shouldRedirect("/assets/app.js")).isFalse();
    }
}
