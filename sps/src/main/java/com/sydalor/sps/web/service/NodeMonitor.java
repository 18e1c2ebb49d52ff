/*
 * Exposes an asynchronous result of the console's script test.
 */
package com.sydalor.sps.web.service;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Future;

public interface NodeMonitor {

    Future<JSONObject> getScriptTestResult();
}
