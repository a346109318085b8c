// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
// Two paths are equal when they name the same class, compared without case, and the same key values; the namespace is left out.
package javax.cim;

public class CIMObjectPath {

	private final String mHost;

	private final String mNamespace;

	private final String mObjectName;

	private final CIMProperty<?>[] mKeys;

	public CIMObjectPath(final String host, final String namespace, final String objectName, final CIMProperty<?>[] keys) {
		mHost = host;
		mNamespace = namespace;
		mObjectName = objectName;
		mKeys = null == keys ? new CIMProperty<?>[0] : keys;
	}

	public CIMObjectPath(final String objectName, final String namespace) {
		this(null, namespace, objectName, null);
	}

	public String getHost() {
		return mHost;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getObjectName() {
		return mObjectName;
	}

	public CIMProperty<?>[] getKeys() {
		return mKeys;
	}

	public boolean equals(final Object o) {
		if (!(o instanceof CIMObjectPath) || !mObjectName.equalsIgnoreCase(((CIMObjectPath) o).mObjectName) || mKeys.length != ((CIMObjectPath) o).mKeys.length) {
			return false;
		}
		for (final CIMProperty<?> k : mKeys) {
			final CIMProperty<?> other = CIMElement.find(((CIMObjectPath) o).mKeys, k.getName());
			if (null == other || !(k.getValue() instanceof CIMObjectPath ? k.getValue().equals(other.getValue())
					: String.valueOf(k.getValue()).equals(String.valueOf(other.getValue())))) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		return mObjectName.toLowerCase().hashCode();
	}

	// The model path, as namespace:Class.Key="value",...
	public String toString() {
		final StringBuilder sb = new StringBuilder(null == mNamespace ? "" : mNamespace + ":").append(mObjectName);
		for (int i = 0; i < mKeys.length; i++) {
			final Object v = mKeys[i].getValue();
			sb.append(0 == i ? '.' : ',').append(mKeys[i].getName()).append('=');
			sb.append(v instanceof Number || v instanceof Boolean ? v.toString() : '"' + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"") + '"');
		}
		return sb.toString();
	}
}
