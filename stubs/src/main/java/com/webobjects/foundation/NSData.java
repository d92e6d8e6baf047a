/* Stand-in for the WebObjects/Wonder host: WebObjects' byte container. */
package com.webobjects.foundation;

public class NSData {
	private final byte[] bytes;

	public NSData(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] bytes() {
		return bytes.clone();
	}
}
