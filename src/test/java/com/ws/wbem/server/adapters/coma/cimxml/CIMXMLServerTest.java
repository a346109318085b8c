/*
 * Exercises the CIM-XML server end to end over HTTP: one server, started on an ephemeral port with
 * a method provider bound to T_Calc, serves every test, and each test posts SIMPLEREQ messages and
 * checks the text inside the method response. The helpers at the end build the XML fragments by
 * string concatenation, and the checks compare strings, so attribute order and element spelling in
 * the server's output matter. The server's repository is shared state: classes and instances made
 * by one test stay visible to the others. nodesAndEdge and the indication setups therefore ignore
 * their answers, so repeating them after another test is harmless.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.ws.cim.xmlcim.CIMXMLElementsReader;
import com.ws.wbem.server.adapters.ih.cimxml.CIMXMLIndicationHandler;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.MethodProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The server's operations and indication delivery, through HTTP as a CIM-XML client or listener sees them.
 */
class CIMXMLServerTest {

	/**
	 * Set once before all tests and stopped after them; post reads its bound port, so no fixed
	 * port is needed.
	 */
	private static HttpServer mServer;

	// A method provider: Add returns A + B and sets Doubled to twice that.
	public static class Calc implements MethodProvider {
		/**
		 * Reached through an extrinsic METHODCALL on T_Calc; extrinsicMethodCall checks it with
		 * A=2 and B=3.
		 */
		public Object invokeMethod(final CIMObjectPath path, final String methodName, final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs) {
			// Reads the first two in-arguments by position and casts each to Long; any other value
			// type there throws ClassCastException. With 2 and 3 the sum is 5.
			final long sum = (Long) inArgs[0].getValue() + (Long) inArgs[1].getValue();
			// The first out-argument slot becomes Doubled, 2 * 5 = 10 in the test, which appears
			// as a PARAMVALUE after the RETURNVALUE.
			outArgs[0] = new CIMArgument<Long>("Doubled", null, 2 * sum);
			return sum;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port. The second argument pairs the CIM class
		// T_Calc with this provider by its class name, and no other class gets a provider.
		mServer = CIMXMLRequestHandler.start(0, "T_Calc=" + Calc.class.getName());
	}

	@AfterAll
	static void stop() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		mServer.stop(0);
	}

	@Test
	void classOperations() throws Exception {
		// A create with no return value answers an empty IMETHODRESPONSE, so the expected content
		// is the empty string.
		assertEquals("", call("CreateClass", p("NewClass", keyed("T_Shape", null, ""))));
		assertEquals("", call("CreateClass", p("NewClass", keyed("T_Circle", "T_Shape", "<PROPERTY NAME=\"R\" TYPE=\"uint32\"/>"))));
		// Creating T_Shape a second time must fail, and ERROR CODE 11 is expected.
		assertTrue(call("CreateClass", p("NewClass", keyed("T_Shape", null, ""))).startsWith(error(11)));
		// A superclass that does not exist is rejected with code 10, before the class is stored.
		assertTrue(call("CreateClass", p("NewClass", keyed("T_Oval", "T_None", ""))).startsWith(error(10)));
		// T_Circle declares only R, yet its answer also lists Id with the Key qualifier. The
		// inherited property comes after the class's own one.
		assertTrue(call("GetClass", p("ClassName", cn("T_Circle"))).startsWith("<IRETURNVALUE><CLASS NAME=\"T_Circle\" SUPERCLASS=\"T_Shape\">"
				+ "<PROPERTY NAME=\"R\" TYPE=\"uint32\"></PROPERTY><PROPERTY NAME=\"Id\" TYPE=\"string\"><QUALIFIER NAME=\"Key\""));
		// With a ClassName, only direct subclasses come back: here just T_Circle, and not T_Shape
		// itself.
		assertEquals("<IRETURNVALUE><CLASSNAME NAME=\"T_Circle\"></CLASSNAME></IRETURNVALUE>", call("EnumerateClassNames", p("ClassName", cn("T_Shape"))));
		// Without a ClassName and without DeepInheritance, only classes with no superclass are
		// named, so T_Shape appears and T_Circle does not.
		assertTrue(call("EnumerateClassNames").contains("\"T_Shape\"") && !call("EnumerateClassNames").contains("\"T_Circle\""));
		assertTrue(call("EnumerateClassNames", p("DeepInheritance", v("true"))).contains("\"T_Circle\""));
		assertTrue(call("EnumerateClasses", p("ClassName", cn("T_Shape"))).startsWith("<IRETURNVALUE><CLASS NAME=\"T_Circle\""));
		// ModifyClass replaces the class definition; the following GetClass must then show the
		// added property D.
		assertEquals("", call("ModifyClass", p("ModifiedClass", keyed("T_Circle", "T_Shape", "<PROPERTY NAME=\"D\" TYPE=\"uint32\"/>"))));
		assertTrue(call("GetClass", p("ClassName", cn("T_Circle"))).contains("<PROPERTY NAME=\"D\""));
		assertEquals("", call("DeleteClass", p("ClassName", cn("T_Circle"))));
		// After the delete, both a read and a second delete answer code 6.
		assertTrue(call("GetClass", p("ClassName", cn("T_Circle"))).startsWith(error(6)));
		assertTrue(call("DeleteClass", p("ClassName", cn("T_Circle"))).startsWith(error(6)));
		final String valueMap = "<QUALIFIER NAME=\"ValueMap\" TYPE=\"string\"><VALUE.ARRAY><VALUE>1</VALUE></VALUE.ARRAY></QUALIFIER>";
		// Reads a class element directly, with no server involved. A qualifier whose TYPE says
		// only string, but whose value is a VALUE.ARRAY, must still come out with an array data
		// type.
		assertTrue(CIMXMLElementsReader.readClass(element("<CLASS NAME=\"T_Map\">" + valueMap + "</CLASS>"), "root").getQualifiers()[0].getDataType().isArray());
	}

	@Test
	void instanceOperations() throws Exception {
		call("CreateClass", p("NewClass", keyed("T_Disk", null, "<PROPERTY NAME=\"Size\" TYPE=\"uint64\"/>")));
		// CreateInstance answers with the new instance's name, built from its Id key binding.
		assertEquals("<IRETURNVALUE>" + in("T_Disk", "d1") + "</IRETURNVALUE>", call("CreateInstance", p("NewInstance", instance("T_Disk", "d1", size(10)))));
		call("CreateInstance", p("NewInstance", instance("T_Disk", "d2", "")));
		// A second d1 clashes on the key and answers 11. An instance of an unknown class answers 5
		// instead.
		assertTrue(call("CreateInstance", p("NewInstance", instance("T_Disk", "d1", ""))).startsWith(error(11)));
		assertTrue(call("CreateInstance", p("NewInstance", instance("T_None", "n", ""))).startsWith(error(5)));
		assertTrue(call("GetInstance", p("InstanceName", in("T_Disk", "d1"))).contains(size(10)));
		// The expected names are in creation order, d1 then d2, so this check also fixes the
		// enumeration order.
		assertEquals("<IRETURNVALUE>" + in("T_Disk", "d1") + in("T_Disk", "d2") + "</IRETURNVALUE>", call("EnumerateInstanceNames", p("ClassName", cn("T_Disk"))));
		assertEquals(2, count(call("EnumerateInstances", p("ClassName", cn("T_Disk"))), "<VALUE.NAMEDINSTANCE><INSTANCENAME CLASSNAME=\"T_Disk\">"));
		// The modified instance is sent as a VALUE.NAMEDINSTANCE, pairing the name of d1 with new
		// content in which Size is 20.
		final String modified = p("ModifiedInstance", "<VALUE.NAMEDINSTANCE>" + in("T_Disk", "d1") + instance("T_Disk", "d1", size(20)) + "</VALUE.NAMEDINSTANCE>");
		// The PropertyList names only Other, so Size is left alone and the next read still shows
		// 10.
		assertEquals("", call("ModifyInstance", modified, p("PropertyList", "<VALUE.ARRAY><VALUE>Other</VALUE></VALUE.ARRAY>")));
		assertTrue(call("GetInstance", p("InstanceName", in("T_Disk", "d1"))).contains(size(10)));
		// With no PropertyList, every given property is applied, and Size becomes 20.
		assertEquals("", call("ModifyInstance", modified));
		assertTrue(call("GetInstance", p("InstanceName", in("T_Disk", "d1"))).contains(size(20)));
		assertEquals("", call("DeleteInstance", p("InstanceName", in("T_Disk", "d1"))));
		assertTrue(call("GetInstance", p("InstanceName", in("T_Disk", "d1"))).startsWith(error(6)));
		assertTrue(call("DeleteInstance", p("InstanceName", in("T_Disk", "d1"))).startsWith(error(6)));
		// Parses an instance name whose keys are a numeric key value "5" and a reference to d1.
		final CIMProperty<?>[] keys = CIMXMLElementsReader.readObjectPath(element("<INSTANCENAME CLASSNAME=\"T_Part\"><KEYBINDING NAME=\"N\"><KEYVALUE VALUETYPE=\"numeric\">5"
				+ "</KEYVALUE></KEYBINDING><KEYBINDING NAME=\"Disk\"><VALUE.REFERENCE>" + in("T_Disk", "d1") + "</VALUE.REFERENCE></KEYBINDING></INSTANCENAME>"), "root").getKeys();
		// The numeric key value is read as sint64. The reference key carries the class of the path
		// it holds, T_Disk.
		assertEquals("sint64 T_Disk", keys[0].getDataType() + " " + keys[1].getDataType().getRefClassName());
	}

	@Test
	void qualifierDeclarations() throws Exception {
		final String units = "<QUALIFIER.DECLARATION NAME=\"Units\" TYPE=\"string\" ISARRAY=\"false\"><VALUE>%s</VALUE></QUALIFIER.DECLARATION>";
		// Setting the same qualifier name again replaces the earlier declaration, so bits wins
		// over bytes.
		assertEquals("", call("SetQualifier", p("QualifierDeclaration", String.format(units, "bytes"))));
		assertEquals("", call("SetQualifier", p("QualifierDeclaration", String.format(units, "bits"))));
		// The lookup is made with the lower-case name units and still finds Units, so qualifier
		// names match without regard to case.
		assertEquals("<IRETURNVALUE>" + String.format(units, "bits") + "</IRETURNVALUE>", call("GetQualifier", p("QualifierName", v("units"))));
		assertTrue(call("EnumerateQualifiers").contains(String.format(units, "bits")));
		assertEquals("", call("DeleteQualifier", p("QualifierName", v("Units"))));
		assertTrue(call("DeleteQualifier", p("QualifierName", v("Units"))).startsWith(error(6)));
	}

	@Test
	void associationTraversal() throws Exception {
		// After this call, T_Edge links n1 as Left to n2 as Right.
		nodesAndEdge();
		final String n1 = p("ObjectName", in("T_Node", "n1"));
		String answer = call("Associators", n1);
		// n1 has exactly one associated object, n2, reached through the single edge.
		assertTrue(1 == count(answer, "<VALUE.OBJECTWITHPATH><INSTANCEPATH>") && answer.contains(in("T_Node", "n2")), answer);
		assertTrue(call("AssociatorNames", n1).matches("<IRETURNVALUE><OBJECTPATH><INSTANCEPATH>.*" + Pattern.quote(in("T_Node", "n2")) + "</INSTANCEPATH></OBJECTPATH></IRETURNVALUE>"));
		// n1 fills the Left role, so asking for the Right role from n1 leaves nothing.
		assertEquals("<IRETURNVALUE></IRETURNVALUE>", call("AssociatorNames", n1, p("Role", v("Right"))));
		// The object at the far end is a T_Node, so a ResultClass of T_Edge filters it out.
		assertEquals("<IRETURNVALUE></IRETURNVALUE>", call("AssociatorNames", n1, p("ResultClass", cn("T_Edge"))));
		assertTrue(call("References", n1).contains("<INSTANCE CLASSNAME=\"T_Edge\">"));
		assertTrue(call("ReferenceNames", n1).matches("<IRETURNVALUE><OBJECTPATH><INSTANCEPATH>.*<INSTANCENAME CLASSNAME=\"T_Edge\">.*"));
		// A class name as ObjectName switches to class-level traversal, with CLASSPATH results
		// instead of INSTANCEPATH ones.
		final String node = p("ObjectName", cn("T_Node"));
		// Both references of T_Edge point at T_Node, so the class associated with T_Node is T_Node
		// itself.
		assertTrue(call("Associators", node).matches("<IRETURNVALUE><VALUE.OBJECTWITHPATH><CLASSPATH>.*<CLASSNAME NAME=\"T_Node\"></CLASSNAME></CLASSPATH><CLASS NAME=\"T_Node\">.*"));
		assertTrue(call("AssociatorNames", node).matches("<IRETURNVALUE><OBJECTPATH><CLASSPATH>.*<CLASSNAME NAME=\"T_Node\"></CLASSNAME></CLASSPATH></OBJECTPATH></IRETURNVALUE>"));
		assertTrue(call("References", node).matches("<IRETURNVALUE><VALUE.OBJECTWITHPATH><CLASSPATH>.*<CLASS NAME=\"T_Edge\">.*"));
		assertTrue(call("ReferenceNames", node).matches("<IRETURNVALUE><OBJECTPATH><CLASSPATH>.*<CLASSNAME NAME=\"T_Edge\"></CLASSNAME></CLASSPATH></OBJECTPATH></IRETURNVALUE>"));
		// T_Edge has no reference named Middle, so the answer is empty.
		assertEquals("<IRETURNVALUE></IRETURNVALUE>", call("ReferenceNames", node, p("Role", v("Middle"))));
	}

	@Test
	void queries() throws Exception {
		nodesAndEdge();
		// Expects two T_Node names. The repository rejects duplicate keys, so the count stays 2
		// however many tests have already run nodesAndEdge.
		assertEquals(2, count(call("ExecQuery", p("QueryLanguage", v("WQL")), p("Query", v("select * from T_Node"))), "<INSTANCENAME CLASSNAME=\"T_Node\">"));
		// An unknown query language is answered with 14. A query that selects named properties
		// rather than * is answered with 15.
		assertTrue(call("ExecQuery", p("QueryLanguage", v("XQL")), p("Query", v("select * from T_Node"))).startsWith(error(14)));
		assertTrue(call("ExecQuery", p("QueryLanguage", v("WQL")), p("Query", v("select Id from T_Node"))).startsWith(error(15)));
		// With room for 5 objects, the single T_Edge comes back and the sequence is already
		// complete.
		final String answer = call("OpenQueryInstances", p("FilterQueryLanguage", v("DMTF:CQL")), p("FilterQuery", v("SELECT * FROM T_Edge")), max(5));
		assertTrue(1 == count(answer, "<VALUE.INSTANCEWITHPATH>") && answer.contains(endOfSequence(true)), answer);
	}

	@Test
	void pulledEnumerations() throws Exception {
		nodesAndEdge();
		final String nodes = p("ClassName", cn("T_Node"));
		// A maximum of 1 returns n1 or n2 and leaves the sequence open, with EndOfSequence false.
		// The answer's EnumerationContext is then passed on to the pull.
		String answer = call("OpenEnumerateInstances", nodes, max(1));
		assertTrue(1 == count(answer, "<VALUE.INSTANCEWITHPATH>") && answer.contains(endOfSequence(false)), answer);
		// The pull takes the context from the previous answer and returns the second node, now
		// with EndOfSequence true.
		answer = call("PullInstancesWithPath", context(answer), max(1));
		assertTrue(1 == count(answer, "<VALUE.INSTANCEWITHPATH>") && answer.contains(endOfSequence(true)), answer);
		// Once the sequence has ended, its context is no longer accepted, and code 21 is expected.
		assertTrue(call("PullInstancesWithPath", context(answer), max(1)).startsWith(error(21)));
		// Opening with a maximum of 0 returns no objects, only a context. A pull of up to 5 then
		// gets both paths and ends the sequence.
		answer = call("PullInstancePaths", context(call("OpenEnumerateInstancePaths", nodes, max(0))), max(5));
		assertTrue(2 == count(answer, "<INSTANCEPATH>") && answer.contains(endOfSequence(true)), answer);
		assertEquals(2, count(call("PullInstances", context(call("OpenEnumerateInstances", nodes, max(0))), max(2)), "<INSTANCE CLASSNAME=\"T_Node\">"));
		final String open = context(call("OpenEnumerateInstances", nodes, max(0)));
		// After CloseEnumeration, the same context is rejected with code 21, just like an ended
		// one.
		assertEquals("", call("CloseEnumeration", open));
		assertTrue(call("PullInstances", open, max(1)).startsWith(error(21)));
		final String n1 = p("InstanceName", in("T_Node", "n1"));
		// The Open forms of association traversal take InstanceName rather than ObjectName, and
		// return instance paths or instances with paths.
		assertTrue(call("OpenAssociatorInstances", n1, max(5)).matches("<IRETURNVALUE><VALUE.INSTANCEWITHPATH>.*" + Pattern.quote(in("T_Node", "n2")) + ".*"));
		assertTrue(call("OpenAssociatorInstancePaths", n1, max(5)).matches("<IRETURNVALUE><INSTANCEPATH>.*" + Pattern.quote(in("T_Node", "n2")) + ".*"));
		assertTrue(call("OpenReferenceInstances", n1, max(5)).matches("<IRETURNVALUE><VALUE.INSTANCEWITHPATH>.*<INSTANCE CLASSNAME=\"T_Edge\">.*"));
		assertTrue(call("OpenReferenceInstancePaths", n1, max(5)).matches("<IRETURNVALUE><INSTANCEPATH>.*<INSTANCENAME CLASSNAME=\"T_Edge\">.*"));
	}

	@Test
	void extrinsicMethodCall() throws Exception {
		final String add = "<METHOD NAME=\"Add\" TYPE=\"uint32\"><PARAMETER NAME=\"A\" TYPE=\"uint32\"/><PARAMETER NAME=\"B\" TYPE=\"uint32\"/>"
				+ "<PARAMETER NAME=\"Doubled\" TYPE=\"uint64\"/></METHOD>";
		// Both classes declare the same Add method, but only T_Calc has a provider bound at start,
		// so only T_Calc can run it.
		call("CreateClass", p("NewClass", keyed("T_Calc", null, add)));
		call("CreateClass", p("NewClass", keyed("T_NoCalc", null, add)));
		final String args = "<PARAMVALUE NAME=\"A\"><VALUE>2</VALUE></PARAMVALUE><PARAMVALUE NAME=\"B\"><VALUE>3</VALUE></PARAMVALUE>";
		final String ns = "<LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/></LOCALNAMESPACEPATH>";
		// This is an extrinsic call, so it goes through post rather than call. Provider results
		// A=2 and B=3 come back as return value 5 and Doubled 10.
		assertEquals("<RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>5</VALUE></RETURNVALUE><PARAMVALUE NAME=\"Doubled\" PARAMTYPE=\"uint64\"><VALUE>10</VALUE></PARAMVALUE>",
				post("<METHODCALL NAME=\"Add\"><LOCALINSTANCEPATH>" + ns + in("T_Calc", "c") + "</LOCALINSTANCEPATH>" + args + "</METHODCALL>"));
		// A method that the class does not declare is answered with code 17, even though T_Calc
		// has a provider.
		assertTrue(post("<METHODCALL NAME=\"Sub\"><LOCALCLASSPATH>" + ns + cn("T_Calc") + "</LOCALCLASSPATH>" + args + "</METHODCALL>").startsWith(error(17)));
		// A declared method on a class without a provider is answered with code 7.
		assertTrue(post("<METHODCALL NAME=\"Add\"><LOCALCLASSPATH>" + ns + cn("T_NoCalc") + "</LOCALCLASSPATH>" + args + "</METHODCALL>").startsWith(error(7)));
	}

	@Test
	void errorAnswers() throws Exception {
		// An intrinsic method name that the server does not know is answered with code 7.
		assertTrue(call("DefragmentClasses").startsWith(error(7)));
		// Leaving out the required InstanceName is answered with code 4. A MaxObjectCount that is
		// not a number also gets code 4.
		assertTrue(call("GetInstance").startsWith(error(4)));
		assertTrue(call("OpenEnumerateInstances", p("ClassName", cn("T_Node")), p("MaxObjectCount", v("many"))).startsWith(error(4)));
	}

	@Test
	void indicationDelivery() throws Exception {
		final List<String> received = new ArrayList<String>();
		final HttpServer listener = listener(received);
		// The class of the listener destinations has to exist in the repository before an instance
		// of it can be created.
		call("CreateClass", p("NewClass", keyed("CIM_ListenerDestinationCIMXML", null, "<PROPERTY NAME=\"Destination\" TYPE=\"string\"/>")));
		call("CreateClass", p("NewClass", keyed("T_Watched", null, "")));
		// Creating the destination already produces one delivery to it, so received is cleared
		// before the creation that is under test.
		call("CreateInstance", p("NewInstance", destination("ok", "http://localhost:" + listener.getAddress().getPort() + "/")));
		received.clear();
		call("CreateInstance", p("NewInstance", instance("T_Watched", "w1", "")));
		// One watched creation yields exactly one request at the single destination.
		assertEquals(1, received.size());
		// The start of the line is the path, then the CIMExport, CIMExportMethod and Authorization
		// headers in the order listener joins them.
		assertTrue(received.get(0).startsWith("/ MethodRequest ExportIndication Basic Z3Vlc3Q6Z3Vlc3Q= "), received.get(0));
		assertTrue(received.get(0).matches(".*<EXPMETHODCALL NAME=\"ExportIndication\"><EXPPARAMVALUE NAME=\"NewIndication\"><INSTANCE CLASSNAME=\"CIM_InstCreation\">"
				+ "<PROPERTY NAME=\"SourceInstanceModelPath\" TYPE=\"string\"><VALUE>root/cimv2:T_Watched.Id=\"w1\"</VALUE>.*"), received.get(0));
		// Removing the destination here means later instance creations in other tests no longer
		// post to this listener once it has stopped.
		call("DeleteInstance", p("InstanceName", in("CIM_ListenerDestinationCIMXML", "ok")));
		listener.stop(0);
	}

	@Test
	void indicationDefaultScheme() throws Exception {
		final List<String> received = new ArrayList<String>();
		final HttpServer listener = listener(received);
		call("CreateClass", p("NewClass", keyed("CIM_ListenerDestinationCIMXML", null, "<PROPERTY NAME=\"Destination\" TYPE=\"string\"/>")));
		// A Destination with no scheme is still reached.
		call("CreateInstance", p("NewInstance", destination("plain", "localhost:" + listener.getAddress().getPort())));
		// A Destination beginning with // and no scheme is reached as well.
		call("CreateInstance", p("NewInstance", destination("slashes", "//localhost:" + listener.getAddress().getPort())));
		// The expected three fit this count: one delivery to plain when plain is created, then one
		// each to plain and slashes when slashes is created.
		assertEquals(3, received.size());
		call("DeleteInstance", p("InstanceName", in("CIM_ListenerDestinationCIMXML", "plain")));
		call("DeleteInstance", p("InstanceName", in("CIM_ListenerDestinationCIMXML", "slashes")));
		listener.stop(0);
	}

	@Test
	void indicationFailedDelivery() throws Exception {
		final List<String> received = new ArrayList<String>();
		final HttpServer listener = listener(received);
		final List<LogRecord> warnings = new ArrayList<LogRecord>();
		final Handler handler = new Handler() {
			public void publish(final LogRecord record) {
				warnings.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// IndicationHandler names its logger after getClass(), so warnings from a
		// CIMXMLIndicationHandler reach this handler only through its class name.
		Logger.getLogger(CIMXMLIndicationHandler.class.getName()).addHandler(handler);
		final int closedPort;
		// Binds a free port and closes the socket on leaving the block, so nothing is listening
		// there afterwards and a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		call("CreateClass", p("NewClass", keyed("CIM_ListenerDestinationCIMXML", null, "<PROPERTY NAME=\"Destination\" TYPE=\"string\"/>")));
		call("CreateClass", p("NewClass", keyed("T_Watched", null, "")));
		call("CreateInstance", p("NewInstance", destination("a-closed", "localhost:" + closedPort)));
		call("CreateInstance", p("NewInstance", destination("b-open", "localhost:" + listener.getAddress().getPort())));
		// Both destination creations already produced deliveries and warnings, so the lists are
		// reset before the watched creation.
		warnings.clear();
		received.clear();
		call("CreateInstance", p("NewInstance", instance("T_Watched", "w2", "")));
		// The expectation is one ConnectException warning from the closed destination and still
		// one delivery to the open one. A failure at one destination therefore does not stop
		// delivery to the others.
		assertEquals(1, warnings.size());
		assertTrue(warnings.get(0).getMessage().startsWith("Caught ConnectException"), warnings.get(0).getMessage());
		assertEquals(1, received.size());
		// Detaching the handler keeps later tests' warnings out of this test's list.
		Logger.getLogger(CIMXMLIndicationHandler.class.getName()).removeHandler(handler);
		for (final String name : new String[] { "a-closed", "b-open" }) {
			call("DeleteInstance", p("InstanceName", in("CIM_ListenerDestinationCIMXML", name)));
		}
		listener.stop(0);
	}

	// A listener that notes of each request its path, CIMExport, CIMExportMethod and Authorization headers and body.
	private static HttpServer listener(final List<String> received) throws Exception {
		// Backlog 0 means the system default is used. Binding to localhost on port 0 gives a fresh
		// port for each test's listener.
		final HttpServer listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		listener.createContext("/", x -> {
			// getFirst yields null for an absent header, and String.join then writes the text null
			// in its place.
			received.add(String.join(" ", x.getRequestURI().getPath(), x.getRequestHeaders().getFirst("CIMExport"),
					x.getRequestHeaders().getFirst("CIMExportMethod"), x.getRequestHeaders().getFirst("Authorization"),
					new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// A length of -1 sends the 200 status with no response body.
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		listener.start();
		return listener;
	}

	private static void nodesAndEdge() throws Exception {
		// The %s slots hold the reference name and then an optional VALUE.REFERENCE. Both
		// references are keys, so an edge is identified by its two ends.
		final String ref = "<PROPERTY.REFERENCE NAME=\"%s\" REFERENCECLASS=\"T_Node\"><QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER>"
				+ "%s</PROPERTY.REFERENCE>";
		call("CreateClass", p("NewClass", keyed("T_Node", null, "")));
		// T_Edge is built by hand rather than with keyed, so it has no Id property; its keys are
		// only Left and Right.
		call("CreateClass", p("NewClass", "<CLASS NAME=\"T_Edge\">" + String.format(ref, "Left", "") + String.format(ref, "Right", "") + "</CLASS>"));
		call("CreateInstance", p("NewInstance", instance("T_Node", "n1", "")));
		call("CreateInstance", p("NewInstance", instance("T_Node", "n2", "")));
		call("CreateInstance", p("NewInstance", "<INSTANCE CLASSNAME=\"T_Edge\">" + String.format(ref, "Left", "<VALUE.REFERENCE>" + in("T_Node", "n1") + "</VALUE.REFERENCE>")
				+ String.format(ref, "Right", "<VALUE.REFERENCE>" + in("T_Node", "n2") + "</VALUE.REFERENCE>") + "</INSTANCE>"));
	}

	// The content of the IMETHODRESPONSE to the call in namespace root/cimv2.
	private static String call(final String method, final String... params) throws Exception {
		// Every intrinsic call is addressed to root/cimv2, and the parameters are simply
		// concatenated in the order given.
		return post("<IMETHODCALL NAME=\"" + method + "\"><LOCALNAMESPACEPATH><NAMESPACE NAME=\"root\"/><NAMESPACE NAME=\"cimv2\"/></LOCALNAMESPACEPATH>"
				+ String.join("", params) + "</IMETHODCALL>");
	}

	// The content of the IMETHODRESPONSE or METHODRESPONSE.
	private static String post(final String call) throws Exception {
		// Each call opens its own connection to the cimom path of the shared server.
		final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + mServer.getAddress().getPort() + "/cimom").openConnection();
		c.setDoOutput(true);
		// Wraps the call in the CIM, MESSAGE and SIMPLEREQ envelope; setDoOutput has already made
		// this a request with a body.
		c.getOutputStream().write(("<?xml version=\"1.0\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"7\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>" + call
				+ "</SIMPLEREQ></MESSAGE></CIM>").getBytes(StandardCharsets.UTF_8));
		// HttpURLConnection throws here on an error status, so CIM errors are expected as ERROR
		// elements inside a successful response.
		final String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// I? accepts both IMETHODRESPONSE and METHODRESPONSE. Without DOTALL, . does not cross
		// line breaks, so a response split over lines would fail the assertion.
		final Matcher m = Pattern.compile(".*<SIMPLERSP><I?METHODRESPONSE NAME=\"[^\"]*\">(.*)</I?METHODRESPONSE></SIMPLERSP>.*").matcher(answer);
		assertTrue(m.matches(), answer);
		return m.group(1);
	}

	private static String p(final String name, final String value) {
		return "<IPARAMVALUE NAME=\"" + name + "\">" + value + "</IPARAMVALUE>";
	}

	private static String v(final String text) {
		return "<VALUE>" + text + "</VALUE>";
	}

	private static String max(final int count) {
		return p("MaxObjectCount", v(Integer.toString(count)));
	}

	private static String cn(final String name) {
		return "<CLASSNAME NAME=\"" + name + "\"></CLASSNAME>";
	}

	private static String in(final String className, final String id) {
		return "<INSTANCENAME CLASSNAME=\"" + className + "\"><KEYBINDING NAME=\"Id\"><KEYVALUE VALUETYPE=\"string\">" + id + "</KEYVALUE></KEYBINDING></INSTANCENAME>";
	}

	// A class with the string key Id, unless its superclass gives it.
	private static String keyed(final String name, final String superClass, final String more) {
		// With no superclass, the Id key property is appended after more. A subclass gets no Id of
		// its own and relies on inheriting it.
		return "<CLASS NAME=\"" + name + "\"" + (null == superClass ? ">" : " SUPERCLASS=\"" + superClass + "\">") + more
				+ (null == superClass ? "<PROPERTY NAME=\"Id\" TYPE=\"string\"><QUALIFIER NAME=\"Key\" TYPE=\"boolean\"><VALUE>true</VALUE></QUALIFIER></PROPERTY>" : "")
				+ "</CLASS>";
	}

	private static String instance(final String className, final String id, final String more) {
		// Id always comes first, before the extra properties in more.
		return "<INSTANCE CLASSNAME=\"" + className + "\"><PROPERTY NAME=\"Id\" TYPE=\"string\"><VALUE>" + id + "</VALUE></PROPERTY>" + more + "</INSTANCE>";
	}

	private static String destination(final String id, final String destination) {
		return instance("CIM_ListenerDestinationCIMXML", id, "<PROPERTY NAME=\"Destination\" TYPE=\"string\"><VALUE>" + destination + "</VALUE></PROPERTY>");
	}

	private static String size(final int size) {
		return "<PROPERTY NAME=\"Size\" TYPE=\"uint64\"><VALUE>" + size + "</VALUE></PROPERTY>";
	}

	private static String error(final int code) {
		// Only the opening of the ERROR element is built, so startsWith matches whatever
		// description follows the code.
		return "<ERROR CODE=\"" + code + "\"";
	}

	private static String endOfSequence(final boolean end) {
		return "<PARAMVALUE NAME=\"EndOfSequence\" PARAMTYPE=\"boolean\"><VALUE>" + end + "</VALUE></PARAMVALUE>";
	}

	// The EnumerationContext parameter of a call, with the context of the answer.
	private static String context(final String answer) {
		// The context value is taken up to the next <, and a missing EnumerationContext fails the
		// assertion.
		final Matcher m = Pattern.compile(".*<PARAMVALUE NAME=\"EnumerationContext\" PARAMTYPE=\"string\"><VALUE>([^<]*)</VALUE>.*").matcher(answer);
		assertTrue(m.matches(), answer);
		return p("EnumerationContext", v(m.group(1)));
	}

	private static Element element(final String xml) throws Exception {
		// The default factory is not namespace-aware, which matches the unprefixed CIM-XML element
		// names used here.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static int count(final String text, final String part) {
		// The limit -1 keeps trailing empty pieces, so an occurrence at the very end still counts.
		// For example, "abab" split on "ab" gives three empty pieces, which means 2 occurrences.
		return text.split(Pattern.quote(part), -1).length - 1;
	}
}
