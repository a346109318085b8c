// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMParameter<E> extends CIMTypedElement {

	public CIMParameter(final String name, final CIMDataType type, final CIMQualifier<?>[] qualifiers) {
		super(name, type, qualifiers);
	}
}
