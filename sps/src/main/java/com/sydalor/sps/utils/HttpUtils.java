/*
 * Sends blocking GET requests and JSON POST requests through one OkHttp client built on first use
 * and shared afterwards. get and post each build a request, and execute adds the headers and runs
 * it on that client. The caller gets the open Response, and OkHttp expects it to be closed.
 * Failures in connecting, in the TLS setup or through a timeout reach the caller as exceptions.
 */
package com.sydalor.sps.utils;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP(S) 请求工具。设备与本服务都使用自签名证书，因此信任所有证书与主机名。
 */
public class HttpUtils {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() {return new X509Certificate[0];}
    };

    /**
     * Stays null until the first request; getClient creates it once and every later call reuses
     * it.
     */
    private static OkHttpClient client = null;

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {TRUST_ALL}, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }

    public static Response get(String url, Map<String, String> headers) throws Exception {
        Request.Builder builder = new Request.Builder().url(url).get();
        return execute(builder, headers);
    }

    public static Response post(String url, Map<String, String> headers, String jsonBody) throws Exception {
        // The body is sent unchanged with an application/json UTF-8 content type; the caller must
        // pass text that is already JSON.
        RequestBody body = RequestBody.create(jsonBody, MediaType.get("application/json; charset=utf-8"));
        Request.Builder builder = new Request.Builder().url(url).post(body);
        return execute(builder, headers);
    }

    private static Response execute(Request.Builder builder, Map<String, String> headers) throws Exception {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // header() replaces an earlier value of the same name, so each map entry ends up
                // as one header.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        // execute() blocks the calling thread until response headers arrive or a timeout expires.
        return getClient().newCall(builder.build()).execute();
    }

    /**
     * Synchronized so that threads making their first request at the same moment still build only
     * one client.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            // Timeouts are 5 s to connect and 15 s for each read.
            client = new OkHttpClient.Builder()
                    .sslSocketFactory(getSSLSocketFactory(), TRUST_ALL)
                    .hostnameVerifier(getHostnameVerifier())
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }
}
