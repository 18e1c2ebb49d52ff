package com.sydalor.sps.message;

/**
 * Definition of message types.
 */
public class MessageType {

	/** login */
    public static final int LOGIN = 1;
    
    /** logout */
    public static final int LOGOUT = 2;
    
    /** change password */
    public static final int PASSWORD = 3;
    
    /** setting */
    public static final int SETTING = 4;
    
    /** remote ups-other control */
    public static final int REMOTE = 5;
    
    /** UPS event **/
    public static final int EVENT = 7;

    /** message from SPS */
    public static final int SPS = 99;
}
