package com.sydalor.sps.message;

import com.sydalor.sps.data.DataDelegator;
import com.sydalor.sps.model.Message;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helper class for composing a system recorded message.
 * 
 * It includes the implementation to persist the message into data store through data delegator, 
 * together with the utility methods to manage message name, values, etc.
 * <p>
 * Message consists of following elements
 * <blockquote><b>type</b>, <b>message</b>, details and arguments</blockquote>
 * The arguments are the key value pairs that their properties defined in {@link Names}, 
 * for better naming convention.
 */
public abstract class MessageHelper {
	
	/** 
	 * set of all possible message types 
	 */
	public static final int[] ALL_TYPES = {
		MessageType.LOGIN, MessageType.LOGOUT, MessageType.PASSWORD,
		MessageType.SETTING, MessageType.REMOTE, MessageType.EVENT, MessageType.SPS
	};
    
    /**
     * Stores message to data store through data delegator.
     *
     * @param type type
     * @param message message name
     * @param detail message detail, null is ok
     * @param args message arguments (pairs of name/value), omitted is ok.
     */
    public static void store(int type, String message, String detail, String... args) {
        // Pairs are read as name then value. An odd trailing name has no value and is dropped, and
        // null args give an empty map.
        final int count = args == null ? 0 : args.length/2;
        // Insertion order keeps the arguments in the order given.
        final Map<String, String> map = new LinkedHashMap<String, String>(count);
        for (int i=0; i<count; i++) {
            final String name = args[2*i];
            final String value = args[2*i+1];
            // avoid duplicate name in map
            String key = name;
            int suffix = 1;
            // A repeated name gets a counter suffix, so three "ups" entries become "ups", "ups1"
            // and "ups2". The loop also skips a suffixed key that was passed in explicitly.
            while (map.containsKey(key))
                key = name + suffix++;
            map.put(key, value);
        }
        
        // The stored detail comes from the composed message, so a null detail is stored as an
        // empty string.
        final Message msg = create(type, message, detail, map);
        DataDelegator.getDelegator().addMessage(msg.getType(), msg.getMessage(), msg.getDetail(), map);
    }
    
    /**
     * Creates message with given type, name, detail and argument values.
     * @param type message type, one of {@link MessageType}
     * @param message message name
     * @param detail message detail, optional
     * @param args argument values
     * @return composed message
     */
    public static Message create(int type, String message, String detail, Map<String, String> args) {
    	final Message m = new Message();
        m.setType(type);
        m.setMessage(message);
        m.setDetail(detail == null ? "" : detail); // force to be not null
        m.setArgs(args);
        return m;
    }
    
    /**
     * Gets message names declared in {@link Names} starting with given prefix.
     *
     * @param starts name prefix, null for all names
     * @return message names
     */
    public static Collection<String> getNames(String starts) {
        final Field[] fields = Names.class.getDeclaredFields();
        final List<String> names = new ArrayList<String>(200);
        try {
	        for (Field field : fields) {
	            // Fields are read statically. A non-String or inaccessible field ends the loop,
	            // and the names gathered so far are returned.
	            String name = (String)field.get(null);
	            if (starts==null || name.startsWith(starts))
	            	names.add(name);
	        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }
    
    /**
     * Gets all argument names declared in {@link Names} object.
     *
     * @return argument names, ie. those annotated with {@link Argument}.
     */
    public static Collection<String> getArgumentNames() {
        final Field[] fields = Names.class.getDeclaredFields();
        final List<String> values = new ArrayList<String>(100);
        try {
	        for (Field field : fields) {
	            Argument a = field.getAnnotation(Argument.class);
	            if (a != null) {
	                // A failure here stops the scan and returns only the argument names found
	                // before it.
	                values.add((String)field.get(null));
	            }
	        }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Gets message type name.
     *
     * @param type specified type
     * @return message type name
     */
    public static String getMessageTypeName(int type) {
        // Only listed types get a name, so 6 gives null and 7 gives "message.type_7".
        if (!ArrayUtils.contains(ALL_TYPES, type))
            return null;
        return String.format("message.type_%d", type);
    }
    
      
    /**
     * Gets usage/segment name by index.
     *
     * @param index segment index, 1 and 2
     * @return usage name
     */
    public static String getSegmentName(int index) {
        switch (index) {
        case 1: return "ups.segment_1";
        case 2: return "ups.segment_2";
        default:
            // Any index other than 1 or 2, including 0, maps to the default segment.
            return "ups.segment_0";
        }
    }
    
    /**
     * Gets name for an OS action.
     *
     * @param value action value, 1=shutdown, 2=sleep
     * @return action name
     */
    public static String getOsActionName(int value) {
        switch (value) {
        case 1: return "word.shutdown";
        case 2: return "word.sleep";
        default:
            // Any value other than 1 or 2 maps to no action.
            return "word.noaction";
        }
    }
    
    /**
     * Gets standard event name by input.
     *
     * @param input event type.
     * @return event name
     */
    public static String getEventName(String input) {
       // A null input throws. Input already starting with "event.type" is returned unchanged, and
       // "low" becomes "event.type_low".
       if (input.startsWith("event.type"))
            return input;
        return "event.type_" + input;
    }
    
    /**
     * Gets standard reason name by input.
     *
     * @param input reason code
     * @return reason name
     */
    public static String getReasonName(String input) {
        final String prefix = "reason.";
        if (input.startsWith(prefix)) 
            return input;
        
        // The prefixed form is returned only when it matches an @Argument field value. Otherwise,
        // or if reflection fails, the raw input comes back unprefixed.
        final String REASON = prefix + input;
        final Field[] fields = Names.class.getDeclaredFields();
        try {
	        for (Field field : fields) {
	            final Argument a = field.getAnnotation(Argument.class);
	            if (a != null && REASON.equals(field.get(null))) 
	                return REASON;
	        }
        }
        catch (Exception e) {
        }
        return input;
    }


}
