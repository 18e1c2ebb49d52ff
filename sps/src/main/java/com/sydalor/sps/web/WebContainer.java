/*
 * Boots the embedded web service for this process and registers the beans that back message lookup
 * and the servlet container. start() reads the language and port settings from the data store,
 * sets the global locale, logs a start message, writes the port to "sps.stat" and then runs Spring
 * with this class as the configuration source. Spring calls setApplicationContext during that run
 * to fill the shared static context, and the start time recorded after run returns is what
 * getRunTime measures from.
 */
package com.sydalor.sps.web;

import com.sydalor.sps.SPS;
import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.i18n.I18nBundleManager;
import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.remote.EventDispatcher;
import com.sydalor.sps.utils.FileUtils;
import com.sydalor.sps.utils.SpsUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.DelegatingMessageSource;

@SpringBootApplication
@ServletComponentScan
public class WebContainer implements ApplicationContextAware {
  private static final Logger log = LoggerFactory.getLogger(WebContainer.class);
  /**
   * Shared across the process; start() clears it and Spring sets it again through
   * setApplicationContext while the context is being built.
   */
  private static ApplicationContext applicationContext = null;
  /**
   * Stays 0 until start() finishes, so getRunTime called before that returns the current epoch
   * milliseconds rather than an uptime.
   */
  private static long started = 0;

  public static void start() {
    log.info("SPS Home:" + SPS.getHome());
    log.info("Start SPS web service, instance: " + SpsUtils.getSpsClientId()
        + "(" + SpsUtils.getUUID(true) + ") ...");

    applicationContext = null;
    String code = DataDelegator.getDelegator().getConfig("langCode");
    SPS.setLocale(SpsUtils.parseLocale(code));
    MessageHelper.store(MessageType.SPS, "message.sps.started", null);
    String val = DataDelegator.getDelegator().getConfig("serverPort");
    // 9443 is passed to convertInt as the fallback for the "serverPort" setting; this value is
    // only written to "sps.stat", while the container port comes from getServicePort in
    // servletContainer.
    int port = SpsUtils.convertInt(val, 9443);
    FileUtils.writeIntValues("sps.stat", port);
    // SpringApplication.run returns once the context is refreshed, so the start time below counts
    // from a running service.
    SpringApplication.run(WebContainer.class);
    started = System.currentTimeMillis();
    
    EventDispatcher.clearTrace();
  }

  public static void stop() {
    log.info("Stop SPS web service..");
    MessageHelper.store(MessageType.SPS, "message.sps.stopped", null);
    // Ends the whole JVM, not only the web service.
    System.exit(0);
  }

  @Bean
  public I18nBundleManager getI18nBundleManager() {
    return I18nFactory.getI18nBundleManager();
  }

  @Bean(name = "messageSource")
  public MessageSource getMvcMessageSource() {
    // The delegating source holds no messages of its own, so every lookup falls through to the
    // bundle manager set as its parent; registering it under the name "messageSource" makes it the
    // context's message source handed to MessageSourceAware beans.
    DelegatingMessageSource messageSource = new DelegatingMessageSource();

    messageSource.setParentMessageSource(getI18nBundleManager());
    return messageSource;
  }

  @Bean
  public UndertowServletWebServerFactory servletContainer() {
    int port = SpsUtils.getServicePort();
    // The port is read once when the bean is created and the anonymous subclass returns that fixed
    // value from getPort.
    return new UndertowServletWebServerFactory() {
      @Override
      public int getPort() {
        return port;
      }
    };
  }

  @Override
  public void setApplicationContext(ApplicationContext context) throws BeansException {
    applicationContext = context;
  }

  public static long getRunTime() {
    return System.currentTimeMillis() - started;
  }
}
