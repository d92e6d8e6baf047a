/*
 * Framework principal for the PLUpload framework: the static block registers this class with
 * Project Wonder, and REQUIRES makes ERXExtensions initialize before it.
 */
package it.belmedor.plupload;

import er.extensions.ERXExtensions;
import er.extensions.ERXFrameworkPrincipal;

public class PL extends ERXFrameworkPrincipal {
	
    static {
        setUpFrameworkPrincipalClass(PL.class);
    }
	
	protected static PL sharedInstance;
	
	public static PL sharedInstance() {
	    if (sharedInstance == null) {
	        sharedInstance = (PL) sharedInstance(PL.class);
	    }
	    return sharedInstance;
	}
	
	public void finishInitialization() {
		
	}
	
	
    public final static Class<? extends ERXFrameworkPrincipal>[] REQUIRES = new Class[] {ERXExtensions.class};
}
