// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem.client;

import java.security.Principal;

public class UserPrincipal implements Principal {

	private final String mName;

	public UserPrincipal(final String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
