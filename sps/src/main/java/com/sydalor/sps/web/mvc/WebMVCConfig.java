/*
 * Configures Spring MVC to serve every request path as a static file from a web directory on disk.
 * It applies the authentication interceptor to requests and writes any handler exception back as a
 * small JSON body with the HTTP status, registering itself as the exception resolver. Its nested
 * factory swaps the launch property source for a properties file under the work base, and writes
 * that file with default limits when it is missing.
 */
package com.sydalor.sps.web.mvc;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.SPS;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.DefaultPropertySourceFactory;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.DefaultServletHandlerConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration(proxyBeanMethods = false)
@PropertySource(name = "launch", value = "application.properties",
        factory = WebMVCConfig.LaunchPropertySourceFactory.class)
@EnableScheduling
@Order(0)
public class WebMVCConfig implements WebMvcConfigurer, HandlerExceptionResolver {
    @Autowired
    private AuthenticationInterceptor authenticationInterceptor;

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // A non-blank webapp.dir system property overrides the default directory, which is web
        // under the SPS home.
        String webappDir = System.getProperty("webapp.dir");
        File rootDir;
        if (StringUtils.isBlank(webappDir)) {
            rootDir = new File(SPS.getHome(), "web");
        } else {
            rootDir = new File(webappDir);
        }
        try {
            // Resource locations need a URL string, so the directory becomes a file: URL; if that
            // conversion fails, no static handler is registered and only the stack trace is
            // printed.
            String location = rootDir.toURI().toURL().toString();
            registry.addResourceHandler("/**")
                    .addResourceLocations(location);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The configurer is never enabled, so requests are not forwarded to the container's default
     * servlet and static files come only from the handler above.
     */
    @Override
    public void configureDefaultServletHandling(DefaultServletHandlerConfigurer configurer) {
    }

    @Override
    public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
        // With this entry the list is no longer empty, so Spring skips adding its default
        // resolvers and every handler exception reaches resolveException.
        resolvers.add(this);
    }

    @Override
    public ModelAndView resolveException(
        HttpServletRequest request,
        HttpServletResponse response,
        Object handler,
        Exception ex) {
        // The defaults cover a null exception. A ResponseStatusException supplies its own status
        // and reason, and any other exception keeps 500 with its message. Example: status 404 with
        // reason "not found" yields status 404 and {"code":404,"msg":"not found"}.
        int code = 500;
        String msg = "Internal server error";
        if (ex != null) {
            if (ex instanceof ResponseStatusException) {
                ResponseStatusException e = (ResponseStatusException) ex;
                code = e.getStatusCode().value();
                msg = e.getReason();
            } else {
                msg = ex.getMessage();
            }
        }
        JSONObject message = new JSONObject();
        message.put("code", code);
        message.put("msg", msg);
        response.setStatus(code);
        response.setContentType("application/json");
        try {
            response.getWriter().write(message.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty ModelAndView tells the DispatcherServlet the exception is handled and no view
        // is rendered, so the JSON written above is the whole response.
        return new ModelAndView();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Added without path patterns, so the interceptor runs for every mapped request.
        registry.addInterceptor(authenticationInterceptor);
    }

    public static class LaunchPropertySourceFactory
            extends DefaultPropertySourceFactory
            implements PropertySourceFactory {
        @Override
        public org.springframework.core.env.PropertySource<?> createPropertySource(
            String name,
            EncodedResource resource)
            throws IOException {
            String filename = "application.properties";
            // Only the source named launch for application.properties is redirected; every other
            // @PropertySource loads through the default factory.
            if ("launch".equals(name) && filename.equals(resource.getResource().getFilename())) {
                // Defaults are written only when the file does not exist, so values edited later
                // are kept; a write failure is ignored and the stream is still closed.
                File file = new File(SPS.getWorkBase(), "var/" + filename);
                if (!file.exists()) {
                    Properties props = new Properties();
                    props.put("api.max.access", "60");
                    props.put("token.expire.time", "20");
                    props.put("login.max.retries", "5");
                    props.put("login.lock.time", "30");

                    OutputStream output = null;
                    try {
                        output = new FileOutputStream(file);
                        props.store(output, "Application properties of SPS");
                    } catch (Exception e) {
                    } finally {
                        IOUtils.closeQuietly(output);
                    }
                }
                return new ResourcePropertySource(new FileSystemResource(file));
            } else {
                return super.createPropertySource(name, resource);
            }
        }
    }
}
