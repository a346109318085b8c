// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMMethod<E> extends CIMTypedElement {

	private final CIMParameter<?>[] mParameters;

	public CIMMethod(final String name, final CIMDataType type, final CIMQualifier<?>[] qualifiers, final CIMParameter<?>[] parameters) {
		super(name, type, qualifiers);
		mParameters = parameters;
	}

	public CIMParameter<?>[] getParameters() {
		return mParameters;
	}
}
