/*
 * Turns DOM elements of CIM-XML into javax.cim objects. readObjectPath recurses through the
 * wrapper and path forms down to CLASSNAME or INSTANCENAME. Instances, classes and qualifier
 * declarations are built from readProperties, readQualifiers, readType and readValue, and
 * readValue sends each VALUE text through toValue for the declared type. Every child lookup goes
 * through getChildren, which keeps only element nodes in document order. A null from getChild is
 * passed on as it is, so a document missing an expected element ends in a runtime exception rather
 * than a WBEMException.
 */
package com.ws.cim.xmlcim;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMParameter;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifier;
import javax.cim.CIMQualifierType;
import javax.wbem.WBEMException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the CIM-XML elements of DSP0201 into javax.cim objects: the counterpart of CIMXMLElementsWriter.
 */
public class CIMXMLElementsReader {

	// The child elements of e, those of that name when name is given.
	public static List<Element> getChildren(final Element e, final String name) {
		final List<Element> children = new ArrayList<Element>();
		// Walks the sibling chain, so text, whitespace and comment nodes between elements are
		// skipped; the list is empty, never null, when nothing matches.
		for (Node n = e.getFirstChild(); null != n; n = n.getNextSibling()) {
			if (n instanceof Element && (null == name || name.equals(n.getNodeName()))) {
				children.add((Element) n);
			}
		}
		return children;
	}

	// The first child element of e, of that name when name is given; null when there is none.
	public static Element getChild(final Element e, final String name) {
		final List<Element> children = getChildren(e, name);
		// Only the first match counts; later elements of the same name are ignored.
		return children.isEmpty() ? null : children.get(0);
	}

	// LOCALNAMESPACEPATH: the names of its NAMESPACEs joined by '/'.
	public static String readNamespace(final Element localNamespacePath) {
		final StringBuilder sb = new StringBuilder();
		for (final Element n : getChildren(localNamespacePath, "NAMESPACE")) {
			// No separator goes before the first name: NAMESPACE root then cimv2 gives
			// "root/cimv2", and no NAMESPACE at all gives the empty string.
			sb.append(0 == sb.length() ? "" : "/").append(n.getAttribute("NAME"));
		}
		return sb.toString();
	}

	/**
	 * Reads CLASSNAME, INSTANCENAME, their LOCAL...PATH and ...PATH forms, and VALUE.REFERENCE.
	 * 
	 * @param namespace the namespace of a path whose element names none.
	 */
	public static CIMObjectPath readObjectPath(final Element e, final String namespace) throws WBEMException {
		switch (e.getTagName()) {
		case "VALUE.REFERENCE":
			// The reference's first child element is the actual path form, and it is read with the
			// same default namespace.
			return readObjectPath(getChild(e, null), namespace);
		case "CLASSNAME":
			return new CIMObjectPath(e.getAttribute("NAME"), namespace);
		case "INSTANCENAME":
			final List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
			for (final Element k : getChildren(e, "KEYBINDING")) {
				final Element v = getChild(k, null);
				final String valueType = v.getAttribute("TYPE").isEmpty() ? v.getAttribute("VALUETYPE") : v.getAttribute("TYPE");
				// A numeric key is typed by its text. "42" or "-7" match the integer pattern and
				// become sint64, which toValue reads as a Long; "2.5" or "1e3" become real64, read
				// as a Double. Other value types pass through unchanged.
				final String type = "numeric".equals(valueType) ? (v.getTextContent().matches("[-+]?\\d+") ? "sint64" : "real64") : valueType;
				if ("KEYVALUE".equals(v.getTagName())) {
					keys.add(new CIMProperty<Object>(k.getAttribute("NAME"), new CIMDataType(type, false), toValue(v.getTextContent(), type), null));
				} else {
					// A key that is itself a reference is read with no default namespace, and its
					// property type is a reference to the referenced class.
					final CIMObjectPath reference = readObjectPath(v, null);
					keys.add(new CIMProperty<Object>(k.getAttribute("NAME"), new CIMDataType(reference.getObjectName()), reference, null));
				}
			}
			// Keys keep KEYBINDING order, and the host is left null.
			return new CIMObjectPath(null, namespace, e.getAttribute("CLASSNAME"), keys.toArray(new CIMProperty<?>[keys.size()]));
		case "LOCALCLASSPATH":
		case "LOCALINSTANCEPATH":
			// The second child element is the CLASSNAME or INSTANCENAME that follows the
			// LOCALNAMESPACEPATH; the namespace written in the element replaces the one passed in.
			return readObjectPath(getChildren(e, null).get(1), readNamespace(getChild(e, "LOCALNAMESPACEPATH")));
		case "CLASSPATH":
		case "INSTANCEPATH":
			final Element namespacePath = getChild(e, "NAMESPACEPATH");
			final CIMObjectPath path = readObjectPath(getChildren(e, null).get(1), readNamespace(getChild(namespacePath, "LOCALNAMESPACEPATH")));
			// The path is rebuilt to add the HOST text, keeping the namespace, class and keys read
			// above.
			return new CIMObjectPath(getChild(namespacePath, "HOST").getTextContent(), path.getNamespace(), path.getObjectName(), path.getKeys());
		default:
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Not an object path: " + e.getTagName());
		}
	}

	// INSTANCE, or VALUE.NAMEDINSTANCE with the path that its INSTANCENAME gives.
	public static CIMInstance readInstance(final Element e, final String namespace) throws WBEMException {
		if ("VALUE.NAMEDINSTANCE".equals(e.getTagName())) {
			// The path, keys included, comes from INSTANCENAME; the nested INSTANCE is read only
			// for its properties, and the key-less path it builds is dropped.
			return new CIMInstance(readObjectPath(getChild(e, "INSTANCENAME"), namespace), readInstance(getChild(e, "INSTANCE"), namespace).getProperties());
		}
		// A bare INSTANCE yields a path with the class name only and no keys.
		return new CIMInstance(new CIMObjectPath(e.getAttribute("CLASSNAME"), namespace), readProperties(e));
	}

	public static CIMClass readClass(final Element e, final String namespace) throws WBEMException {
		final List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>();
		for (final Element m : getChildren(e, "METHOD")) {
			final List<CIMParameter<?>> parameters = new ArrayList<CIMParameter<?>>();
			for (final Element p : getChildren(m, null)) {
				// The prefix match takes PARAMETER and its suffixed forms; QUALIFIER children of
				// the METHOD are left to readQualifiers.
				if (p.getTagName().startsWith("PARAMETER")) {
					parameters.add(new CIMParameter<Object>(p.getAttribute("NAME"), readType(p), readQualifiers(p)));
				}
			}
			methods.add(new CIMMethod<Object>(m.getAttribute("NAME"), readType(m), readQualifiers(m), parameters.toArray(new CIMParameter<?>[parameters.size()])));
		}
		// hasAttribute is needed because getAttribute returns "" for an absent SUPERCLASS rather
		// than null.
		return new CIMClass(new CIMObjectPath(e.getAttribute("NAME"), namespace), e.hasAttribute("SUPERCLASS") ? e.getAttribute("SUPERCLASS") : null,
				readQualifiers(e), readProperties(e), methods.toArray(new CIMMethod<?>[methods.size()]));
	}

	public static CIMQualifierType<Object> readQualifierType(final Element e, final String namespace) throws WBEMException {
		final CIMDataType type = readType(e);
		// The default value is read as the declared type, so ISARRAY="true" or a VALUE.ARRAY child
		// yields an Object[] default.
		return new CIMQualifierType<Object>(new CIMObjectPath(e.getAttribute("NAME"), namespace), type, readValue(e, type));
	}

	// PARAMVALUE of a METHODCALL, of its PARAMTYPE, else of the declared type, else a string.
	public static CIMArgument<Object> readArgument(final Element e, final CIMDataType declared) throws WBEMException {
		final String paramType = e.getAttribute("PARAMTYPE");
		// An explicit PARAMTYPE wins and is an array exactly when a VALUE.ARRAY child is present:
		// PARAMTYPE uint16 with VALUE "5" gives the Long 5. Without PARAMTYPE the declared type is
		// used, and with neither the value stays text.
		final CIMDataType type = !paramType.isEmpty() ? new CIMDataType(paramType, null != getChild(e, "VALUE.ARRAY"))
				: null == declared ? CIMDataType.STRING_T : declared;
		return new CIMArgument<Object>(e.getAttribute("NAME"), type, readValue(e, type));
	}

	// The VALUE, VALUE.ARRAY or VALUE.REFERENCE that e holds, as the type gives it; null when it holds none.
	public static Object readValue(final Element e, final CIMDataType type) throws WBEMException {
		// The first child that is a value element decides the result; QUALIFIER and other children
		// are skipped.
		for (final Element v : getChildren(e, null)) {
			switch (v.getTagName()) {
			case "VALUE":
				return toValue(v.getTextContent(), type.toString());
			case "VALUE.ARRAY":
				final List<Object> values = new ArrayList<Object>();
				for (final Element a : getChildren(v, "VALUE")) {
					values.add(toValue(a.getTextContent(), type.toString()));
				}
				return values.toArray();
			case "VALUE.REFERENCE":
				// The path is read with no default namespace, so a bare INSTANCENAME here gives a
				// path with a null namespace.
				return readObjectPath(v, null);
			}
		}
		return null;
	}

	/**
	 * Converts by type-name prefix: every uint and sint width becomes a Long, every real a Double,
	 * and any other type, such as string, keeps its untrimmed text.
	 */
	private static Object toValue(final String text, final String type) {
		if ("boolean".equals(type)) {
			// Boolean.valueOf is true only for "true" in any case; "1" or "yes" give false.
			return Boolean.valueOf(text.trim());
		} else if (type.startsWith("uint") || type.startsWith("sint")) {
			// Text that is not an integer, or does not fit in a long, throws
			// NumberFormatException.
			return Long.valueOf(text.trim());
		} else if (type.startsWith("real")) {
			return Double.valueOf(text.trim());
		}
		return text;
	}

	// The type of PROPERTY, PARAMETER, METHOD, QUALIFIER and QUALIFIER.DECLARATION, in their .ARRAY and .REFERENCE forms; a
	// QUALIFIER is an array when it holds a VALUE.ARRAY.
	private static CIMDataType readType(final Element e) {
		if (e.getTagName().endsWith(".REFERENCE")) {
			return new CIMDataType(e.getAttribute("REFERENCECLASS"));
		}
		// The type is an array when the tag ends in .ARRAY, when ISARRAY is "true" in any case, or
		// when the element holds a VALUE.ARRAY; the last is how a QUALIFIER with only TYPE is
		// recognised as an array.
		return new CIMDataType(e.getAttribute("TYPE"), e.getTagName().endsWith(".ARRAY") || "true".equalsIgnoreCase(e.getAttribute("ISARRAY"))
				|| null != getChild(e, "VALUE.ARRAY"));
	}

	private static CIMQualifier<?>[] readQualifiers(final Element e) throws WBEMException {
		final List<CIMQualifier<?>> qualifiers = new ArrayList<CIMQualifier<?>>();
		// Only direct children count, so the qualifiers of nested properties are collected by
		// their own calls.
		for (final Element q : getChildren(e, "QUALIFIER")) {
			final CIMDataType type = readType(q);
			qualifiers.add(new CIMQualifier<Object>(q.getAttribute("NAME"), type, readValue(q, type)));
		}
		return qualifiers.toArray(new CIMQualifier<?>[qualifiers.size()]);
	}

	private static CIMProperty<?>[] readProperties(final Element e) throws WBEMException {
		final List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>();
		for (final Element p : getChildren(e, null)) {
			// Matches PROPERTY, PROPERTY.ARRAY and PROPERTY.REFERENCE in document order; a
			// property with no value child gets a null value.
			if (p.getTagName().startsWith("PROPERTY")) {
				final CIMDataType type = readType(p);
				properties.add(new CIMProperty<Object>(p.getAttribute("NAME"), type, readValue(p, type), readQualifiers(p)));
			}
		}
		return properties.toArray(new CIMProperty<?>[properties.size()]);
	}
}
