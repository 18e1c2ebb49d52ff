/*
 * Declares the string names of configuration entries, with the shutdown settings grouped under a
 * shared shutdown_ prefix.
 */
package com.sydalor.sps.data;

public interface ConfigName {

    String HOST_ALIAS = "hostAlias";
    String LANGUAGE = "langCode";
    String PASSWORD_RESET = "isPasswordReset";

    /**
     * These seven names all begin with shutdown_, while the other names in this interface are
     * single camelCase words.
     */
    String SHUTDOWN_ACTION = "shutdown_action";
    String SHUTDOWN_DELAY = "shutdown_delayTime";
    String SHUTDOWN_SCRIPT_ENABLED = "shutdown_runScript";
    String SHUTDOWN_SCRIPT_NOTSERVICE = "shutdown_scriptNotService";
    String SHUTDOWN_SCRIPT_PATH = "shutdown_scriptPath";
    String SHUTDOWN_SCRIPT_MEMO = "shutdown_scriptMemo";
    String SHUTDOWN_DURATION = "shutdown_maxExecutionTime";

    String SERVER_PORT = "serverPort";
    String MESSAGE_SET = "messageSet";

    String PROTECT_HIT = "protectHit";
}
