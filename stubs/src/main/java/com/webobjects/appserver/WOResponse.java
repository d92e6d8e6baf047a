/*
 * Stand-in for the WebObjects/Wonder host: a response with status, headers (set in WebObjects'
 * value, key order, read case-insensitively), a content string and an optional content stream.
 */
package com.webobjects.appserver;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WOResponse implements WOActionResults {
	private int status = 200;

	private final Map<String, String> headers = new HashMap<>();

	private String content = "";

	private InputStream contentStream;

	public int status() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHeader(String value, String key) {
		headers.put(key.toLowerCase(Locale.ROOT), value);
	}

	public String headerForKey(String key) {
		return headers.get(key.toLowerCase(Locale.ROOT));
	}

	public String contentString() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void appendContentString(String value) {
		content += value;
	}

	public void setContentStream(InputStream stream, int bufferSize, long length) {
		this.contentStream = stream;
	}

	public InputStream contentInputStream() {
		return contentStream;
	}
}
