/*
 * A servlet filter for /assets and /static that sets the Content-Type header from the file
 * extension before passing the request on. Files ending in .js, .json and .css get their own
 * types, and anything else is labelled as UTF-8 HTML.
 */
package com.sydalor.sps.web.mvc;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

@WebFilter({"/assets/*", "/static/*"})
public class StaticResourceFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        httpServletResponse.setHeader("Content-Type", getContentType((HttpServletRequest) request));
        chain.doFilter(request, response);
    }

    private String getContentType(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri.endsWith(".js")) {
            return "application/javascript";
        }
        if (uri.endsWith(".json")) {
            return "application/json";
        }
        if (uri.endsWith(".css")) {
            return "text/css";
        }

        // Example: /assets/logo.svg, or a path with no extension, ends up here.
        return "text/html;charset=UTF-8";
    }
}
