/*
 * Carries the shutdown configuration as a mutable bean whose Schema annotations describe each
 * field for the generated API documentation. All seven fields take part in equals, hashCode and
 * toString, so two instances holding the same values compare equal and hash alike. The two ints
 * and two strings declared last are public, so they can be read and written without the accessors.
 */
package com.sydalor.sps.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * 关机设置
 */
@Schema(description = "The shutdown setting")
public class ShutdownSettings {

    @Schema(description = "The action when sps receives shutdown event: 1-shutdown, 2-hibernate 0-no action")
    private int action;

    @Schema(description = "Run script file or not when sps receives shutdown event")
    private boolean runScript;

    @Schema(description = "Run script file in non service mode(work for windows only)")
    private boolean notService;

    @Schema(description = "The script file name")
    public String scriptPath;

    @Schema(description = "The comments for the script file")
    public String scriptMemo;

    @Schema(description = "The shutdown delay when sps starts to shutdown, in seconds")
    public int shutdownDelay;

    @Schema(description = "The shutdown duration when sps finished shutdown, in seconds")
    public int shutdownDuration;

    public int getAction() {
        return this.action;
    }

    public boolean isRunScript() {
        return this.runScript;
    }

    public boolean isNotService() {
        return this.notService;
    }

    public String getScriptPath() {
        return this.scriptPath;
    }

    public String getScriptMemo() {
        return this.scriptMemo;
    }

    public int getShutdownDelay() {
        return this.shutdownDelay;
    }

    public int getShutdownDuration() {
        return this.shutdownDuration;
    }

    public void setAction(final int action) {
        this.action = action;
    }

    public void setRunScript(final boolean runScript) {
        this.runScript = runScript;
    }

    public void setNotService(final boolean notService) {
        this.notService = notService;
    }

    public void setScriptPath(final String scriptPath) {
        this.scriptPath = scriptPath;
    }

    public void setScriptMemo(final String scriptMemo) {
        this.scriptMemo = scriptMemo;
    }

    public void setShutdownDelay(final int shutdownDelay) {
        this.shutdownDelay = shutdownDelay;
    }

    public void setShutdownDuration(final int shutdownDuration) {
        this.shutdownDuration = shutdownDuration;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ShutdownSettings)) return false;
        final ShutdownSettings other = (ShutdownSettings) o;
        // Asking the other object to accept this one keeps equality symmetric when a subclass
        // overrides canEqual to refuse plain ShutdownSettings instances.
        if (!other.canEqual(this)) return false;
        if (this.getAction() != other.getAction()) return false;
        if (this.isRunScript() != other.isRunScript()) return false;
        if (this.isNotService() != other.isNotService()) return false;
        if (this.getShutdownDelay() != other.getShutdownDelay()) return false;
        if (this.getShutdownDuration() != other.getShutdownDuration()) return false;
        final Object thisScriptPath = this.getScriptPath();
        final Object otherScriptPath = other.getScriptPath();
        // Null-safe string comparison: two null paths are equal, a null and a non-null path are
        // not, and otherwise String.equals decides.
        if (thisScriptPath == null ? otherScriptPath != null : !thisScriptPath.equals(otherScriptPath))
            return false;
        final Object thisScriptMemo = this.getScriptMemo();
        final Object otherScriptMemo = other.getScriptMemo();
        if (thisScriptMemo == null ? otherScriptMemo != null : !thisScriptMemo.equals(otherScriptMemo))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields should override this to accept only its own type, so that equals
     * never holds across the two types.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ShutdownSettings;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals compares, so equal objects get equal hashes. Each
        // step multiplies by 59 and adds the field's part, and int overflow wraps silently; for
        // example action 1 gives 1*59+1 = 60, then runScript false gives 60*59+97 = 3637.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getAction();
        // Booleans contribute 79 for true and 97 for false, not 1 and 0.
        result = result * PRIME + (this.isRunScript() ? 79 : 97);
        result = result * PRIME + (this.isNotService() ? 79 : 97);
        result = result * PRIME + this.getShutdownDelay();
        result = result * PRIME + this.getShutdownDuration();
        final Object scriptPath = this.getScriptPath();
        // A null string contributes the constant 43 in place of its hash code.
        result = result * PRIME + (scriptPath == null ? 43 : scriptPath.hashCode());
        final Object scriptMemo = this.getScriptMemo();
        result = result * PRIME + (scriptMemo == null ? 43 : scriptMemo.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints the fields in a different order from their declarations, ending with the two
        // durations; a null string prints as null.
        return "ShutdownSettings(action=" + this.getAction() + ", runScript=" + this.isRunScript() + ", notService=" + this.isNotService() + ", scriptPath=" + this.getScriptPath() + ", scriptMemo=" + this.getScriptMemo() + ", shutdownDelay=" + this.getShutdownDelay() + ", shutdownDuration=" + this.getShutdownDuration() + ")";
    }


}
