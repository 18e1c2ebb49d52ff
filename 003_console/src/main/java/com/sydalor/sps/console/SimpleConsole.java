/*
 * Acts as the client node named "console": the constructor prints a version banner and starts the
 * node. Each incoming "lang" or "warning" event then becomes one timestamped line on standard
 * output.
 */
package com.sydalor.sps.console;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.startup.ClientNode;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SimpleConsole extends ClientNode{

    public SimpleConsole() {
        super("console");
        System.out.println("SPS 1.0.2.2");
        System.out.println();
        start();
    }

    @Override
    public void handle(String event, JSONObject data) {
        if("lang".equals(event)) {
            print(String.format("Change language to %s", data.get("data")));
        }
        else if("warning".equals(event)) {
            // A "warning" event nests its payload one level deeper, so the message is read from
            // the inner "data" object.
            data = data.getJSONObject("data");
            String message = data.getString("message");
            print(message);
        }
    }

    @Override
    protected void onStateChange() {
        
    }
    
    private void print(String msg) {
        // The time is formatted as hours, minutes and seconds, so a line looks like "14:05:09 -
        // Change language to en".
        String time = DateFormatUtils.ISO_8601_EXTENDED_TIME_FORMAT.format(new Date());
        StringBuilder buf = new StringBuilder(50);
        buf.append(time).append(" - ").append(msg);
        System.out.println(buf.toString());
    }    
}
