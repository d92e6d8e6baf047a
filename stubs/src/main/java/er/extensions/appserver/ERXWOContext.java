/* Stand-in for the WebObjects/Wonder host: Wonder's context, the one the host makes for each request. */
package er.extensions.appserver;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;

public class ERXWOContext extends WOContext {
	public ERXWOContext(WORequest request) {
		super(request);
	}
}
