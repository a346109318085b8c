// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMTypedElement extends CIMElement {

	private final CIMDataType mType;

	public CIMTypedElement(final String name, final CIMDataType type, final CIMQualifier<?>[] qualifiers) {
		super(name, qualifiers);
		mType = type;
	}

	public CIMDataType getDataType() {
		return mType;
	}
}
