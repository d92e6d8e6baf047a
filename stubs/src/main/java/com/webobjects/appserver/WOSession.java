/* Stand-in for the WebObjects/Wonder host: a session with an ID and its own objects. */
package com.webobjects.appserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WOSession {
	private final String sessionID = UUID.randomUUID().toString();

	private final Map<String, Object> objects = new HashMap<>();

	public String sessionID() {
		return sessionID;
	}

	public synchronized Object objectForKey(String key) {
		return objects.get(key);
	}

	public synchronized void setObjectForKey(Object value, String key) {
		objects.put(key, value);
	}
}
