// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

public interface MethodProvider {

	// Runs the method on the object at path; sets the out arguments it has in outArgs and returns the method's value.
	Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs) throws WBEMException;
}
