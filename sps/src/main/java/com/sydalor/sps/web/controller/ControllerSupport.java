/*
 * Base class for the REST controllers that builds their uniform JSON reply and resolves localized
 * texts. Every reply is a map with "code" and "msg" and, when present, "data". Texts come from the
 * MessageSource Spring injects through setMessageSource, looked up in the process-wide locale held
 * by SPS.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.Constants;
import com.sydalor.sps.SPS;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.data.Delegator;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;

public class ControllerSupport implements MessageSourceAware {
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  protected MessageSource messageSource;
  /**
   * Taken once when the controller is constructed, from the shared DataDelegator.
   */
  protected Delegator delegator = DataDelegator.getDelegator();

  public Map<String, Object> ok() {
    return result(Constants.SUCCESS, getText("message.operation_success"), null);
  }

  public Map<String, Object> ok(Object data) {
    return result(Constants.SUCCESS, getText("message.operation_success"), data);
  }

  public Map<String, Object> fail() {
    return result(Constants.FAIL, getText("message.operation_fail"), null);
  }

  public Map<String, Object> fail(String msg) {
    return result(Constants.FAIL, msg, null);
  }

  public Map<String, Object> fail(String msg, Object data) {
    return result(Constants.FAIL, msg, data);
  }

  public Map<String, Object> result(int code, String msg, Object data) {
    // Insertion order keeps "code", "msg", "data" in that order in the serialized reply; a null
    // payload leaves the "data" key out entirely.
    Map<String, Object> map = new LinkedHashMap<>(3);
    map.put("code", code);
    map.put("msg", msg);
    if (data != null) map.put("data", data);

    return map;
  }

  public String getText(String key) {
    // Uses the key as its own default, so a missing entry yields the key text itself, e.g.
    // "message.operation_fail".
    return getText(key, key);
  }

  public String getText(String key, String defaultText) {
    // messageSource is null until Spring calls setMessageSource, so these lookups work only on
    // injected beans.
    return messageSource.getMessage(key, new Object[0], defaultText, getLocale());
  }

  public String getText(String key, String defaultText, Object... args) {
    return messageSource.getMessage(key, args, defaultText, getLocale());
  }

  @Override
  public void setMessageSource(MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  /**
   * Global locale set from the "langCode" setting in WebContainer.start, not the request's locale.
   */
  public static Locale getLocale() {
    return SPS.getLocale();
  }
}
