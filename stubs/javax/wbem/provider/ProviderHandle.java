// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
// The handle through which the object manager hands itself to a provider or handler it loads.
package javax.wbem.provider;

public interface ProviderHandle {
}
