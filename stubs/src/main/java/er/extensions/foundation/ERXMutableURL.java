/* Stand-in for the WebObjects/Wonder host: a URL whose protocol, host and port can be dropped. */
package er.extensions.foundation;

import java.net.MalformedURLException;
import java.net.URL;

public class ERXMutableURL {
	private String protocol;

	private String host;

	private Integer port;

	private final String path;

	private final String query;

	public ERXMutableURL(String url) throws MalformedURLException {
		URL parsed = new URL(url);
		protocol = parsed.getProtocol();
		host = parsed.getHost();
		port = parsed.getPort() < 0 ? null : parsed.getPort();
		path = parsed.getPath();
		// This stub drops any #fragment of the URL, unlike Wonder's ERXMutableURL, which keeps it
		// as the ref and writes it back in toExternalForm.
		query = parsed.getQuery();
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String toExternalForm() {
		return (protocol == null ? "" : protocol + ":") + (host == null ? "" : "//" + host + (port == null ? "" : ":" + port)) + path
				+ (query == null ? "" : "?" + query);
	}
}
