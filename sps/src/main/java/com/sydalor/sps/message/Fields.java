package com.sydalor.sps.message;

/**
 * Message table field names.
 */
public interface Fields {
	
	/** message field - for name */
	String TITLE = "message";
	
	/** message detail */
	String DETAIL = "detail";
	
	/** parameter argument */
	String PARAM = "args";
	
	/** message type */
	String TYPE = "type";
	
	/** time created */
	String TIME = "created";
	
}
