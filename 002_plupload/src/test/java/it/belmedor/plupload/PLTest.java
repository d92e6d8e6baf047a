/*
 * Checks that creating a WOApplication loads the ERXExtensions principal and PL's principal, and
 * that PL.sharedInstance is the very instance ERXFrameworkPrincipal holds for PL.
 */
package it.belmedor.plupload;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.webobjects.appserver.WOApplication;

import er.extensions.ERXExtensions;
import er.extensions.ERXFrameworkPrincipal;

import org.junit.jupiter.api.Test;

class PLTest {
	@Test
	void hostLoadsThePrincipalNamedInInfoPlistWithWhatItRequires() {
		new WOApplication();
		assertNotNull(ERXFrameworkPrincipal.sharedInstance(ERXExtensions.class));
		assertNotNull(PL.sharedInstance());
		assertSame(ERXFrameworkPrincipal.sharedInstance(PL.class), PL.sharedInstance());
	}
}
