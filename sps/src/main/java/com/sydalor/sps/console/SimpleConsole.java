/*
 * Headless "console" client node that prints a banner, starts, and writes timestamped "lang" and
 * "warning" events to standard output; other events and state changes are ignored.
 */
package com.sydalor.sps.console;

import com.alibaba.fastjson.JSONObject;
import com.sydalor.sps.startup.ClientNode;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

public class SimpleConsole extends ClientNode {

	public SimpleConsole() {
		super("console");
		System.out.println("SPS 1.0.0");
		System.out.println();
		start();
	}

	public void handle(String event, JSONObject data) {
		if ("lang".equals(event)) {
			print(String.format("Change language to %s", data.get("data")));
		} else if ("warning".equals(event)) {
			data = data.getJSONObject("data");
			String message = data.getString("message");
			print(message);
		}
	}

	protected void onStateChange() {
	}

	private void print(String msg) {
		// Prefixes each line with the local time, for example "14:05:09 - message".
		String time = DateFormatUtils.ISO_8601_EXTENDED_TIME_FORMAT.format(new Date());
		StringBuilder buf = new StringBuilder(50);
		buf.append(time).append(" - ").append(msg);
		System.out.println(buf.toString());
	}
}
