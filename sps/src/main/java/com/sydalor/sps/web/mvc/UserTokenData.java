/*
 * Mutable per-token session record holding the client IP, the account and the last-activity time.
 */
package com.sydalor.sps.web.mvc;

public class UserTokenData {
    public String ip;
    public String account;
    /**
     * Last activity in epoch milliseconds; 0 means the entry was never used, and the next cleanup
     * run removes it.
     */
    public long time;
}
