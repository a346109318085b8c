// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem;

import javax.cim.CIMObjectPath;

public class WBEMOperationErrors {

	// CIM_ERR_FAILED for an operation on an object that failed for another reason than its own.
	public static WBEMException getOtherFailureException(final CIMObjectPath path, final Throwable cause, final WBEMOperation operation, final String name) {
		return new WBEMException(WBEMException.CIM_ERR_FAILED, operation + " of " + name + " failed" + (null == cause ? "" : ": " + cause.getMessage()), cause);
	}
}
