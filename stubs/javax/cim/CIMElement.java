// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMElement {

	private final String mName;

	private final CIMQualifier<?>[] mQualifiers;

	public CIMElement(final String name, final CIMQualifier<?>[] qualifiers) {
		mName = name;
		mQualifiers = null == qualifiers ? new CIMQualifier<?>[0] : qualifiers;
	}

	public String getName() {
		return mName;
	}

	public CIMQualifier<?>[] getQualifiers() {
		return mQualifiers;
	}

	public Object getQualifierValue(final String name) {
		final CIMQualifier<?> q = find(mQualifiers, name);
		return null == q ? null : q.getValue();
	}

	// The element of that name, compared without case, or null.
	public static <T extends CIMElement> T find(final T[] elements, final String name) {
		for (final T e : elements) {
			if (e.getName().equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}
}
