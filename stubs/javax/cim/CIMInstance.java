// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class CIMInstance extends CIMElement {

	private final CIMObjectPath mPath;

	private final CIMProperty<?>[] mProperties;

	public CIMInstance(final CIMObjectPath path, final CIMProperty<?>[] properties) {
		super(path.getObjectName(), null);
		mPath = path;
		mProperties = properties;
	}

	public CIMObjectPath getObjectPath() {
		return mPath;
	}

	public String getClassName() {
		return getName();
	}

	public CIMProperty<?>[] getProperties() {
		return mProperties;
	}

	public Object getPropertyValue(final String name) {
		final CIMProperty<?> p = find(mProperties, name);
		return null == p ? null : p.getValue();
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder("instance of ").append(getName()).append(" {");
		for (final CIMProperty<?> p : mProperties) {
			sb.append(' ').append(p.getName()).append(" = ").append(p.getValue()).append(';');
		}
		return sb.append(" }").toString();
	}
}
