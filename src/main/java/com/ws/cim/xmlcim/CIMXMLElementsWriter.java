/*
 * Writes javax.cim objects through an XMLStreamWriter as the element forms that
 * CIMXMLElementsReader reads back. Each public method opens and closes its own elements, so a call
 * leaves the stream writer at the depth it found it. The private writeTypedElement instead leaves
 * its element open for the caller to fill and close. writeValue picks VALUE, VALUE.ARRAY or
 * VALUE.REFERENCE by the value's runtime class. Paths go out as INSTANCENAME or CLASSNAME alone,
 * or wrapped with a NAMESPACEPATH from writeNamespacePath as INSTANCEPATH or CLASSPATH.
 */
package com.ws.cim.xmlcim;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMElement;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.wbem.WBEMException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes javax.cim objects as the CIM-XML elements of DSP0201.
 */
public class CIMXMLElementsWriter {

	// The HOST of a path that names none.
	private static final String mDefaultHost = "localhost";

	public static void writeValue(final XMLStreamWriter w, final String value) throws XMLStreamException {
		w.writeStartElement("VALUE");
		// writeCharacters escapes markup characters, so the caller passes raw text.
		w.writeCharacters(value);
		w.writeEndElement();
	}

	// VALUE, VALUE.ARRAY or VALUE.REFERENCE, as the value is; nothing for null.
	public static void writeValue(final XMLStreamWriter w, final Object value) throws XMLStreamException {
		if (value instanceof Object[]) {
			w.writeStartElement("VALUE.ARRAY");
			// Each element becomes its own VALUE through String.valueOf: {1, 2} gives two VALUE
			// elements, "1" and "2".
			for (final Object v : (Object[]) value) {
				writeValue(w, String.valueOf(v));
			}
			w.writeEndElement();
		} else if (value instanceof CIMObjectPath) {
			final CIMObjectPath path = (CIMObjectPath) value;
			w.writeStartElement("VALUE.REFERENCE");
			// A path without a namespace goes out as a bare INSTANCENAME; one with a namespace
			// goes out as an INSTANCEPATH, which also carries a host.
			if (null == path.getNamespace()) {
				writeInstanceName(w, path);
			} else {
				writeInstancePath(w, path);
			}
			w.writeEndElement();
		} else if (null != value) {
			// Numbers, booleans and strings go out by toString, so the Long 5 becomes "5". A null
			// value writes nothing, which CIMXMLElementsReader.readValue reads back as null.
			writeValue(w, value.toString());
		}
	}

	public static void writeInstance(final XMLStreamWriter w, final CIMInstance instance) throws XMLStreamException {
		w.writeStartElement("INSTANCE");
		// Only the class name goes on the element; the path's namespace and keys are left to
		// wrapping forms such as VALUE.NAMEDINSTANCE.
		w.writeAttribute("CLASSNAME", instance.getClassName());
		for (final CIMProperty<?> p : instance.getProperties()) {
			writeProperty(w, p);
		}
		w.writeEndElement();
	}

	public static void writeInstanceName(final XMLStreamWriter w, final CIMObjectPath path) throws XMLStreamException {
		w.writeStartElement("INSTANCENAME");
		w.writeAttribute("CLASSNAME", path.getObjectName());
		for (final CIMProperty<?> key : path.getKeys()) {
			w.writeStartElement("KEYBINDING");
			w.writeAttribute("NAME", key.getName());
			// A reference key is written as VALUE.REFERENCE inside the KEYBINDING, which the
			// reader takes as its non-KEYVALUE branch.
			if (key.getValue() instanceof CIMObjectPath) {
				writeValue(w, key.getValue());
			} else {
				w.writeStartElement("KEYVALUE");
				// Any Number, signed or unsigned, integer or real, is written as numeric, and the
				// reader retypes it from its text: a uint16 key 3 comes back as an sint64 Long 3.
				w.writeAttribute("VALUETYPE", key.getValue() instanceof Boolean ? "boolean" : key.getValue() instanceof Number ? "numeric" : "string");
				w.writeCharacters(String.valueOf(key.getValue()));
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	public static void writeInstancePath(final XMLStreamWriter w, final CIMObjectPath path) throws XMLStreamException {
		w.writeStartElement("INSTANCEPATH");
		writeNamespacePath(w, path);
		writeInstanceName(w, path);
		w.writeEndElement();
	}

	public static void writeClass(final XMLStreamWriter w, final CIMClass clazz) throws XMLStreamException {
		w.writeStartElement("CLASS");
		w.writeAttribute("NAME", clazz.getName());
		// SUPERCLASS is written only when there is one, which matches the reader's hasAttribute
		// check.
		if (null != clazz.getSuperClassName()) {
			w.writeAttribute("SUPERCLASS", clazz.getSuperClassName());
		}
		writeQualifiers(w, clazz);
		for (final CIMProperty<?> p : clazz.getProperties()) {
			writeProperty(w, p);
		}
		for (final CIMMethod<?> m : clazz.getMethods()) {
			w.writeStartElement("METHOD");
			w.writeAttribute("NAME", m.getName());
			w.writeAttribute("TYPE", m.getDataType().toString());
			writeQualifiers(w, m);
			for (final CIMParameter<?> p : m.getParameters()) {
				// writeTypedElement leaves PARAMETER open so that its qualifiers land inside it;
				// the writeEndElement below closes it.
				writeTypedElement(w, "PARAMETER", p.getName(), p.getDataType());
				writeQualifiers(w, p);
				w.writeEndElement();
			}
			w.writeEndElement();
		}
		w.writeEndElement();
	}

	public static void writeClassName(final XMLStreamWriter w, final CIMObjectPath path) throws XMLStreamException {
		w.writeStartElement("CLASSNAME");
		w.writeAttribute("NAME", path.getObjectName());
		w.writeEndElement();
	}

	public static void writeClassPath(final XMLStreamWriter w, final CIMObjectPath path) throws XMLStreamException {
		w.writeStartElement("CLASSPATH");
		writeNamespacePath(w, path);
		writeClassName(w, path);
		w.writeEndElement();
	}

	public static void writeValueObjectWithPath(final XMLStreamWriter w, final CIMClass clazz) throws XMLStreamException {
		w.writeStartElement("VALUE.OBJECTWITHPATH");
		// The class's path must have a namespace, because writeNamespacePath splits it.
		writeClassPath(w, clazz.getObjectPath());
		writeClass(w, clazz);
		w.writeEndElement();
	}

	public static void writeValueObjectWithPath(final XMLStreamWriter w, final CIMInstance instance) throws XMLStreamException {
		writeInstanceWithPath(w, "VALUE.OBJECTWITHPATH", instance);
	}

	public static void writeValueInstanceWithPath(final XMLStreamWriter w, final CIMInstance instance) throws XMLStreamException {
		writeInstanceWithPath(w, "VALUE.INSTANCEWITHPATH", instance);
	}

	public static void writeValueNamedInstance(final XMLStreamWriter w, final CIMInstance instance) throws XMLStreamException {
		w.writeStartElement("VALUE.NAMEDINSTANCE");
		// The INSTANCENAME carries the keys without namespace or host, and the INSTANCE after it
		// carries the properties.
		writeInstanceName(w, instance.getObjectPath());
		writeInstance(w, instance);
		w.writeEndElement();
	}

	public static void writeQualifierType(final XMLStreamWriter w, final CIMQualifierType<?> qualifierType) throws XMLStreamException {
		w.writeStartElement("QUALIFIER.DECLARATION");
		w.writeAttribute("NAME", qualifierType.getName());
		w.writeAttribute("TYPE", qualifierType.getDataType().toString());
		// ISARRAY is written explicitly, and the reader's readType takes it as an array marker.
		w.writeAttribute("ISARRAY", Boolean.toString(qualifierType.getDataType().isArray()));
		writeValue(w, qualifierType.getValue());
		w.writeEndElement();
	}

	// RETURNVALUE and a PARAMVALUE for each out argument, typed as the method declares them.
	public static void writeInvokeMethod(final XMLStreamWriter w, final CIMMethod<?> method, final Object result, final CIMArgument<?>[] outArgs)
			throws XMLStreamException {
		w.writeStartElement("RETURNVALUE");
		// PARAMTYPE comes from the method's declared type, not from the result's runtime class.
		w.writeAttribute("PARAMTYPE", method.getDataType().toString());
		writeValue(w, result);
		w.writeEndElement();
		for (final CIMArgument<?> a : outArgs) {
			// An out argument that the method does not declare is typed by its own data type
			// instead.
			final CIMParameter<?> p = CIMElement.find(method.getParameters(), a.getName());
			w.writeStartElement("PARAMVALUE");
			w.writeAttribute("NAME", a.getName());
			w.writeAttribute("PARAMTYPE", (null == p ? a : p).getDataType().toString());
			writeValue(w, a.getValue());
			w.writeEndElement();
		}
	}

	/**
	 * Writes ERROR with the exception's ID as CODE, and its message as DESCRIPTION when there is
	 * one. XMLStreamException is rethrown unchecked, so callers need not declare it.
	 */
	public static void writeException(final XMLStreamWriter w, final WBEMException e) {
		try {
			w.writeStartElement("ERROR");
			w.writeAttribute("CODE", Integer.toString(e.getID()));
			if (null != e.getMessage()) {
				w.writeAttribute("DESCRIPTION", e.getMessage());
			}
			w.writeEndElement();
		} catch (final XMLStreamException x) {
			throw new IllegalStateException(x);
		}
	}

	// The element, holding the instance's INSTANCEPATH and INSTANCE.
	private static void writeInstanceWithPath(final XMLStreamWriter w, final String element, final CIMInstance instance) throws XMLStreamException {
		w.writeStartElement(element);
		// The instance's path must have a namespace for the INSTANCEPATH.
		writeInstancePath(w, instance.getObjectPath());
		writeInstance(w, instance);
		w.writeEndElement();
	}

	private static void writeNamespacePath(final XMLStreamWriter w, final CIMObjectPath path) throws XMLStreamException {
		w.writeStartElement("NAMESPACEPATH");
		w.writeStartElement("HOST");
		// A path with no host falls back to mDefaultHost.
		w.writeCharacters(null == path.getHost() ? mDefaultHost : path.getHost());
		w.writeEndElement();
		w.writeStartElement("LOCALNAMESPACEPATH");
		// The namespace is split on '/', so "root/cimv2" gives NAMESPACE root, then cimv2; a null
		// namespace cannot be written here.
		for (final String n : path.getNamespace().split("/")) {
			w.writeStartElement("NAMESPACE");
			w.writeAttribute("NAME", n);
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndElement();
	}

	private static void writeProperty(final XMLStreamWriter w, final CIMProperty<?> p) throws XMLStreamException {
		// Qualifiers go before the value. The reader's readValue skips QUALIFIER children, so it
		// finds the value either way.
		writeTypedElement(w, "PROPERTY", p.getName(), p.getDataType());
		writeQualifiers(w, p);
		writeValue(w, p.getValue());
		w.writeEndElement();
	}

	// Starts PROPERTY, PARAMETER and their .ARRAY and .REFERENCE forms.
	private static void writeTypedElement(final XMLStreamWriter w, final String element, final String name, final CIMDataType type) throws XMLStreamException {
		// A reference type gets REFERENCECLASS and no TYPE; otherwise isArray chooses the .ARRAY
		// form. The element is left open either way.
		if (null != type.getRefClassName()) {
			w.writeStartElement(element + ".REFERENCE");
			w.writeAttribute("NAME", name);
			w.writeAttribute("REFERENCECLASS", type.getRefClassName());
		} else {
			w.writeStartElement(type.isArray() ? element + ".ARRAY" : element);
			w.writeAttribute("NAME", name);
			w.writeAttribute("TYPE", type.toString());
		}
	}

	/**
	 * QUALIFIER gets no ISARRAY; an array qualifier is marked only by the VALUE.ARRAY that
	 * writeValue writes, which readType checks for.
	 */
	private static void writeQualifiers(final XMLStreamWriter w, final CIMElement element) throws XMLStreamException {
		for (final CIMQualifier<?> q : element.getQualifiers()) {
			w.writeStartElement("QUALIFIER");
			w.writeAttribute("NAME", q.getName());
			w.writeAttribute("TYPE", q.getDataType().toString());
			writeValue(w, q.getValue());
			w.writeEndElement();
		}
	}
}
