// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMProperty<E> extends CIMValuedElement<E> {

	public CIMProperty(final String name, final CIMDataType type, final E value, final CIMQualifier<?>[] qualifiers) {
		super(name, type, value, qualifiers);
	}

	// A class's key property carries the Key qualifier.
	public boolean isKey() {
		// Unlike JSR 48, whose CIMProperty keeps the key flag passed to its constructor, this stub
		// reads it from the qualifier.
		return Boolean.TRUE.equals(getQualifierValue("Key"));
	}
}
