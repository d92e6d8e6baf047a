/* Stand-in for the WebObjects/Wonder host: a WebObjects array, only what PLUpload calls. */
package com.webobjects.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class NSArray<E> extends ArrayList<E> {
	public NSArray() {
	}

	public NSArray(Collection<? extends E> objects) {
		super(objects);
	}

	public NSArray(E[] objects) {
		super(Arrays.asList(objects));
	}

	public int count() {
		return size();
	}
}
