/* Stand-in for the WebObjects/Wonder host: the principal of Wonder's ERExtensions framework. */
package er.extensions;

public class ERXExtensions extends ERXFrameworkPrincipal {
	static {
		setUpFrameworkPrincipalClass(ERXExtensions.class);
	}

	@Override
	public void finishInitialization() {
	}
}
