/* Stand-in for the WebObjects/Wonder host: the mutable WebObjects dictionary. */
package com.webobjects.foundation;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
	public void setObjectForKey(V value, K key) {
		put(key, value);
	}
}
