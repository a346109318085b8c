// Stand-in of the JSR 48 API (javax.wbem), which no registry serves here: only the members this project calls.
// The operations of a client; this project calls them on the class that implements them.
package javax.wbem.client;

public interface WBEMClient {
}
