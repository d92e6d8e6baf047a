/* Stand-in for the WebObjects/Wonder host: a stateless component, whose reset the host calls before reuse. */
package er.extensions.components;

import com.webobjects.appserver.WOContext;

public class ERXStatelessComponent extends ERXComponent {
	public ERXStatelessComponent(WOContext context) {
		super(context);
	}

	public void reset() {
	}
}
