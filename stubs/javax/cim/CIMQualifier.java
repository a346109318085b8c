// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMQualifier<E> extends CIMValuedElement<E> {

	public CIMQualifier(final String name, final CIMDataType type, final E value) {
		super(name, type, value, null);
	}
}
