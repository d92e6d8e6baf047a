/*
 * Stand-in for the WebObjects/Wonder host: a property is the system property, else the value in a
 * framework's Resources/Properties on the classpath, else the caller's default.
 */
package er.extensions.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

public class ERXProperties {
	private static Properties frameworkProperties;

	public static String stringForKeyWithDefault(String key, String defaultValue) {
		return System.getProperty(key, frameworkProperties().getProperty(key, defaultValue));
	}

	private static synchronized Properties frameworkProperties() {
		if (frameworkProperties == null) {
			frameworkProperties = new Properties();
			try {
				for (URL url : Collections.list(Thread.currentThread().getContextClassLoader().getResources("Resources/Properties"))) {
					try (InputStream in = url.openStream()) {
						frameworkProperties.load(in);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("unable to read the frameworks' Properties", e);
			}
		}
		return frameworkProperties;
	}
}
