/* Stand-in for the WebObjects/Wonder host: a WebObjects dictionary that keeps insertion order. */
package com.webobjects.foundation;

import java.util.LinkedHashMap;

public class NSDictionary<K, V> extends LinkedHashMap<K, V> {
}
