/*
 * Declares string constants: four field key names ending in _KEY, then plain event names.
 */
package com.sydalor.sps;

public interface Event {

    String TYPE_KEY = "type";
    String CALLBACK_KEY = "callback";
    String DATA_KEY = "data";
    String ERROR_KEY = "error";

    String DEBUG = "debug";

    String CONNECT = "connect";
    String STOP = "stop";
    String EXIT = "exit";
    String LANG = "lang";
    /**
     * WARNING and SHUTDOWN hold the same strings as Constants.EVENT_WARNING and
     * Constants.EVENT_SHUTDOWN.
     */
    String WARNING = "warning";
    String SHUTDOWN = "shutdown";
    String DEVICE = "deviceChanged";
    String POWERSOURCE = "powersource";
    String FORCE_CONNECT = "forceconnect";
    String SCRIPT = "script";

    String AUTH = "auth";
    String PORT = "port";
    String PASSWORD = "password";
}
