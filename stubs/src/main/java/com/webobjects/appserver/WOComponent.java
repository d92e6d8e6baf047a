/*
 * Stand-in for the WebObjects/Wonder host: a component. The host gives it its bindings with
 * setBindings. appendToResponse renders the component's template, Resources/<Name>.wo/<Name>.html
 * with its .wod, knowing only the elements PLUpload's templates use; a binding is a quoted
 * literal, true, false, a number, or a key read from the component.
 */
package com.webobjects.appserver;

import com.webobjects.foundation.NSDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WOComponent implements WOActionResults {
	private final WOContext context;

	private final Map<String, Object> bindings = new HashMap<>();

	public WOComponent(WOContext context) {
		this.context = context;
		// Here the first component built on a context becomes its page, whereas in WebObjects the
		// request handling sets the page.
		if (context.page() == null) {
			context.setPage(this);
		}
	}

	public WOContext context() {
		return context;
	}

	public WOSession session() {
		return context.session();
	}

	public boolean hasSession() {
		return context.hasSession();
	}

	/**
	 * WebObjects' WOComponent has no setBindings; there bindings come from the parent's template
	 * and valueForBinding resolves them against the parent, while this stub only reads this map.
	 */
	public void setBindings(Map<String, ?> values) {
		bindings.putAll(values);
	}

	public Object valueForBinding(String name) {
		return bindings.get(name);
	}

	/** The CFBundleName of the Resources/Info.plist beside this class, or null for the application. */
	public String frameworkName() {
		URL home = getClass().getProtectionDomain().getCodeSource().getLocation();
		try {
			return WOApplication.plistValue(home.getPath().endsWith(".jar") ? new URL("jar:" + home + "!/Resources/Info.plist")
					: new URL(home, "Resources/Info.plist"), "CFBundleName");
		} catch (IOException e) {
			return null;
		}
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		String html = template(".html");
		if (html == null) {
			return;
		}
		Map<String, Map<String, String>> elements = new HashMap<>();
		Matcher declaration = Pattern.compile("(\\w+)\\s*:\\s*(\\w+)\\s*\\{([^}]*)\\}").matcher(template(".wod"));
		while (declaration.find()) {
			Map<String, String> element = new LinkedHashMap<>();
			element.put("", declaration.group(2));
			for (String binding : declaration.group(3).split(";")) {
				int eq = binding.indexOf('=');
				if (eq > 0) {
					element.put(binding.substring(0, eq).trim(), binding.substring(eq + 1).trim());
				}
			}
			elements.put(declaration.group(1), element);
		}
		Deque<String> ends = new ArrayDeque<>();
		StringBuilder out = new StringBuilder();
		Matcher tag = Pattern.compile("<webobject\\s+name\\s*=\\s*\"?(\\w+)\"?\\s*(/?)>|</webobject>").matcher(html);
		int last = 0;
		while (tag.find()) {
			out.append(html, last, tag.start());
			last = tag.end();
			if (tag.group(1) == null) {
				out.append(ends.pop());
			} else {
				String[] rendered = render(elements.get(tag.group(1)));
				out.append(rendered[0]);
				if (tag.group(2).isEmpty()) {
					ends.push(rendered[1]);
				}
			}
		}
		response.appendContentString(out.append(html.substring(last)).toString());
	}

	/** The element's start and end text. */
	@SuppressWarnings("unchecked")
	private String[] render(Map<String, String> element) {
		Map<String, Object> values = new LinkedHashMap<>();
		element.forEach((key, binding) -> {
			// The action binding is dropped, so a WOSubmitButton renders but never invokes an
			// action, unlike in WebObjects.
			if (!key.isEmpty() && !key.equals("action")) {
				values.put(key, binding.startsWith("\"") ? binding.substring(1, binding.length() - 1)
						: binding.matches("true|false|-?[0-9.]+") ? binding : WOApplication.valueForKey(this, binding));
			}
		});
		String type = element.get("");
		switch (type) {
		case "WOString":
			return new String[] { "false".equals(values.get("escapeHTML")) ? String.valueOf(values.get("value")) : escape(values.get("value")), "" };
		case "WOResourceURL":
			return new String[] { context.urlForResourceNamed((String) values.get("filename"), (String) values.get("framework")), "" };
		case "WOActionURL":
			return new String[] { context.directActionURLForActionNamed(values.get("actionClass") + "/" + values.get("directActionName"),
					(NSDictionary<String, Object>) values.get("queryDictionary")), "" };
		default:
			String elementName = (String) values.remove("elementName");
			if (elementName == null) {
				elementName = "input";
				values.put("type", type.equals("WOHiddenField") ? "hidden" : "submit");
			}
			StringBuilder start = new StringBuilder("<").append(elementName);
			values.forEach((key, value) -> start.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
			return new String[] { start.append('>').toString(), type.equals("WOGenericContainer") ? "</" + elementName + ">" : "" };
		}
	}

	private static String escape(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String template(String extension) {
		String name = getClass().getSimpleName();
		try (InputStream in = getClass().getResourceAsStream("/Resources/" + name + ".wo/" + name + extension)) {
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("unable to read the template of " + name, e);
		}
	}
}
