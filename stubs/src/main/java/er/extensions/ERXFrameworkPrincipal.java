/*
 * Stand-in for the WebObjects/Wonder host: a framework's principal class. Setting one up creates
 * its single instance and calls finishInitialization; sharedInstance returns it.
 */
package er.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ERXFrameworkPrincipal {
	private static final Map<Class<?>, ERXFrameworkPrincipal> principals = new ConcurrentHashMap<>();

	public static void setUpFrameworkPrincipalClass(Class<? extends ERXFrameworkPrincipal> principalClass) {
		if (!principals.containsKey(principalClass)) {
			try {
				ERXFrameworkPrincipal principal = principalClass.getDeclaredConstructor().newInstance();
				principals.put(principalClass, principal);
				principal.finishInitialization();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("unable to set up " + principalClass.getName(), e);
			}
		}
	}

	public static ERXFrameworkPrincipal sharedInstance(Class<? extends ERXFrameworkPrincipal> principalClass) {
		return principals.get(principalClass);
	}

	public abstract void finishInitialization();
}
