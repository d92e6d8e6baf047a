/* Stand-in for the WebObjects/Wonder host: what an action returns (a response or a page). */
package com.webobjects.appserver;

public interface WOActionResults {
}
