/*
 * Stand-in for the WebObjects/Wonder host: the running application. On creation it loads the
 * principal class that each framework's Resources/Info.plist on the classpath names, then the
 * frameworks that principal REQUIRES; it keeps the sessions and answers key-value lookups.
 */
package com.webobjects.appserver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WOApplication {
	private static WOApplication application;

	private final Map<String, WOSession> sessions = new ConcurrentHashMap<>();

	public WOApplication() {
		application = this;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			for (URL plist : Collections.list(loader.getResources("Resources/Info.plist"))) {
				String principal = plistValue(plist, "NSPrincipalClass");
				if (principal != null) {
					Class<?> principalClass = Class.forName(principal, true, loader);
					try {
						for (Class<?> required : (Class<?>[]) principalClass.getField("REQUIRES").get(null)) {
							Class.forName(required.getName(), true, required.getClassLoader());
						}
					} catch (NoSuchFieldException noRequirements) {
					}
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("unable to load the frameworks", e);
		}
	}

	public static WOApplication application() {
		return application;
	}

	public Object valueForKey(String key) {
		return valueForKey(this, key);
	}

	/** The value of a public method key(), getKey() or field key of target; throws for none. */
	static Object valueForKey(Object target, String key) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				for (String name : new String[] { key, "get" + Character.toUpperCase(key.charAt(0)) + key.substring(1) }) {
					for (Method method : type.getDeclaredMethods()) {
						if (method.getName().equals(name) && method.getParameterCount() == 0) {
							method.setAccessible(true);
							return method.invoke(target);
						}
					}
				}
				for (Field field : type.getDeclaredFields()) {
					if (field.getName().equals(key)) {
						field.setAccessible(true);
						return field.get(target);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("unable to read key " + key, e);
			}
		}
		throw new IllegalArgumentException("unknown key " + key + " on " + target.getClass().getName());
	}

	/** The session named by the request's wosid, else null. */
	WOSession existingSession(WORequest request) {
		String sessionID = request.stringFormValueForKey("wosid");
		return sessionID == null ? null : sessions.get(sessionID);
	}

	WOSession createSession() {
		WOSession session = new WOSession();
		sessions.put(session.sessionID(), session);
		return session;
	}

	/** The string that a plist gives a key, or null when the plist is missing or lacks the key. */
	static String plistValue(URL plist, String key) {
		try (InputStream in = plist.openStream()) {
			Matcher m = Pattern.compile("<key>" + key + "</key>\\s*<string>([^<]*)</string>")
					.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return m.find() ? m.group(1).trim() : null;
		} catch (IOException missing) {
			return null;
		}
	}
}
