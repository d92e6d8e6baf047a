/*
 * Stand-in for the WebObjects/Wonder host: one request-response cycle. Its session is the one
 * named by the request's wosid, or a new one made on first use; its page is the first component
 * made on it.
 */
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class WOContext {
	private final WORequest request;

	private WOSession session;

	private WOComponent page;

	public WOContext(WORequest request) {
		this.request = request;
		this.session = WOApplication.application().existingSession(request);
	}

	public WORequest request() {
		return request;
	}

	public boolean hasSession() {
		return session != null;
	}

	public WOSession session() {
		if (session == null) {
			session = WOApplication.application().createSession();
		}
		return session;
	}

	public WOComponent page() {
		return page;
	}

	void setPage(WOComponent page) {
		this.page = page;
	}

	/** The application's URL of /wa/action, with the dictionary as query string. */
	public String directActionURLForActionNamed(String action, NSDictionary<String, Object> query) {
		StringBuilder url = new StringBuilder("http://localhost/WebObjects/App.woa/wa/").append(action);
		String separator = "?";
		for (Map.Entry<String, Object> entry : query == null ? Map.<String, Object>of().entrySet() : query.entrySet()) {
			url.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
			separator = "&";
		}
		return url.toString();
	}

	/** The URL of a web server resource of the named framework, or of the application for null. */
	public String urlForResourceNamed(String name, String framework) {
		return (framework == null ? "" : "/Frameworks/" + framework + ".framework") + "/WebServerResources/" + name;
	}
}
