/* Stand-in for the WebObjects/Wonder host: Wonder's component, reading bindings with defaults. */
package er.extensions.components;

import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;

import java.util.Collection;

public class ERXComponent extends WOComponent {
	public ERXComponent(WOContext context) {
		super(context);
	}

	/** true, yes or a non-zero number are true; an unbound name gives the default. */
	public boolean booleanValueForBinding(String name, boolean defaultValue) {
		Object value = valueForBinding(name);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		return value instanceof Boolean ? (Boolean) value : value.toString().matches("(?i)true|yes|[1-9][0-9]*");
	}

	/** null when the name is not bound. */
	public Boolean booleanValueForBinding(String name) {
		return valueForBinding(name) == null ? null : booleanValueForBinding(name, false);
	}

	public String stringValueForBinding(String name, String defaultValue) {
		Object value = valueForBinding(name);
		return value == null ? defaultValue : value.toString();
	}

	public String stringValueForBinding(String name) {
		return stringValueForBinding(name, null);
	}

	public String valueForStringBinding(String name, String defaultValue) {
		return stringValueForBinding(name, defaultValue);
	}

	@SuppressWarnings("unchecked")
	public <T> NSArray<T> valueForNSArrayBindings(String name, NSArray<T> defaultValue) {
		Object value = valueForBinding(name);
		return value instanceof Collection ? new NSArray<T>((Collection<T>) value) : defaultValue;
	}
}
