/* Stand-in for the WebObjects/Wonder host: a response made with its content and status. */
package er.extensions.appserver;

import com.webobjects.appserver.WOResponse;

public class ERXResponse extends WOResponse {
	public ERXResponse() {
	}

	public ERXResponse(String content) {
		setContent(content);
	}

	public ERXResponse(String content, int status) {
		this(content);
		setStatus(status);
	}
}
