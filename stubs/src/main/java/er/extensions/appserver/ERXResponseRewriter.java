/*
 * Stand-in for the WebObjects/Wonder host: places a script or stylesheet tag for a framework's web
 * server resource (the application's, for a null framework) before the response's </head>.
 */
package er.extensions.appserver;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;

public class ERXResponseRewriter {
	public static void addScriptResourceInHead(WOResponse response, WOContext context, String framework, String fileName) {
		addToHead(response, "<script type=\"text/javascript\" src=\"" + context.urlForResourceNamed(fileName, framework) + "\"></script>");
	}

	public static void addStylesheetResourceInHead(WOResponse response, WOContext context, String framework, String fileName) {
		addToHead(response, "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + context.urlForResourceNamed(fileName, framework) + "\">");
	}

	private static void addToHead(WOResponse response, String tag) {
		String content = response.contentString();
		int end = content.indexOf("</head>");
		if (end >= 0) {
			response.setContent(content.substring(0, end) + tag + "\n" + content.substring(end));
		}
	}
}
