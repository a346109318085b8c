// Stand-in of the object manager's authentication of a request: this stand-in authenticates no one and lets every request through.
package com.ws.wbem.jserver;

public class WBEMServerAuthentication {
}
