/* Stand-in for the WebObjects/Wonder host: Wonder's direct action base class. */
package er.extensions.appserver;

import com.webobjects.appserver.WODirectAction;
import com.webobjects.appserver.WORequest;

public class ERXDirectAction extends WODirectAction {
	public ERXDirectAction(WORequest request) {
		super(request);
	}
}
