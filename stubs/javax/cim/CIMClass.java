// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMClass extends CIMElement {

	private final CIMObjectPath mPath;

	private final String mSuperClass;

	private final CIMProperty<?>[] mProperties;

	private final CIMMethod<?>[] mMethods;

	public CIMClass(final CIMObjectPath path, final String superClass, final CIMQualifier<?>[] qualifiers, final CIMProperty<?>[] properties,
			final CIMMethod<?>[] methods) {
		super(path.getObjectName(), qualifiers);
		mPath = path;
		mSuperClass = superClass;
		mProperties = properties;
		mMethods = methods;
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public String getSuperClassName() {
		return mSuperClass;
	}

	/**
	 * This stub gives plain CIMProperty here; JSR 48's CIMClass takes and gives CIMClassProperty.
	 */
	public CIMProperty<?>[] getProperties() {
		return mProperties;
	}

	public CIMMethod<?>[] getMethods() {
		return mMethods;
	}

	public CIMMethod<?> getMethod(final String name) {
		return find(mMethods, name);
	}
}
