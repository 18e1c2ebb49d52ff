/*
 * Serves the message log: it lists message types, stores which types are switched off, and
 * searches logged messages. A search is turned into a condition map whose keys are a column with
 * an optional operator ("created >=", "args like"), and whose values are single values or lists.
 * That map goes to the delegator for counting and paging. Keywords are matched against localized
 * text, so the query holds message and argument keys, not the words the user typed. Found rows are
 * localized by getViewableResults before they are returned.
 */
package com.sydalor.sps.web.controller;

import com.sydalor.sps.i18n.I18nFactory;
import com.sydalor.sps.i18n.I18nProvider;
import com.sydalor.sps.message.MessageHelper;
import com.sydalor.sps.message.MessageType;
import com.sydalor.sps.model.Message;
import com.sydalor.sps.utils.CollectionUtils;
import com.sydalor.sps.utils.MapUtils;
import com.sydalor.sps.web.form.MessageQuery;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Tag(name="MessageController", description="API for search message log")
@RestController
@SuppressWarnings("unchecked")
public class MessageController extends ControllerSupport {

	@Operation(summary = "Get all message type definitions")
	@GetMapping("/api/secure/log/types")
	public Object doListTypes() {
		
		List<Object> results = new ArrayList<>();
		for (int type : MessageHelper.ALL_TYPES) {
			Map<String, Object> entry = new HashMap<>();
			entry.put("id", type);
			entry.put("name", getText(MessageHelper.getMessageTypeName(type)));
			results.add(entry);
		}
		
		return ok(results);
	}
	
	@Operation(summary = "Enable or disable message types")
	@RequestMapping(path = "/api/secure/log/control", method=RequestMethod.PATCH)
	public Object doDisableTypes(@Parameter(description="The types settings", required=true, example="{\"1\":true,\"2\":false}") @RequestBody Map<String, Boolean> types) {
		
		List<String> results = new ArrayList<>();
		// Type ids as strings so they can be compared with the JSON object's keys.
		String[] sTypes = new String[MessageHelper.ALL_TYPES.length];
		for (int i = 0; i < sTypes.length; i++) {
			sTypes[i] = String.valueOf(MessageHelper.ALL_TYPES[i]);
		}
		for (Map.Entry<String, Boolean> entry: types.entrySet()) {
			// An unknown key fails the request before anything is saved, so no partial setting is
			// ever stored.
			if (!ArrayUtils.contains(sTypes, entry.getKey())) {
				return fail("Undefined log type:" + entry.getKey());
			}
			// Only types set to false are kept, and the setting is replaced as a whole.
			// {"1":true,"2":false} stores "2", and an empty body stores an empty string.
			if (!entry.getValue()) {
				results.add(entry.getKey());
			}
		}
		
		delegator.setConfig("messageSet", StringUtils.join(results.iterator(), ","));
		
		return ok();
	}
	
	@Operation(summary = "Search message log with conditions, and return a pagable list")
	@PostMapping("/api/secure/log/search")
	public Object doSearch(@RequestBody MessageQuery form) {
		// Insertion order is kept: type first, then keyword fields, then dates.
		Map<String, Object> query = new LinkedHashMap<>();
		addFieldQuery("type", form.getType(), query);
		// Every token appends to the same "message", "detail" and "args like" lists, so matches
		// from several tokens build up one list per field.
		for (String token : getTokens(form.getKeyword())) {
			addFieldQuery("message", token, query);
			addFieldQuery("detail", token, query);
			addFieldQuery("args", token, query);
		}
		
		Date dStart = null;
		// The filter uses the original string widened to a whole day, 00:00:00 for the start and
		// 23:59:59 for the end. An equal start and end therefore cover one full day.
		if (StringUtils.isNotBlank(form.getDateStart())) {
			dStart = parseDateValue(form.getDateStart());
			if (dStart == null) {
				return fail("Invalid date pattern for dateStart:" + form.getDateStart());
			}
			query.put("created >=", form.getDateStart() + " 00:00:00");
		}
		Date dEnd = null;
		if (StringUtils.isNotBlank(form.getDateEnd())) {
			dEnd = parseDateValue(form.getDateEnd());
			if (dEnd == null) {
				return fail("Invalid date pattern for dateEnd:" + form.getDateEnd());
			}
			query.put("created <=", form.getDateEnd() + " 23:59:59");
		}
		// Checked only when both dates are given.
		if (dStart != null && dEnd != null && dStart.after(dEnd)) {
			return fail("Date input for dateStart cannot be after the input of dateEnd");
		}
		
		// total counts every matching row regardless of offset and limit, so a client can page.
		int total = delegator.countMessages(query);
		
		List<Message> items = delegator.getMessages(query, form.getOffset(), form.getLimit());
		// An empty page yields an empty list, not null.
		List<Object> list = Collections.emptyList();
		if (CollectionUtils.isNotEmpty(items)) {
			list = getViewableResults(items);
		}
		
		Map<String, Object> result = new LinkedHashMap<>(2);
		result.put("total", Integer.valueOf(total));
		result.put("results", list);
		return ok(result);
	}
		
	
	private Date parseDateValue(String s) {
		String dateStyle = "yyyy-MM-dd";
		// Rejects any value that is not exactly ten characters, such as one with a one-digit month
		// or day, before strict parsing. Parse errors become null, and callers report that as a
		// bad pattern.
		if (StringUtils.isBlank(s) || s.length() != dateStyle.length()) {
			return null;
		}
		try {
			return DateUtils.parseDateStrictly(s, new String[] { dateStyle });
		} catch (ParseException e) {
			return null;
		}
	}
	
	@Operation(summary = "Get recent message logs of communication and shutdown")
	@GetMapping("/api/log/{type}/top/{top}")
	public Object doListTops(
			  @Parameter(description="Message type", required=true, example="5 or 7") @PathVariable("type") int type,
			  @Parameter(description="Max result rows limited", required=true, example="100") @PathVariable("top") int ntop) {
		
		// Only REMOTE and EVENT are accepted, and each maps to one fixed message key: the
		// disconnect title or the shutdown title.
		if (type != MessageType.REMOTE && type != MessageType.EVENT) {
			return fail("Parameter 'type' is not supported");
		}
		if (ntop < 1 || ntop > 1000) {
			return fail("Parameter 'top' is invalid");
		}
		
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("type", type);
		query.put("message", type == MessageType.REMOTE ? "message.disconnect.title" : "message.shutdown.title");
		
		// Fetches at most ntop rows from offset 0. total still counts all matching rows.
		List<Message> items = delegator.getMessages(query, 0, ntop);
		List<Object> list = Collections.emptyList();
		if (CollectionUtils.isNotEmpty(items)) {
			list = getViewableResults(items);
		}
		int total = delegator.countMessages(query);
		
		Map<String, Object> result = new LinkedHashMap<>(2);
		result.put("total", Integer.valueOf(total));
		result.put("results", list);
		return ok(result);
		
	}
	
	/**
	 * A blank value adds nothing. For "type" the value is a comma list: one id is stored as a
	 * string and several as a list, and any "0" in the list leaves type unfiltered. For "message"
	 * and "detail" it stores every message key whose localized text contains the value, ignoring
	 * case.
	 */
	private void addFieldQuery(String field, String value, Map<String, Object> query) {
		
		if (StringUtils.isBlank(value)) {
			return;
		}
		I18nProvider i18n = I18nFactory.getI18nProvider();
		
		if( "type".equals(field) ) {
			String[] types = StringUtils.isBlank(value) ? new String[] {} : StringUtils.split(value, ",");
			if (types.length > 0 && !ArrayUtils.contains(types, "0")) {
				if (types.length == 1) {
					query.put("type", types[0]);
				} else {
					query.put("type", Arrays.asList(types));
				}
			}
		} else if( "message".equals(field) || "detail".equals(field) ) {
			// Message and detail are both matched against the same key set from
			// getNames("message").
			for (String name : MessageHelper.getNames("message")) {
				String text = i18n.getText(name);
				if(StringUtils.containsIgnoreCase(text, value)) {
					List<String> list = (List<String>) query.get(field);
					if (list == null) {
						list = new ArrayList<>();
						query.put(field, list);
					}
					list.add(name);
				}
			}
		} else if( "args".equals(field) ) {
			// Argument matches become LIKE patterns under "args like": each argument name whose
			// localized text contains the value adds "%name%".
			field = "args like";
			int n = 0;
			for (String name : MessageHelper.getArgumentNames()) {
				String text = i18n.getText(name);
				if(StringUtils.containsIgnoreCase(text, value)) {
					List<String> list = (List<String>) query.get(field);
					if (list == null) {
						list = new ArrayList<>();
						query.put(field, list);
					}
					list.add(String.format("%%%s%%", name));
					n++;
				}
			}
			if (n == 0) {
				// No argument name matched: search the raw value, e.g. 'EW0001' becomes "%:EW0001%"
				List<String> list = (List<String>) query.get(field);
				if (list == null) {
					list = new ArrayList<>();
					query.put(field, list);
				}
				list.add(String.format("%%:%s%%", value));
				
			}
			
		}
		
	}
	
	/**
	 * Splits on '+', trims each part and drops empty ones, so " a + +b" gives ["a","b"]. A null or
	 * empty keyword gives an empty list.
	 */
	private List<String> getTokens(String keyword) {
		String[] tokens = StringUtils.split(keyword, "+");
		if (ArrayUtils.isEmpty(tokens)) {
			return Collections.emptyList();
		}
		List<String> results = new ArrayList<>();
		for (String token: tokens) {
			token = StringUtils.trimToNull(token);
			if (token == null) {
				continue;
			}
			results.add(token);
		}
		return results;
	}
	
	/**
	 * For each message, replaces every argument name that appears inside an argument value with
	 * its localized text. It then builds a row of id, localized type name, created time as
	 * "yyyy-MM-dd HH:mm:ss", and title and detail localized with those arguments. EVENT rows also
	 * carry the "ip" argument.
	 */
	private List<Object> getViewableResults(List<Message> items) {
		Collection<String> names = MessageHelper.getArgumentNames();
		I18nProvider i18n = I18nFactory.getI18nProvider();
		
		List<Object> results = new ArrayList<>(items.size());
		for (Message o : items) {
			Map<String, String> args = o.getArgs();
			
			if(MapUtils.isNotEmpty(args)) {
				Map<String, String> params = new HashMap<>(args.size());
				for (Map.Entry<String, String> entry : args.entrySet()) {
					String value = entry.getValue();
					for (String name : names) {
						// Names are replaced one after another on the already replaced value, so a
						// later name can match text that an earlier replacement inserted.
						if (StringUtils.indexOf(value, name) >= 0) {
							value = StringUtils.replace(value, name, i18n.getText(name));
						}
					}
					params.put(entry.getKey(), value);
				}
				args = params;
			}
			
			Map<String, Object> map = new LinkedHashMap<>(5);
			map.put("id", o.getId());
			map.put("type", i18n.getText(MessageHelper.getMessageTypeName(o.getType().intValue())));
			map.put("created", DateFormatUtils.format(o.getCreated(), "yyyy-MM-dd HH:mm:ss"));
			map.put("title", i18n.getText(o.getMessage(), args));
			// An empty or null detail yields "" without a lookup.
			map.put("detail", StringUtils.isEmpty(o.getDetail()) ? "" : i18n.getText(o.getDetail(), args));
			if (o.getType().intValue() == MessageType.EVENT) {
				map.put("ip", MapUtils.getString(args, "ip"));
			}
			results.add(map);
		}
		return results;
	}
}
