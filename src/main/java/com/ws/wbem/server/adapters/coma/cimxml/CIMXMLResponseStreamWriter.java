/*
 * Serves each WBEM operation by calling the WBEMServer with the stored authentication, then
 * streaming the result as a CIM-XML reply onto one HTTP connection's response body. Nothing is
 * handed back to the caller: every method with a return type returns null. Each intrinsic
 * operation passes an anonymous ParamIF to simpleIntrinsicResponse, which sends status 200 and the
 * headers, writes the CIM, MESSAGE, SIMPLERSP and IMETHODRESPONSE envelope, lets the callback fill
 * in the return value or an error, and then closes the envelope. invokeMethod writes the same
 * envelope itself, but with METHODRESPONSE. Open and Pull operations also append EndOfSequence and
 * EnumerationContext parameters. The only mutable state is the output stream, which setStream can
 * replace before a later call.
 */
package com.ws.wbem.server.adapters.coma.cimxml;

import com.ws.cim.xmlcim.CIMXMLElementsWriter;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.WBEMServerAuthentication;
import com.ws.wbem.jserver.embed.Headers;
import com.ws.wbem.jserver.embed.HttpConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.security.auth.Subject;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.client.WBEMClient;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Implements the client interface so server-side code can drive a reply through the same calls a
 * client would make; methods without a server counterpart are empty, return null or throw.
 */
public class CIMXMLResponseStreamWriter implements WBEMClient {

	/**
	 * Passed as the last argument of every mServer call, so the server checks each operation
	 * against this one authentication.
	 */
	private final WBEMServerAuthentication mAuth;

	/**
	 * Supplies the response headers and the status line; its response body is taken once in the
	 * constructor as the initial value of mStream.
	 */
	private final HttpConnection mHTTPD;

	/**
	 * Written as the ID attribute of the MESSAGE element in every response this instance produces.
	 */
	private final String mMessageID;

	private final WBEMServer mServer;

	/**
	 * Not final because setStream can swap it; each response reads it when its XMLStreamWriter is
	 * created, so a swap affects only responses started afterwards.
	 */
	private OutputStream mStream;

	/**
	 * Written as the CIMVERSION attribute of the root CIM element, next to the DTD version below.
	 */
	private static final String mCIMVersion = "2.8";

	private static final String mDTDVersion = "2.4";

	/**
	 * Written as the PROTOCOLVERSION attribute of MESSAGE.
	 */
	private static final String mProtocolVersion = "1.4";

	/**
	 * Callback that writes whatever goes inside IMETHODRESPONSE. It declares no checked
	 * exceptions, so each implementation must catch its own WBEMException and XMLStreamException.
	 * It must also leave the writer at the nesting depth it found, because the caller closes
	 * exactly four elements after it returns.
	 */
	private interface ParamIF {
		void getReturnValue(XMLStreamWriter writer);
	}

	/**
	 * Takes the response body from the connection immediately, so the connection must already be
	 * able to hand out its body stream when this is built.
	 */
	public CIMXMLResponseStreamWriter(final String id, final WBEMServer server, final HttpConnection httpd, final WBEMServerAuthentication auth) {
		mMessageID = id;
		mServer = server;
		mStream = httpd.getResponseBody();
		mHTTPD = httpd;
		mAuth = auth;
	}

	/**
	 * Streams the classes associated with target as an Associators response; the iterator from the
	 * server is consumed inside the callback and is not returned.
	 */
	public CloseableIterator<CIMClass> associatorClasses(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ASSOCIATORCLASSES, "Associators", target, new ParamIF() {

			public void getReturnValue(final XMLStreamWriter writer) {
				try {
					final CloseableIterator<CIMClass> i = mServer.associatorClasses(target, assocClass, resultClass, role, resultRole, includeQualifiers, mAuth);
					// IRETURNVALUE is opened lazily on the first item. With three classes it opens
					// when count becomes 1, then all three are written and it is closed once at
					// the end. With none, the check below opens an empty one so the single end
					// element is still balanced.
					int count = 0;
					// A null iterator from the server is treated the same as an empty result.
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMXMLElementsWriter.writeValueObjectWithPath(writer, i.next());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ASSOCIATORCLASSES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ASSOCIATORCLASSES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		// The classes have already been written to the response, so the caller gets nothing back.
		return null;
	}

	/**
	 * Streams the associated instances with their paths, in the same element layout as
	 * associatorClasses and under the same response name.
	 */
	public CloseableIterator<CIMInstance> associatorInstances(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String[] propertyList) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ASSOCIATORS, "Associators", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					// Builds with the caller's propertyList, which the server may use to limit the
					// properties written for each instance.
					CloseableIterator<CIMInstance> i = mServer.associatorInstances(target, assocClass, resultClass, role, resultRole, propertyList, mAuth);

					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}

						CIMInstance inst = i.next();
						CIMXMLElementsWriter.writeValueObjectWithPath(writer, inst);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ASSOCIATORS,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ASSOCIATORS, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Runs the full associators query with a null property list and writes only each instance's
	 * path, under the Open operation name. The end-of-sequence flag and the context follow as
	 * parameters.
	 */
	public EnumerateResponse<CIMObjectPath> associatorNames(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError,
			final UnsignedInteger32 maxObjects) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENASSOCIATORS, "OpenAssociatorInstancePaths", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					// A null property list is passed because only the paths are written, so
					// property values are not needed.
					EnumerateResponse<CIMInstance> enums = mServer.associators(target, assocClass, resultClass, role, resultRole, null, filterQueryLanguage,
							filterQuery, timeout, continueOnError, maxObjects, mAuth);

					int count = 0;
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						// Only the object path of each returned instance is written here; the
						// instance's properties are dropped.
						CIMXMLElementsWriter.writeInstancePath(writer, inst.getObjectPath());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					// Both PARAMVALUE elements are written after IRETURNVALUE is closed, so they
					// sit beside it inside IMETHODRESPONSE. Their order, EndOfSequence first, is
					// kept by every Open and Pull operation in this class.
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENASSOCIATORS,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENASSOCIATORS, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Open variant that returns whole instances with paths, plus the enumeration state the client
	 * needs for later Pull calls.
	 */
	public EnumerateResponse<CIMInstance> associators(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout,
			final boolean continueOnError, final UnsignedInteger32 maxObjects) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENASSOCIATORS, "OpenAssociatorInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {

					EnumerateResponse<CIMInstance> enums = mServer.associators(target, assocClass, resultClass, role, resultRole, propertyList,
							filterQueryLanguage, filterQuery, timeout, continueOnError, maxObjects, mAuth);
					int count = 0;
					// The EnumerateResponse itself is not null-checked; only the iterator inside
					// it is.
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}

						CIMXMLElementsWriter.writeValueInstanceWithPath(writer, ci.next());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}

					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());

				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENASSOCIATORS,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENASSOCIATORS, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Nothing is opened per instance except the writer inside each response, which that response
	 * closes itself.
	 */
	public void close() {
		// if anything needs to be closed, do it here.
	}

	/**
	 * On success nothing is written inside IMETHODRESPONSE, so an empty response means the
	 * enumeration was closed. Only WBEMException is caught here.
	 */
	public void closeEnumeration(final CIMObjectPath target, final String context) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.CLOSEENUMERATION, "CloseEnumeration", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					mServer.closeEnumeration(target, context, mAuth);

				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}

		});

	}

	/**
	 * The class's object path is computed before the callback runs and is only used if writing the
	 * envelope fails.
	 */
	public void createClass(final CIMClass clazz) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.CREATECLASS, "CreateClass", clazz.getObjectPath(), new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					mServer.createClass(clazz, mAuth);
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}

		});

	}

	/**
	 * Writes the name of the newly created instance as the single return value.
	 */
	public CIMObjectPath createInstance(final CIMInstance instance) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.CREATEINSTANCE, "CreateInstance", instance.getObjectPath(), new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {

					CIMObjectPath path = mServer.createInstance(instance, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					CIMXMLElementsWriter.writeInstanceName(writer, path);
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					// Reports a writing failure against the instance's class name, because the
					// instance may not have a full path of its own.
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(instance.getObjectPath(), e,
							WBEMOperation.CREATEINSTANCE, instance.getClassName()));
				}
				return;
			}

		});

		return null;
	}

	/**
	 * Success leaves IMETHODRESPONSE empty; a server failure is written in its place.
	 */
	public void deleteClass(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.DELETECLASS, "DeleteClass", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					mServer.deleteClass(target, mAuth);

				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}

		});
	}

	/**
	 * Like deleteClass, only an error produces content inside the response element.
	 */
	public void deleteInstance(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.DELETEINSTANCE, "DeleteInstance", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {

					mServer.deleteInstance(target, mAuth);
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}

		});

	}

	/**
	 * Replies under the name DeleteQualifier; success leaves the body empty.
	 */
	public void deleteQualifierType(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.DELETEQUALIFIERTYPE, "DeleteQualifier", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					mServer.deleteQualifierType(target, mAuth);

				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}
		});

	}

	/**
	 * Writes each class through writeClass inside one IRETURNVALUE, opened lazily as in the other
	 * list operations.
	 */
	public CloseableIterator<CIMClass> enumerateClasses(final CIMObjectPath target, final boolean deep, final boolean localOnly, final boolean includeQualifiers)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ENUMERATECLASSES, "EnumerateClasses", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMClass> i = mServer.enumerateClasses(target, deep, localOnly, includeQualifiers, mAuth);

					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMClass cl = i.next();
						CIMXMLElementsWriter.writeClass(writer, cl);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ENUMERATECLASSES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ENUMERATECLASSES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Reuses the server's class enumeration with localOnly false and includeQualifiers true, then
	 * writes only each class's name taken from its object path.
	 */
	public CloseableIterator<CIMObjectPath> enumerateClassNames(final CIMObjectPath target, final boolean deep) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ENUMERATECLASSNAMES, "EnumerateClassNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMClass> i = mServer.enumerateClasses(target, deep, false, true, mAuth);

					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMClass cl = i.next();
						CIMXMLElementsWriter.writeClassName(writer, cl.getObjectPath());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ENUMERATECLASSNAMES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ENUMERATECLASSNAMES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Fetches instances through the filtered enumeration with a null property list and writes only
	 * their paths, followed by the end-of-sequence flag and the context.
	 */
	public EnumerateResponse<CIMObjectPath> enumerateInstanceNames(final CIMObjectPath target, final String filterQueryLanguage, final String filterQuery,
			final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENENUMERATEINSTANCES, "OpenEnumerateInstancePaths", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					// The second argument is true here, the same value every instance enumeration
					// in this class passes.
					EnumerateResponse<CIMInstance> enums = mServer.enumerateInstances(target, true, null, filterQueryLanguage, filterQuery, timeout,
							continueOnError, maxObjects, mAuth);

					int count = 0;
					CloseableIterator<CIMInstance> i = enums.getResponses();
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance ins = i.next();
						CIMXMLElementsWriter.writeInstancePath(writer, ins.getObjectPath());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENENUMERATEINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENENUMERATEINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Classic, non-pull enumeration: each instance is written as a named instance, and no
	 * enumeration parameters follow.
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(final CIMObjectPath target, final String[] propertyList) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ENUMERATEINSTANCES, "EnumerateInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMInstance> i = mServer.enumerateInstances(target, true, propertyList, mAuth);
					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance ins = i.next();
						CIMXMLElementsWriter.writeValueNamedInstance(writer, ins);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ENUMERATEINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ENUMERATEINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Pull-style variant of enumerateInstances: instances are written with their paths, then
	 * EndOfSequence and EnumerationContext.
	 */
	public EnumerateResponse<CIMInstance> enumerateInstances(final CIMObjectPath target, final String[] propertyList, final String filterQueryLanguage,
			final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENENUMERATEINSTANCES, "OpenEnumerateInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.enumerateInstances(target, true, propertyList, filterQueryLanguage, filterQuery, timeout,
							continueOnError, maxObjects, mAuth);
					int count = 0;
					CloseableIterator<CIMInstance> i = enums.getResponses();
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance ins = i.next();
						CIMXMLElementsWriter.writeValueInstanceWithPath(writer, ins);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENENUMERATEINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENENUMERATEINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * The server returns a raw CloseableIterator<CIMQualifierType>; each element is viewed through
	 * a wildcard type before it is written.
	 */
	public CloseableIterator<CIMQualifierType<?>> enumerateQualifierTypes(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ENUMERATEQUALIFIERTYPES, "EnumerateQualifiers", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					// An unchecked assignment, since enumQualifierTypes yields the raw type while
					// the interface method promises CIMQualifierType<?>.
					CloseableIterator<CIMQualifierType> i = mServer.enumQualifierTypes(target, mAuth);

					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMQualifierType<?> qt = i.next();
						CIMXMLElementsWriter.writeQualifierType(writer, qt);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ENUMERATEQUALIFIERTYPES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ENUMERATEQUALIFIERTYPES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Writes each query result as an object with path; the query text and language go to the
	 * server unchanged.
	 */
	public CloseableIterator<CIMInstance> execQuery(final CIMObjectPath target, final String query, final String queryLanguage) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.EXECUTEQUERY, "ExecQuery", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMInstance> i = mServer.execQuery(target, query, queryLanguage, mAuth);
					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance ins = i.next();
						CIMXMLElementsWriter.writeValueObjectWithPath(writer, ins);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.EXECUTEQUERY,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.EXECUTEQUERY, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}

		});
		return null;
	}

	/**
	 * Passes filterQuery before filterQueryLanguage, the same order this method receives them in.
	 * The query result class arguments are forwarded to the server but are not written in the
	 * reply.
	 */
	public EnumerateResponse<CIMInstance> execQueryInstances(final CIMObjectPath target, final String filterQuery, final String filterQueryLanguage,
			final boolean returnQueryResultClass, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects,
			final CIMClass queryResultClass) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENQUERYINSTANCES, "OpenQueryInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {

					EnumerateResponse<CIMInstance> enums = mServer.execQueryInstances(target, filterQuery, filterQueryLanguage, returnQueryResultClass,
							timeout, continueOnError, maxObjects, queryResultClass, mAuth);

					int count = 0;
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						CIMXMLElementsWriter.writeValueInstanceWithPath(writer, inst);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENQUERYINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENQUERYINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Single-result operation, so IRETURNVALUE is opened unconditionally around the one class.
	 */
	public CIMClass getClass(final CIMObjectPath target, final boolean localOnly, final boolean includeQualifiers) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.GETCLASS, "GetClass", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					// If the server throws, no IRETURNVALUE is opened and the error is written
					// directly inside IMETHODRESPONSE.
					CIMClass cimc = mServer.getClass(target, localOnly, includeQualifiers, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					CIMXMLElementsWriter.writeClass(writer, cimc);
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.GETCLASS,
							target.getObjectName()));
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Writes the one instance through writeInstance, which takes no separate path element.
	 */
	public CIMInstance getInstance(final CIMObjectPath target, final String[] propertyList) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.GETINSTANCE, "GetInstance", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {

					CIMInstance i = mServer.getInstance(target, propertyList, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					CIMXMLElementsWriter.writeInstance(writer, i);
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.GETINSTANCE,
							target.getObjectName()));
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Pulls from an open enumeration with the server's getInstancesWithPath and keeps only each
	 * instance's path. The reply is reported under the PULLINSTANCESWITHPATH operation.
	 */
	public EnumerateResponse<CIMObjectPath> getInstancePaths(final CIMObjectPath target, final String context, final UnsignedInteger32 maxObjects)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.PULLINSTANCESWITHPATH, "PullInstancePaths", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.getInstancesWithPath(target, context, maxObjects, mAuth);
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					int count = 0;

					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						// A null element is skipped but has already been counted. For items [null,
						// a], IRETURNVALUE opens on the null, nothing is written for it, and a's
						// path follows.
						if (null != inst) {
							CIMXMLElementsWriter.writeInstancePath(writer, inst.getObjectPath());
						}
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.PULLINSTANCESWITHPATH,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.PULLINSTANCESWITHPATH, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * Pulls the next batch for context and writes whole instances, then the updated enumeration
	 * state.
	 */
	public EnumerateResponse<CIMInstance> getInstances(final CIMObjectPath target, final String context, final UnsignedInteger32 maxObjects)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.PULLINSTANCES, "PullInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.getInstances(target, context, maxObjects, mAuth);
					int count = 0;
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						CIMXMLElementsWriter.writeInstance(writer, inst);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.PULLINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.PULLINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Like getInstances, but each instance is written together with its path.
	 */
	public EnumerateResponse<CIMInstance> getInstancesWithPath(final CIMObjectPath target, final String context, final UnsignedInteger32 maxObjects)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.PULLINSTANCESWITHPATH, "PullInstancesWithPath", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.getInstancesWithPath(target, context, maxObjects, mAuth);
					int count = 0;
					CloseableIterator<CIMInstance> ci = enums.getResponses();

					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						CIMXMLElementsWriter.writeValueInstanceWithPath(writer, inst);
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.PULLINSTANCESWITHPATH,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.PULLINSTANCESWITHPATH, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});

		return null;
	}

	/**
	 * There are no client properties on the server side, so every key yields null.
	 */
	public String getProperty(final String key) {
		// This is only a client function
		return null;
	}

	/**
	 * Single qualifier type, written inside an IRETURNVALUE that is always opened.
	 */
	public CIMQualifierType<?> getQualifierType(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.GETQUALIFIERTYPE, "GetQualifier", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CIMQualifierType<?> q = mServer.getQualifierType(target, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					CIMXMLElementsWriter.writeQualifierType(writer, q);
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.GETQUALIFIERTYPE,
							target.getObjectName()));
				}
				return;
			}
		});

		return null;
	}

	/**
	 * The connection is supplied through the constructor, so target, subject and locales are not
	 * used.
	 */
	public void initialize(final CIMObjectPath target, final Subject subject, final Locale[] locales) throws WBEMException {
		// Connection exists already.
	}

	/**
	 * Extrinsic method call: the envelope uses METHODRESPONSE instead of IMETHODRESPONSE and is
	 * written here rather than through simpleIntrinsicResponse.
	 */
	public Object invokeMethod(final CIMObjectPath target, final String methodName, final CIMArgument<?>[] inArgs, final CIMArgument<?>[] outArgs)
			throws WBEMException {
		// outArgs is not filled; output arguments are written to the response
		try {
			// The writer is created before the headers are sent, the reverse of
			// simpleIntrinsicResponse; in both, no XML is written until the headers are out.
			XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(mStream);

			Headers rspHeader = mHTTPD.getResponseHeaders();
			rspHeader.addHeader("Content-Type", "text/xml;charset=UTF-8");
			rspHeader.addHeader("CIMOperation", "MethodResponse");

			// Status 200 is sent before the method runs, so a failure of the method travels inside
			// the XML body rather than as an HTTP error status.
			mHTTPD.sendResponseHeaders(200, 0);

			// Collects the output arguments the server produces; they are converted to an array
			// only after the call returns.
			List<CIMArgument<?>> resultListMethod = new ArrayList<CIMArgument<?>>();

			xsw.writeStartDocument();
			xsw.writeStartElement("CIM");
			xsw.writeAttribute("CIMVERSION", mCIMVersion);
			xsw.writeAttribute("DTDVERSION", mDTDVersion);
			xsw.writeStartElement("MESSAGE");
			xsw.writeAttribute("ID", mMessageID);
			xsw.writeAttribute("PROTOCOLVERSION", mProtocolVersion);
			xsw.writeStartElement("SIMPLERSP");
			xsw.writeStartElement("METHODRESPONSE");
			xsw.writeAttribute("NAME", methodName);

			try {
				// The class is fetched with localOnly false and qualifiers included, so the
				// CIMMethod definition passed to the writer covers inherited methods. If this
				// lookup throws, the method is never invoked.
				CIMClass theClass = mServer.getClass(target, false, true, mAuth);
				CIMMethod theMethod = theClass.getMethod(methodName);

				Object result = mServer.invokeMethod(target, methodName, inArgs, resultListMethod, mAuth);
				// The writer gets the method definition, the return value and the output arguments
				// together to build the method's return and output parameters.
				CIMXMLElementsWriter.writeInvokeMethod(xsw, theMethod, result, resultListMethod.toArray(new CIMArgument<?>[resultListMethod.size()]));
			} catch (final WBEMException e) {
				CIMXMLElementsWriter.writeException(xsw, e);
			}

			// Closes METHODRESPONSE, SIMPLERSP, MESSAGE and CIM in that order, matching the four
			// starts above.
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndElement();
			xsw.writeEndDocument();
			// Flushing is needed because the writer may buffer. Per the StAX contract, close does
			// not close the underlying stream, which stays with the connection.
			xsw.flush();
			xsw.close();

		} catch (final XMLStreamException e) {
			throw WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.INVOKEMETHOD, methodName);
		} catch (final IOException e) {
			throw WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.INVOKEMETHOD, methodName);
		}

		return null;
	}

	/**
	 * Success leaves IMETHODRESPONSE empty; a WBEMException from the server becomes its only
	 * content.
	 */
	public void modifyClass(final CIMClass clazz) throws WBEMException {
		simpleIntrinsicResponse(WBEMOperation.MODIFYCLASS, "ModifyClass", clazz.getObjectPath(), new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					mServer.modifyClass(clazz, mAuth);
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
				return;
			}
		});
	}

	/**
	 * The early return on success skips the error writer, so the response body stays empty.
	 */
	public void modifyInstance(final CIMInstance instance, final String[] propertyList) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.MODIFYINSTANCE, "ModifyInstance", instance.getObjectPath(), new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					mServer.modifyInstance(instance, propertyList, mAuth);
					return;
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}
			}
		});
		return;
	}

	/**
	 * Writes the referencing classes as objects with paths, under the response name References.
	 */
	public CloseableIterator<CIMClass> referenceClasses(final CIMObjectPath target, final String resultClass, final String role, final boolean includeQualifiers)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.REFERENCECLASSES, "References", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					CloseableIterator<CIMClass> i = mServer.referenceClasses(target, resultClass, role, includeQualifiers, mAuth);
					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMXMLElementsWriter.writeValueObjectWithPath(writer, i.next());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.REFERENCECLASSES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.REFERENCECLASSES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Instance variant of referenceClasses, with the same response name and element layout.
	 */
	public CloseableIterator<CIMInstance> referenceInstances(final CIMObjectPath target, final String resultClass, final String role, final String[] propertyList)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.REFERENCES, "References", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					// The property list goes to the server so it can limit what each written
					// instance carries.
					CloseableIterator<CIMInstance> i = mServer.referenceInstances(target, resultClass, role, propertyList, mAuth);
					int count = 0;
					while ((null != i) && i.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}

						CIMXMLElementsWriter.writeValueObjectWithPath(writer, i.next());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.REFERENCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.REFERENCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Runs the references query with a null property list and writes only paths, followed by the
	 * enumeration parameters.
	 */
	public EnumerateResponse<CIMObjectPath> referenceNames(final CIMObjectPath target, final String resultClass, final String role, final String filterQueryLanguage,
			final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENREFERENCES, "OpenReferenceInstancePaths", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.references(target, resultClass, role, null, filterQueryLanguage, filterQuery, timeout,
							continueOnError, maxObjects, mAuth);
					int count = 0;

					CloseableIterator<CIMInstance> ci = enums.getResponses();

					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}
						CIMInstance inst = ci.next();
						CIMXMLElementsWriter.writeInstancePath(writer, inst.getObjectPath());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}
					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENREFERENCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENREFERENCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Open variant with full instances and paths; the caller's filters, timeout and limits are
	 * passed straight to the server.
	 */
	public EnumerateResponse<CIMInstance> references(final CIMObjectPath target, final String resultClass, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects)
			throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENREFERENCES, "OpenReferenceInstances", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					EnumerateResponse<CIMInstance> enums = mServer.references(target, resultClass, role, propertyList, filterQueryLanguage, filterQuery, timeout,
							continueOnError, maxObjects, mAuth);

					int count = 0;
					CloseableIterator<CIMInstance> ci = enums.getResponses();
					while ((null != ci) && ci.hasNext()) {
						if (1 == ++count) {
							writer.writeStartElement("IRETURNVALUE");
						}

						CIMXMLElementsWriter.writeValueInstanceWithPath(writer, ci.next());
					}
					if (0 == count) {
						writer.writeStartElement("IRETURNVALUE");
					}

					writer.writeEndElement();
					writeParamEndOfSequence(writer, enums.isEnd());
					writeParamEnumerationContext(writer, enums.getContext());
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENREFERENCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENREFERENCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Any locales are accepted and dropped without error.
	 */
	public void setLocales(final Locale[] locales) {
		// Unsupported; locales are ignored.
	}

	/**
	 * Properties are not supported.
	 * 
	 * @throws UnsupportedOperationException
	 */
	public void setProperty(final String key, final String value) {
		// This is only a client function
		throw new UnsupportedOperationException();
	}

	/**
	 * Creating and modifying a qualifier type take the same path through setQualifierType.
	 */
	public void createQualifierType(final CIMQualifierType<?> qualifierType) throws WBEMException {
		setQualifierType(qualifierType);
	}

	/**
	 * Delegates to setQualifierType, as createQualifierType does.
	 */
	public void modifyQualifierType(final CIMQualifierType<?> qualifierType) throws WBEMException {
		setQualifierType(qualifierType);
	}

	/**
	 * Reports under the CREATEQUALIFIERTYPE operation and the name SetQualifier, and calls the
	 * server's modifyQualifierType for both creation and modification.
	 */
	public void setQualifierType(final CIMQualifierType<?> qualifierType) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.CREATEQUALIFIERTYPE, "SetQualifier", qualifierType.getObjectPath(), new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {

				try {
					mServer.modifyQualifierType(qualifierType, mAuth);
					return;
				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				}

			}
		});

		return;

	}

	/**
	 * Core writer for intrinsic replies. It sends headers and status 200, opens a StAX writer on
	 * the current stream, writes the envelope, runs the callback, and closes four elements and the
	 * document. A failure in any of these steps is rethrown as a WBEMException tied to path and
	 * the operation.
	 */
	private void simpleIntrinsicResponse(final WBEMOperation wbemOperation, final String methodName, final CIMObjectPath path, final ParamIF pif)
			throws WBEMException {

		try {
			Headers rspHeader = mHTTPD.getResponseHeaders();
			rspHeader.addHeader("Content-Type", "text/xml;charset=UTF-8");
			// Every reply is marked as a MethodResponse with UTF-8 XML content, including error
			// replies.
			rspHeader.addHeader("CIMOperation", "MethodResponse");

			// The status is committed before the server is called, so errors from the callback can
			// only be reported inside the XML.
			mHTTPD.sendResponseHeaders(200, 0);

			// Created from mStream at call time, which is what lets setStream redirect later
			// responses.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(mStream);

			writer.writeStartDocument();
			writer.writeStartElement("CIM");
			writer.writeAttribute("CIMVERSION", mCIMVersion);
			writer.writeAttribute("DTDVERSION", mDTDVersion);
			writer.writeStartElement("MESSAGE");
			writer.writeAttribute("ID", mMessageID);
			writer.writeAttribute("PROTOCOLVERSION", mProtocolVersion);
			writer.writeStartElement("SIMPLERSP");
			// The name attribute written next is the CIM-XML operation name, such as GetClass, not
			// the Java method name.
			writer.writeStartElement("IMETHODRESPONSE");
			writer.writeAttribute("NAME", methodName);

			// Runs the server call and writes its result or error. The callback catches its own
			// exceptions, so the four closes below still run after a server failure.
			pif.getReturnValue(writer);

			// Closes IMETHODRESPONSE, SIMPLERSP, MESSAGE and CIM, relying on the callback having
			// left the nesting balanced.
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
			// Flush before close, since StAX close releases the writer without flushing or closing
			// the connection's stream.
			writer.flush();
			writer.close();

		} catch (final XMLStreamException e) {
			throw WBEMOperationErrors.getOtherFailureException(path, e, wbemOperation, path.getObjectName());
		} catch (final IOException e) {
			throw WBEMOperationErrors.getOtherFailureException(path, e, wbemOperation, path.getObjectName());
		}

	}

	/**
	 * Writes a boolean parameter as a literal string value; e is true when the server reports the
	 * enumeration finished, producing the value "true".
	 */
	private void writeParamEndOfSequence(final XMLStreamWriter w, final boolean e) throws XMLStreamException {
		w.writeStartElement("PARAMVALUE");
		w.writeAttribute("NAME", "EndOfSequence");
		w.writeAttribute("PARAMTYPE", "boolean");

		if (e) {
			CIMXMLElementsWriter.writeValue(w, "true");
		} else {
			CIMXMLElementsWriter.writeValue(w, "false");
		}

		w.writeEndElement();
	}

	/**
	 * Writes the context string as given so the client can pass it back on the next Pull or Close
	 * call.
	 */
	private void writeParamEnumerationContext(final XMLStreamWriter w, final String context) throws XMLStreamException {
		w.writeStartElement("PARAMVALUE");
		w.writeAttribute("NAME", "EnumerationContext");
		w.writeAttribute("PARAMTYPE", "string");
		CIMXMLElementsWriter.writeValue(w, context);
		w.writeEndElement();
	}

	// Replaces the stream that responses are written to.
	protected void setStream(final OutputStream outputStream) {
		// Redirects only responses started after this call; a response in progress keeps the
		// writer it was built on.
		mStream = outputStream;
	}

	/**
	 * Sends a complete intrinsic reply that carries only the given exception, without calling the
	 * server, so a caller can report a failure for an operation it did not run.
	 */
	protected void writeException(final WBEMOperation wbemOperation, final String methodName, final CIMObjectPath path, final WBEMException e) throws WBEMException {

		simpleIntrinsicResponse(wbemOperation, methodName, path, new ParamIF() {

			public void getReturnValue(XMLStreamWriter writer) {
				CIMXMLElementsWriter.writeException(writer, e);
			}
		});

	}

	/**
	 * Class-level association names: unlike the public list methods, IRETURNVALUE is opened before
	 * iterating, so an empty result still gives an empty element. Each class path is wrapped in
	 * its own OBJECTPATH element.
	 */
	CloseableIterator<CIMObjectPath> associatorClassNames(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers, final boolean includeClassOrigin) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ASSOCIATORCLASSES, "AssociatorNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					// Requests full classes from the server even though only their paths are
					// written.
					CloseableIterator<CIMClass> i = mServer.associatorClasses(target, assocClass, resultClass, role, resultRole, includeQualifiers, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					while ((null != i) && i.hasNext()) {
						writer.writeStartElement("OBJECTPATH");
						CIMXMLElementsWriter.writeClassPath(writer, i.next().getObjectPath());
						writer.writeEndElement();
					}
					writer.writeEndElement();

				} catch (final WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ASSOCIATORCLASSES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ASSOCIATORCLASSES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Instance-level association names: the server is asked with a null property list, and each
	 * instance path is wrapped in an OBJECTPATH element.
	 */
	CloseableIterator<CIMObjectPath> associatorInstanceNames(final CIMObjectPath target, final String assocClass, final String resultClass, final String role,
			final String resultRole) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENASSOCIATORS, "AssociatorNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMInstance> i = mServer.associatorInstances(target, assocClass, resultClass, role, resultRole, null, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					while ((null != i) && i.hasNext()) {
						writer.writeStartElement("OBJECTPATH");
						CIMXMLElementsWriter.writeInstancePath(writer, i.next().getObjectPath());
						writer.writeEndElement();
					}
					writer.writeEndElement();
				} catch (WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENASSOCIATORS,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENASSOCIATORS, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}

	/**
	 * Writes each instance name directly inside IRETURNVALUE, without an OBJECTPATH wrapper, and
	 * reports under ENUMERATEINSTANCES.
	 */
	CloseableIterator<CIMObjectPath> enumerateInstanceNames(final CIMObjectPath target) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.ENUMERATEINSTANCES, "EnumerateInstanceNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					// The property list is null because only names are written.
					CloseableIterator<CIMInstance> i = mServer.enumerateInstances(target, true, null, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					while ((null != i) && i.hasNext()) {
						CIMXMLElementsWriter.writeInstanceName(writer, i.next().getObjectPath());
					}
					writer.writeEndElement();
				} catch (WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.ENUMERATEINSTANCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.ENUMERATEINSTANCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
			}
		});

		return null;
	}

	/**
	 * Reference class names: asks for classes with qualifiers included and writes each class path
	 * inside OBJECTPATH.
	 */
	CloseableIterator<CIMObjectPath> referenceClassNames(final CIMObjectPath target, final String resultClass, final String role) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.REFERENCECLASSES, "ReferenceNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {
					CloseableIterator<CIMClass> i = mServer.referenceClasses(target, resultClass, role, true, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					while ((null != i) && i.hasNext()) {
						writer.writeStartElement("OBJECTPATH");
						CIMXMLElementsWriter.writeClassPath(writer, i.next().getObjectPath());
						writer.writeEndElement();
					}
					writer.writeEndElement();
				} catch (WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.REFERENCECLASSES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.REFERENCECLASSES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}

				return;
			}
		});
		return null;
	}

	/**
	 * Reference instance names with a null property list; each path is wrapped in OBJECTPATH, and
	 * an empty result gives an empty IRETURNVALUE.
	 */
	CloseableIterator<CIMObjectPath> referenceInstanceNames(final CIMObjectPath target, final String resultClass, final String role) throws WBEMException {

		simpleIntrinsicResponse(WBEMOperation.OPENREFERENCES, "ReferenceNames", target, new ParamIF() {
			public void getReturnValue(XMLStreamWriter writer) {
				try {

					CloseableIterator<CIMInstance> i = mServer.referenceInstances(target, resultClass, role, null, mAuth);
					writer.writeStartElement("IRETURNVALUE");
					while ((null != i) && i.hasNext()) {
						writer.writeStartElement("OBJECTPATH");
						CIMXMLElementsWriter.writeInstancePath(writer, i.next().getObjectPath());
						writer.writeEndElement();
					}
					writer.writeEndElement();
				} catch (WBEMException e) {
					CIMXMLElementsWriter.writeException(writer, e);
				} catch (XMLStreamException e) {
					CIMXMLElementsWriter.writeException(writer, WBEMOperationErrors.getOtherFailureException(target, e, WBEMOperation.OPENREFERENCES,
							target.getObjectName()));
				} catch (Throwable e) {
					WBEMException ex = null;
					if (e.getCause() instanceof WBEMException) {
						ex = (WBEMException) e.getCause();
					} else {
						ex = WBEMOperationErrors.getOtherFailureException(target, null, WBEMOperation.OPENREFERENCES, target.getObjectName());
					}
					CIMXMLElementsWriter.writeException(writer, ex);
				}
				return;
			}
		});
		return null;
	}
}
