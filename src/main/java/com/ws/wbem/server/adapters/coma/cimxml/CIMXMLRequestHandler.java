/*
 * Serves DSP0200 operation requests over the JDK HTTP server. handle parses each POST body into
 * DOM, reads the MESSAGE ID and the IMETHODCALL or METHODCALL, and hands the call to intrinsic or
 * invokeMethod. These turn the parameters into javax.cim values with CIMXMLElementsReader and call
 * the matching method on a CIMXMLResponseStreamWriter made for that request. One WBEMServer and
 * one WBEMServerAuthentication are shared by every request. A WBEMException or RuntimeException
 * raised from the dispatch goes back through the writer as a CIM error, while a failure before it,
 * such as unparsable XML, gets a bare HTTP 400.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static com.ws.cim.xmlcim.CIMXMLElementsReader.getChild;
import static com.ws.cim.xmlcim.CIMXMLElementsReader.getChildren;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.ws.cim.xmlcim.CIMXMLElementsReader;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.HttpConnection;
import com.ws.wbem.server.adapters.ih.cimxml.CIMXMLIndicationHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMElement;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.MethodProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Answers the CIM-XML operation requests (DSP0200) posted to /cimom: reads the IMETHODCALL or METHODCALL and calls
 * its operation on a CIMXMLResponseStreamWriter, which writes the response. Its main starts the server.
 */
public class CIMXMLRequestHandler implements HttpHandler {

	private final WBEMServer mServer;

	/**
	 * Created once and shared by all requests; it goes to the server for method lookups and to
	 * each response writer.
	 */
	private final WBEMServerAuthentication mAuth = new WBEMServerAuthentication();

	public CIMXMLRequestHandler(final WBEMServer server) {
		mServer = server;
	}

	/**
	 * Serves CIM-XML on the port (5988 when none is given). The arguments after the port name method providers as
	 * CIMClassName=JavaClassName.
	 */
	public static void main(final String[] args) throws Exception {
		// The first argument is the port and the rest are providers: {"5989", "Ex_A=ex.ProviderA"}
		// gives port 5989 and one provider. With no arguments, providers has length max(0, -1) =
		// 0.
		final int port = 0 == args.length ? 5988 : Integer.parseInt(args[0]);
		final String[] providers = new String[Math.max(0, args.length - 1)];
		// Copies the last providers.length arguments, which is all but the port; with none it
		// copies nothing.
		System.arraycopy(args, args.length - providers.length, providers, 0, providers.length);
		start(port, providers);
		System.out.println("Serving CIM-XML at http://localhost:" + port + "/cimom");
	}

	/**
	 * Starts the stand-in object manager with the method providers, its indication handler, and the HTTP server on the
	 * port (0: a free one).
	 */
	public static HttpServer start(final int port, final String... providers) throws Exception {
		final WBEMServer server = new WBEMServer();
		for (final String p : providers) {
			// Splits at the first '=' only, so the Java class name is everything after it; an
			// entry without '=' throws ArrayIndexOutOfBoundsException on classNames[1].
			final String[] classNames = p.split("=", 2);
			// The class needs a no-argument constructor that reflection can call, and it must
			// implement MethodProvider or the cast fails.
			server.registerMethodProvider(classNames[0], (MethodProvider) Class.forName(classNames[1]).getDeclaredConstructor().newInstance());
		}
		// The handler is initialized with the server and started before the server is given it.
		final CIMXMLIndicationHandler handler = new CIMXMLIndicationHandler();
		handler.initialize(server);
		handler.start(null);
		server.setIndicationHandler(handler);
		// Port 0 binds a free port, which can be read from the returned server's address; a
		// backlog of 0 takes the system default.
		final HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		// HttpServer matches contexts by path prefix, so any request path that begins with /cimom
		// reaches this handler.
		http.createContext("/cimom", new CIMXMLRequestHandler(server));
		http.start();
		return http;
	}

	public void handle(final HttpExchange exchange) throws IOException {
		try {
			// A request's own DTD and entities are read, but nothing outside it.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// If the MESSAGE or SIMPLEREQ element is missing, the following lines throw, and the
			// outer catch turns that into a 400.
			final Element message = getChild(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement(), "MESSAGE");
			final Element request = getChild(message, "SIMPLEREQ");
			// The writer is built before the call is examined, and it carries the request's
			// MESSAGE ID.
			final CIMXMLResponseStreamWriter writer = new CIMXMLResponseStreamWriter(message.getAttribute("ID"), mServer, new HttpConnection(exchange), mAuth);
			final Element intrinsic = getChild(request, "IMETHODCALL");
			// IMETHODCALL is tried first; METHODCALL is used only when there is none.
			final Element call = null == intrinsic ? getChild(request, "METHODCALL") : intrinsic;
			final String name = call.getAttribute("NAME");
			// For an intrinsic call the namespace comes from the call's LOCALNAMESPACEPATH and the
			// class name is empty. For an extrinsic call it is null, as the target path carries
			// its own.
			final CIMObjectPath space = new CIMObjectPath("", null == intrinsic ? null : CIMXMLElementsReader.readNamespace(getChild(call, "LOCALNAMESPACEPATH")));
			try {
				if (null == intrinsic) {
					invokeMethod(writer, call);
				} else {
					intrinsic(writer, name, space, call);
				}
			} catch (final WBEMException | RuntimeException e) {
				// Before the writer has written anything: a parameter that is missing or can't be read, or an unknown method.
				writer.writeException(WBEMOperation.INVOKEMETHOD, name, space, e instanceof WBEMException ? (WBEMException) e
						: new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, e.toString()));
			}
		} catch (final Exception e) {
			// Reached by parse errors and by anything outside the inner catch; a length of -1
			// sends no body.
			exchange.sendResponseHeaders(400, -1);
		} finally {
			// Closes the exchange on every path, whether a response or a 400 was sent.
			exchange.close();
		}
	}

	private void invokeMethod(final CIMXMLResponseStreamWriter writer, final Element call) throws WBEMException {
		// The first child element is the target, a LOCALCLASSPATH or LOCALINSTANCEPATH whose own
		// LOCALNAMESPACEPATH supplies the namespace, so null is passed as the default.
		final CIMObjectPath target = CIMXMLElementsReader.readObjectPath(getChildren(call, null).get(0), null);
		CIMMethod<?> method = null;
		try {
			// The method declaration is fetched only to type the arguments. If the lookup fails,
			// method stays null and each argument is read by its PARAMTYPE or as a string.
			method = mServer.getClass(target, false, true, mAuth).getMethod(call.getAttribute("NAME"));
		} catch (final WBEMException e) {
			// The call answers it.
		}
		final List<CIMArgument<?>> inArgs = new ArrayList<CIMArgument<?>>();
		for (final Element p : getChildren(call, "PARAMVALUE")) {
			// A parameter that the method does not declare also falls back to PARAMTYPE or string.
			final CIMParameter<?> declared = null == method ? null : CIMElement.find(method.getParameters(), p.getAttribute("NAME"));
			inArgs.add(CIMXMLElementsReader.readArgument(p, null == declared ? null : declared.getDataType()));
		}
		writer.invokeMethod(target, call.getAttribute("NAME"), inArgs.toArray(new CIMArgument<?>[inArgs.size()]), null);
	}

	private void intrinsic(final CIMXMLResponseStreamWriter w, final String name, final CIMObjectPath space, final Element call) throws WBEMException {
		final String ns = space.getNamespace();
		final Map<String, Element> p = new HashMap<String, Element>();
		// Keys are lowercased so that the helpers below match names in any case. An IPARAMVALUE
		// with no child element is left out and counts as missing, and a repeated name keeps its
		// last value. The stored element is the value itself, such as CLASSNAME, INSTANCENAME,
		// VALUE or VALUE.ARRAY.
		for (final Element e : getChildren(call, "IPARAMVALUE")) {
			if (null != getChild(e, null)) {
				p.put(e.getAttribute("NAME").toLowerCase(), getChild(e, null));
			}
		}
		// An ObjectName given as CLASSNAME selects the class forms of the association operations
		// below; an INSTANCENAME, or no ObjectName, selects the instance forms.
		final boolean ofClass = p.containsKey("objectname") && "CLASSNAME".equals(p.get("objectname").getTagName());
		switch (name) {
		case "GetClass":
			// LocalOnly and IncludeQualifiers default to true when absent.
			w.getClass(path(p, "ClassName", ns), bool(p, "LocalOnly", true), bool(p, "IncludeQualifiers", true));
			break;
		case "EnumerateClasses":
			// Without ClassName, the namespace-only path space is passed.
			w.enumerateClasses(p.containsKey("classname") ? path(p, "ClassName", ns) : space, bool(p, "DeepInheritance", false), bool(p, "LocalOnly", true),
					bool(p, "IncludeQualifiers", true));
			break;
		case "EnumerateClassNames":
			w.enumerateClassNames(p.containsKey("classname") ? path(p, "ClassName", ns) : space, bool(p, "DeepInheritance", false));
			break;
		case "CreateClass":
			// The class is read into the request's namespace.
			w.createClass(CIMXMLElementsReader.readClass(required(p, "NewClass"), ns));
			break;
		case "ModifyClass":
			w.modifyClass(CIMXMLElementsReader.readClass(required(p, "ModifiedClass"), ns));
			break;
		case "DeleteClass":
			w.deleteClass(path(p, "ClassName", ns));
			break;
		case "GetInstance":
			w.getInstance(path(p, "InstanceName", ns), strings(p, "PropertyList"));
			break;
		case "EnumerateInstances":
			w.enumerateInstances(path(p, "ClassName", ns), strings(p, "PropertyList"));
			break;
		case "EnumerateInstanceNames":
			w.enumerateInstanceNames(path(p, "ClassName", ns));
			break;
		case "CreateInstance":
			w.createInstance(CIMXMLElementsReader.readInstance(required(p, "NewInstance"), ns));
			break;
		case "ModifyInstance":
			w.modifyInstance(CIMXMLElementsReader.readInstance(required(p, "ModifiedInstance"), ns), strings(p, "PropertyList"));
			break;
		case "DeleteInstance":
			w.deleteInstance(path(p, "InstanceName", ns));
			break;
		case "GetQualifier":
			// The qualifier is named by the VALUE text, held as the object name of a path in the
			// request's namespace.
			w.getQualifierType(new CIMObjectPath(required(p, "QualifierName").getTextContent(), ns));
			break;
		case "SetQualifier":
			w.setQualifierType(CIMXMLElementsReader.readQualifierType(required(p, "QualifierDeclaration"), ns));
			break;
		case "DeleteQualifier":
			w.deleteQualifierType(new CIMObjectPath(required(p, "QualifierName").getTextContent(), ns));
			break;
		case "EnumerateQualifiers":
			w.enumerateQualifierTypes(space);
			break;
		case "Associators":
			if (ofClass) {
				w.associatorClasses(path(p, "ObjectName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"), string(p, "ResultRole"),
						bool(p, "IncludeQualifiers", false));
			} else {
				w.associatorInstances(path(p, "ObjectName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"), string(p, "ResultRole"),
						strings(p, "PropertyList"));
			}
			break;
		case "AssociatorNames":
			if (ofClass) {
				w.associatorClassNames(path(p, "ObjectName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"), string(p, "ResultRole"), false, false);
			} else {
				w.associatorInstanceNames(path(p, "ObjectName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"),
						string(p, "ResultRole"));
			}
			break;
		case "References":
			if (ofClass) {
				w.referenceClasses(path(p, "ObjectName", ns), string(p, "ResultClass"), string(p, "Role"), bool(p, "IncludeQualifiers", false));
			} else {
				w.referenceInstances(path(p, "ObjectName", ns), string(p, "ResultClass"), string(p, "Role"), strings(p, "PropertyList"));
			}
			break;
		case "ReferenceNames":
			if (ofClass) {
				w.referenceClassNames(path(p, "ObjectName", ns), string(p, "ResultClass"), string(p, "Role"));
			} else {
				w.referenceInstanceNames(path(p, "ObjectName", ns), string(p, "ResultClass"), string(p, "Role"));
			}
			break;
		case "ExecQuery":
			// The query text is passed before its language.
			w.execQuery(space, string(p, "Query"), string(p, "QueryLanguage"));
			break;
		case "OpenEnumerateInstances":
			// uint32 gives null for an absent OperationTimeout or MaxObjectCount, and
			// ContinueOnError defaults to false.
			w.enumerateInstances(path(p, "ClassName", ns), strings(p, "PropertyList"), string(p, "FilterQueryLanguage"), string(p, "FilterQuery"),
					uint32(p, "OperationTimeout"), bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"));
			break;
		case "OpenEnumerateInstancePaths":
			w.enumerateInstanceNames(path(p, "ClassName", ns), string(p, "FilterQueryLanguage"), string(p, "FilterQuery"), uint32(p, "OperationTimeout"),
					bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"));
			break;
		case "OpenAssociatorInstances":
			w.associators(path(p, "InstanceName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"), string(p, "ResultRole"),
					strings(p, "PropertyList"), string(p, "FilterQueryLanguage"), string(p, "FilterQuery"), uint32(p, "OperationTimeout"),
					bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"));
			break;
		case "OpenAssociatorInstancePaths":
			w.associatorNames(path(p, "InstanceName", ns), string(p, "AssocClass"), string(p, "ResultClass"), string(p, "Role"), string(p, "ResultRole"),
					string(p, "FilterQueryLanguage"), string(p, "FilterQuery"), uint32(p, "OperationTimeout"), bool(p, "ContinueOnError", false),
					uint32(p, "MaxObjectCount"));
			break;
		case "OpenReferenceInstances":
			w.references(path(p, "InstanceName", ns), string(p, "ResultClass"), string(p, "Role"), strings(p, "PropertyList"), string(p, "FilterQueryLanguage"),
					string(p, "FilterQuery"), uint32(p, "OperationTimeout"), bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"));
			break;
		case "OpenReferenceInstancePaths":
			w.referenceNames(path(p, "InstanceName", ns), string(p, "ResultClass"), string(p, "Role"), string(p, "FilterQueryLanguage"),
					string(p, "FilterQuery"), uint32(p, "OperationTimeout"), bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"));
			break;
		case "OpenQueryInstances":
			// FilterQuery comes before FilterQueryLanguage here, the same order as in ExecQuery.
			w.execQueryInstances(space, string(p, "FilterQuery"), string(p, "FilterQueryLanguage"), bool(p, "ReturnQueryResultClass", false),
					uint32(p, "OperationTimeout"), bool(p, "ContinueOnError", false), uint32(p, "MaxObjectCount"), null);
			break;
		case "PullInstancesWithPath":
			// The enumeration context is the VALUE text as sent; it is not parsed here.
			w.getInstancesWithPath(space, required(p, "EnumerationContext").getTextContent(), uint32(p, "MaxObjectCount"));
			break;
		case "PullInstancePaths":
			w.getInstancePaths(space, required(p, "EnumerationContext").getTextContent(), uint32(p, "MaxObjectCount"));
			break;
		case "PullInstances":
			w.getInstances(space, required(p, "EnumerationContext").getTextContent(), uint32(p, "MaxObjectCount"));
			break;
		case "CloseEnumeration":
			w.closeEnumeration(space, required(p, "EnumerationContext").getTextContent());
			break;
		default:
			// handle catches this and writes it back through the response writer.
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "Unknown method " + name);
		}
	}

	// The value of the parameter; CIM_ERR_INVALID_PARAMETER when it is missing.
	private static Element required(final Map<String, Element> p, final String name) throws WBEMException {
		// The name is lowercased to match the map's keys, so "ClassName" finds "classname".
		final Element e = p.get(name.toLowerCase());
		if (null == e) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Missing parameter " + name);
		}
		return e;
	}

	private static CIMObjectPath path(final Map<String, Element> p, final String name, final String ns) throws WBEMException {
		// A CLASSNAME or INSTANCENAME with no namespace of its own takes ns.
		return CIMXMLElementsReader.readObjectPath(required(p, name), ns);
	}

	// A VALUE's text, or the name in a CLASSNAME; null when the parameter is missing.
	private static String string(final Map<String, Element> p, final String name) {
		final Element e = p.get(name.toLowerCase());
		// A CLASSNAME gives its NAME attribute, as for an AssocClass sent as CLASSNAME; any other
		// element gives its full text content.
		return null == e ? null : "CLASSNAME".equals(e.getTagName()) ? e.getAttribute("NAME") : e.getTextContent();
	}

	private static boolean bool(final Map<String, Element> p, final String name, final boolean missing) {
		// The text is trimmed and parsed with Boolean.parseBoolean, so " TRUE " is true and "1" is
		// false; an absent parameter gives the default.
		return null == string(p, name) ? missing : Boolean.parseBoolean(string(p, name).trim());
	}

	private static UnsignedInteger32 uint32(final Map<String, Element> p, final String name) {
		// Text that is not a decimal long throws NumberFormatException, a RuntimeException that
		// handle reports as CIM_ERR_INVALID_PARAMETER.
		return null == string(p, name) ? null : new UnsignedInteger32(Long.parseLong(string(p, name).trim()));
	}

	// The VALUEs of a VALUE.ARRAY; null when the parameter is missing.
	private static String[] strings(final Map<String, Element> p, final String name) {
		final Element e = p.get(name.toLowerCase());
		// Only VALUE children are taken, so an empty VALUE.ARRAY gives an empty array, not null.
		return null == e ? null : getChildren(e, "VALUE").stream().map(Element::getTextContent).toArray(String[]::new);
	}
}
