// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
// A type is named as DSP0201 names it (string, uint32, reference, ...); a reference type also names its class.
package javax.cim;

public class CIMDataType {

	public static final CIMDataType STRING_T = new CIMDataType("string", false);

	private final String mType;

	private final boolean mArray;

	private final String mRefClassName;

	public CIMDataType(final String type, final boolean array) {
		mType = type;
		mArray = array;
		mRefClassName = null;
	}

	public CIMDataType(final String refClassName) {
		mType = "reference";
		mArray = false;
		mRefClassName = refClassName;
	}

	public boolean isArray() {
		return mArray;
	}

	public String getRefClassName() {
		return mRefClassName;
	}

	public String toString() {
		return mType;
	}
}
