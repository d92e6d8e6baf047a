/*
 * Stand-in for the WebObjects/Wonder host: a request whose form values come from the URL's query
 * string (the first value of each key) and whose raw body is content().
 */
package com.webobjects.appserver;

import com.webobjects.foundation.NSData;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WORequest {
	private final Map<String, String> formValues = new HashMap<>();

	private final NSData content;

	public WORequest(String url, NSData content) {
		this.content = content == null ? new NSData(new byte[0]) : content;
		int query = url.indexOf('?');
		for (String pair : query < 0 ? new String[0] : url.substring(query + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty()) {
				formValues.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	public Object formValueForKey(String key) {
		return formValues.get(key);
	}

	public String stringFormValueForKey(String key) {
		return formValues.get(key);
	}

	public NSData content() {
		return content;
	}
}
