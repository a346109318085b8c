// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMQualifierType<E> extends CIMValuedElement<E> {

	private final CIMObjectPath mPath;

	public CIMQualifierType(final CIMObjectPath path, final CIMDataType type, final E value) {
		super(path.getObjectName(), type, value, null);
		mPath = path;
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}
}
