// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem.client;

public class PasswordCredential {

	private final char[] mPassword;

	public PasswordCredential(final char[] password) {
		mPassword = password;
	}

	public char[] getUserPassword() {
		return mPassword;
	}
}
