// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem;

/**
 * A checked exception that pairs its message and optional cause with a numeric CIM error code,
 * which getID returns.
 */
public class WBEMException extends Exception {

	public static final int CIM_ERR_FAILED = 1;

	public static final int CIM_ERR_INVALID_PARAMETER = 4;

	public static final int CIM_ERR_INVALID_CLASS = 5;

	public static final int CIM_ERR_NOT_FOUND = 6;

	public static final int CIM_ERR_NOT_SUPPORTED = 7;

	public static final int CIM_ERR_INVALID_SUPERCLASS = 10;

	public static final int CIM_ERR_ALREADY_EXISTS = 11;

	public static final int CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = 14;

	public static final int CIM_ERR_INVALID_QUERY = 15;

	public static final int CIM_ERR_METHOD_NOT_FOUND = 17;

	public static final int CIM_ERR_INVALID_ENUMERATION_CONTEXT = 21;

	private final int mID;

	public WBEMException(final int id, final String message) {
		this(id, message, null);
	}

	public WBEMException(final int id, final String message, final Throwable cause) {
		super(message, cause);
		mID = id;
	}

	public int getID() {
		return mID;
	}
}
