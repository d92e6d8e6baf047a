/* Stand-in for the WebObjects/Wonder host: the base of the classes that /wa/<Class>/<name> reaches. */
package com.webobjects.appserver;

import java.lang.reflect.InvocationTargetException;

public class WODirectAction {
	private final WORequest request;

	public WODirectAction(WORequest request) {
		this.request = request;
	}

	public WORequest request() {
		return request;
	}

	/** The session named by the request's wosid, else null. */
	public WOSession existingSession() {
		return WOApplication.application().existingSession(request);
	}

	/** Calls nameAction(), as the host does for /wa/Class/name. */
	public WOActionResults performActionNamed(String name) {
		try {
			return (WOActionResults) getClass().getMethod(name + "Action").invoke(this);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no action named " + name, e);
		}
	}
}
