/*
 * Obtains MQTT credentials for one device according to its data type. Type 1 posts the encoded
 * account and password, this client's id and the device uuid to the device's registration API, and
 * returns "connectKey|connectSecret". Type 0 uploads a Base64 "account:password" pair through
 * NmcApi and returns that pair. Any other type gets an empty string.
 */
package com.sydalor.sps.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.remote.connector.NmcApi;
import com.sydalor.sps.utils.HttpUtils;
import com.sydalor.sps.utils.MqttUtils;
import com.sydalor.sps.utils.SpsUtils;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSetup {
    
    private final static Logger log = LoggerFactory.getLogger(MqttSetup.class);
    
    private final DeviceData data;
    
    public MqttSetup(DeviceData data) {
        this.data = data;
    }
    
    public DeviceData getDeviceData() {
        return data;
    }

    /**
     * Failure yields an empty string for type 1 but null for type 0.
     */
    public String getMqttAuth(String account, String password) {
        String result = "";
        if (1 == data.getType()) {
            result = getWinpowerAuth(account, password);
        } else if (0 == data.getType()) {
            result = this.getNmcAuth(account, password);
        }
        return result;
    }
    
    protected String getWinpowerAuth(String account, String password) {
        String path = this.getRequestUrl("/api/v1/register/registerMqttClient");
        Response response = null;
        StringBuilder buffer = new StringBuilder(64);
        try {
            Map<String, String> headers = new HashMap<>();
            String clientId = SpsUtils.getSpsClientId();
            log.info("Handle request:" + path);
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            JSONObject data = new JSONObject();
            data.put("username", MqttUtils.encodeStr(account));
            data.put("password", MqttUtils.encodeStr(password));
            data.put("clientId", clientId);
            data.put("uuid", this.data.getUuid());
            response = HttpUtils.post(path, headers, data.toJSONString());
            if (response != null && response.isSuccessful()) {
                ResponseBody body = response.body();
                String content = new String(body.bytes());
                JSONObject result = JSON.parseObject(content);
                // From here, data names the reply's "data" object, not the request body.
                data = result.getJSONObject("data");
                // The key pair is taken only when the reply echoes this client's id; otherwise the
                // empty buffer is returned.
                if (data != null && clientId.equals(data.getString("clientId"))) {
                    buffer.append(data.getString("connectKey"))
                        .append('|')
                        .append(data.getString("connectSecret"));
                }
            }
        } catch (Exception e) {
            log.error("Failed to handle request:" + path, e);
        } finally {
            // The response is closed on every path, and a failing close is ignored.
            if (response != null) {
                try { response.close(); } catch(Exception e) { }
            }
        }
        return buffer.toString();
    }
    
    protected String getNmcAuth(String account, String password) {
        try {
            // Example: "admin" and "pw" give "admin:pw", encoded as "YWRtaW46cHc="; getBytes uses
            // the platform default charset.
            String pair = new StringBuilder(30).append(account)
                    .append(':').append(password).toString();
            String auth = Base64.getEncoder().encodeToString(pair.getBytes());
            String ip = MqttUtils.getAddress(this.data.getAddress(), false);
            // Null when the upload reports failure or anything throws.
            if (!NmcApi.uploadCertificate(ip, auth)) {
                return null;
            }
            return auth;
        } catch (Exception e) {
            return null;
        }
    }
    
    protected String getRequestUrl(String api) {
        // The base URL comes from a per-address property and is joined to the API path with no
        // separator, so the path carries the leading slash.
        String ip = MqttUtils.getAddress(data.getAddress(), false);
        String baseUrl = DeviceDetector.getProperty(ip, "baseUrl");
        return new StringBuilder(50).append(baseUrl).append(api).toString();
    }
}
