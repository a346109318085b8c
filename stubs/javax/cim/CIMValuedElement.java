// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMValuedElement<E> extends CIMTypedElement {

	private final E mValue;

	public CIMValuedElement(final String name, final CIMDataType type, final E value, final CIMQualifier<?>[] qualifiers) {
		super(name, type, qualifiers);
		mValue = value;
	}

	public E getValue() {
		return mValue;
	}
}
