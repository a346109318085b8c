// Stand-in of the JSR 48 API (javax.cim), which no registry serves here: only the members this project calls.
package javax.cim;

public class UnsignedInteger32 {

	private final long mValue;

	/**
	 * Any long is kept here, even outside 0 to 4294967295, unlike javax.cim, whose constructor
	 * throws NumberFormatException.
	 */
	public UnsignedInteger32(final long value) {
		mValue = value;
	}

	public long longValue() {
		return mValue;
	}
}
