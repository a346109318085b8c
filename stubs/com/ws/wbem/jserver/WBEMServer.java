// Stand-in of the CIM object manager (the host program that loads these adapters): plain and in memory, one store for
// all namespaces. It does each operation's work on what it is given; include-qualifiers, local-only, property lists,
// filter queries, timeouts and continue-on-error are ignored.
package com.ws.wbem.jserver;

import com.ws.wbem.server.adapters.ih.common.IndicationHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMElement;
import javax.cim.CIMInstance;
import javax.cim.CIMMethod;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.CIMQualifierType;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.ProviderHandle;

public class WBEMServer implements ProviderHandle {

	private static final Pattern mSelectAll = Pattern.compile("\\s*SELECT\\s+\\*\\s+FROM\\s+(\\w+)\\s*", Pattern.CASE_INSENSITIVE);

	// Keyed by the lower-case name.
	private final Map<String, CIMClass> mClasses = new LinkedHashMap<String, CIMClass>();

	private final Map<CIMObjectPath, CIMInstance> mInstances = new LinkedHashMap<CIMObjectPath, CIMInstance>();

	private final Map<String, CIMQualifierType<?>> mQualifierTypes = new LinkedHashMap<String, CIMQualifierType<?>>();

	// What remains of each open enumeration.
	private final Map<String, List<CIMInstance>> mContexts = new HashMap<String, List<CIMInstance>>();

	private final Map<String, MethodProvider> mMethodProviders = new HashMap<String, MethodProvider>();

	private IndicationHandler mIndicationHandler;

	public void registerMethodProvider(final String className, final MethodProvider provider) {
		mMethodProviders.put(className.toLowerCase(), provider);
	}

	public void setIndicationHandler(final IndicationHandler handler) {
		mIndicationHandler = handler;
	}

	public void createClass(final CIMClass clazz, final WBEMServerAuthentication auth) throws WBEMException {
		if (mClasses.containsKey(clazz.getName().toLowerCase())) {
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, clazz.getName());
		}
		putClass(clazz);
	}

	public void modifyClass(final CIMClass clazz, final WBEMServerAuthentication auth) throws WBEMException {
		getClass(clazz.getObjectPath(), false, true, auth);
		putClass(clazz);
	}

	public CIMClass getClass(final CIMObjectPath path, final boolean localOnly, final boolean includeQualifiers, final WBEMServerAuthentication auth)
			throws WBEMException {
		return found(mClasses.get(path.getObjectName().toLowerCase()), path);
	}

	public void deleteClass(final CIMObjectPath path, final WBEMServerAuthentication auth) throws WBEMException {
		// This stub removes only the class itself, leaving its subclasses and their instances
		// stored; a CIM server's DeleteClass also removes the class's subclasses and instances.
		found(mClasses.remove(path.getObjectName().toLowerCase()), path);
	}

	// The direct subclasses of the path's class, or the top-level classes when it names none; all descendants when deep.
	public CloseableIterator<CIMClass> enumerateClasses(final CIMObjectPath path, final boolean deep, final boolean localOnly, final boolean includeQualifiers,
			final WBEMServerAuthentication auth) throws WBEMException {
		final String name = path.getObjectName();
		if (!name.isEmpty()) {
			getClass(path, false, true, auth);
		}
		final List<CIMClass> result = new ArrayList<CIMClass>();
		for (final CIMClass c : mClasses.values()) {
			final String parent = null == c.getSuperClassName() ? "" : c.getSuperClassName();
			if (deep ? isA(c.getName(), name) && !c.getName().equalsIgnoreCase(name) : parent.equalsIgnoreCase(name)) {
				result.add(c);
			}
		}
		return iterator(result);
	}

	// Makes the path from the class's key properties and the instance's values of them.
	public CIMObjectPath createInstance(final CIMInstance instance, final WBEMServerAuthentication auth) throws WBEMException {
		final CIMClass c = mClasses.get(instance.getClassName().toLowerCase());
		if (null == c) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, instance.getClassName());
		}
		final List<CIMProperty<?>> keys = new ArrayList<CIMProperty<?>>();
		for (final CIMProperty<?> p : c.getProperties()) {
			if (p.isKey()) {
				keys.add(new CIMProperty<Object>(p.getName(), p.getDataType(), instance.getPropertyValue(p.getName()), null));
			}
		}
		final CIMObjectPath path = new CIMObjectPath(null, instance.getObjectPath().getNamespace(), c.getName(), keys.toArray(new CIMProperty<?>[keys.size()]));
		if (mInstances.containsKey(path)) {
			throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, path.toString());
		}
		mInstances.put(path, new CIMInstance(path, instance.getProperties()));
		// This stub sends a CIM_InstCreation for each created instance to every stored instance of
		// the handler's class, with no filter or subscription consulted, and modifyInstance and
		// deleteInstance send no indication; a CIM server delivers an indication only to the
		// destinations of subscriptions whose filter selects it.
		if (null != mIndicationHandler) {
			final CIMInstance indication = new CIMInstance(new CIMObjectPath("CIM_InstCreation", path.getNamespace()), new CIMProperty<?>[] {
					new CIMProperty<String>("SourceInstanceModelPath", CIMDataType.STRING_T, path.toString(), null) });
			for (final CIMInstance destination : instances(mIndicationHandler.getClassName(), true)) {
				mIndicationHandler.handleIndication(destination, indication);
			}
		}
		return path;
	}

	public CIMInstance getInstance(final CIMObjectPath path, final String[] propertyList, final WBEMServerAuthentication auth) throws WBEMException {
		return found(mInstances.get(path), path);
	}

	// Replaces the properties named, all when there is no list.
	public void modifyInstance(final CIMInstance instance, final String[] propertyList, final WBEMServerAuthentication auth) throws WBEMException {
		final CIMInstance stored = getInstance(instance.getObjectPath(), null, auth);
		final List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>(Arrays.asList(stored.getProperties()));
		for (final CIMProperty<?> p : instance.getProperties()) {
			if (null == propertyList || Arrays.asList(propertyList).stream().anyMatch(p.getName()::equalsIgnoreCase)) {
				properties.removeIf(old -> old.getName().equalsIgnoreCase(p.getName()));
				properties.add(p);
			}
		}
		mInstances.put(stored.getObjectPath(), new CIMInstance(stored.getObjectPath(), properties.toArray(new CIMProperty<?>[properties.size()])));
	}

	public void deleteInstance(final CIMObjectPath path, final WBEMServerAuthentication auth) throws WBEMException {
		found(mInstances.remove(path), path);
	}

	public CloseableIterator<CIMInstance> enumerateInstances(final CIMObjectPath path, final boolean deep, final String[] propertyList,
			final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(classInstances(path, deep));
	}

	public EnumerateResponse<CIMInstance> enumerateInstances(final CIMObjectPath path, final boolean deep, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError,
			final UnsignedInteger32 maxObjects, final WBEMServerAuthentication auth) throws WBEMException {
		return open(classInstances(path, deep), maxObjects);
	}

	public void modifyQualifierType(final CIMQualifierType<?> qualifierType, final WBEMServerAuthentication auth) throws WBEMException {
		mQualifierTypes.put(qualifierType.getName().toLowerCase(), qualifierType);
	}

	public CIMQualifierType<?> getQualifierType(final CIMObjectPath path, final WBEMServerAuthentication auth) throws WBEMException {
		return found(mQualifierTypes.get(path.getObjectName().toLowerCase()), path);
	}

	public void deleteQualifierType(final CIMObjectPath path, final WBEMServerAuthentication auth) throws WBEMException {
		found(mQualifierTypes.remove(path.getObjectName().toLowerCase()), path);
	}

	@SuppressWarnings("rawtypes")
	public CloseableIterator<CIMQualifierType> enumQualifierTypes(final CIMObjectPath path, final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(new ArrayList<CIMQualifierType>(mQualifierTypes.values()));
	}

	public CloseableIterator<CIMClass> associatorClasses(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final boolean includeQualifiers, final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(classes(related(false, path, assocClass, resultClass, role, resultRole, true)));
	}

	public CloseableIterator<CIMClass> referenceClasses(final CIMObjectPath path, final String resultClass, final String role, final boolean includeQualifiers,
			final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(classes(related(false, path, resultClass, null, role, null, false)));
	}

	public CloseableIterator<CIMInstance> associatorInstances(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String[] propertyList, final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(instances(related(true, path, assocClass, resultClass, role, resultRole, true)));
	}

	public CloseableIterator<CIMInstance> referenceInstances(final CIMObjectPath path, final String resultClass, final String role, final String[] propertyList,
			final WBEMServerAuthentication auth) throws WBEMException {
		return iterator(instances(related(true, path, resultClass, null, role, null, false)));
	}

	public EnumerateResponse<CIMInstance> associators(final CIMObjectPath path, final String assocClass, final String resultClass, final String role,
			final String resultRole, final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout,
			final boolean continueOnError, final UnsignedInteger32 maxObjects, final WBEMServerAuthentication auth) throws WBEMException {
		return open(instances(related(true, path, assocClass, resultClass, role, resultRole, true)), maxObjects);
	}

	public EnumerateResponse<CIMInstance> references(final CIMObjectPath path, final String resultClass, final String role, final String[] propertyList,
			final String filterQueryLanguage, final String filterQuery, final UnsignedInteger32 timeout, final boolean continueOnError,
			final UnsignedInteger32 maxObjects, final WBEMServerAuthentication auth) throws WBEMException {
		return open(instances(related(true, path, resultClass, null, role, null, false)), maxObjects);
	}

	public CloseableIterator<CIMInstance> execQuery(final CIMObjectPath path, final String query, final String queryLanguage, final WBEMServerAuthentication auth)
			throws WBEMException {
		return iterator(query(query, queryLanguage));
	}

	public EnumerateResponse<CIMInstance> execQueryInstances(final CIMObjectPath path, final String query, final String queryLanguage,
			final boolean returnQueryResultClass, final UnsignedInteger32 timeout, final boolean continueOnError, final UnsignedInteger32 maxObjects,
			final CIMClass queryResultClass, final WBEMServerAuthentication auth) throws WBEMException {
		return open(query(query, queryLanguage), maxObjects);
	}

	public EnumerateResponse<CIMInstance> getInstancesWithPath(final CIMObjectPath path, final String context, final UnsignedInteger32 maxObjects,
			final WBEMServerAuthentication auth) throws WBEMException {
		return pull(context, maxObjects);
	}

	public EnumerateResponse<CIMInstance> getInstances(final CIMObjectPath path, final String context, final UnsignedInteger32 maxObjects,
			final WBEMServerAuthentication auth) throws WBEMException {
		return pull(context, maxObjects);
	}

	public void closeEnumeration(final CIMObjectPath path, final String context, final WBEMServerAuthentication auth) throws WBEMException {
		if (null == mContexts.remove(context)) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);
		}
	}

	// Calls the method provider registered for the path's class; its out arguments go to outArgs.
	public Object invokeMethod(final CIMObjectPath path, final String methodName, final CIMArgument<?>[] inArgs, final List<CIMArgument<?>> outArgs,
			final WBEMServerAuthentication auth) throws WBEMException {
		final CIMMethod<?> method = getClass(path, false, true, auth).getMethod(methodName);
		if (null == method) {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);
		}
		final MethodProvider provider = mMethodProviders.get(path.getObjectName().toLowerCase());
		if (null == provider) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED, "No method provider for " + path.getObjectName());
		}
		final CIMArgument<?>[] out = new CIMArgument<?>[method.getParameters().length];
		final Object result = provider.invokeMethod(path, methodName, inArgs, out);
		for (final CIMArgument<?> a : out) {
			if (null != a) {
				outArgs.add(a);
			}
		}
		return result;
	}

	// Stores the class with the properties and methods it inherits; CIM_ERR_INVALID_SUPERCLASS when its superclass is missing.
	private void putClass(final CIMClass clazz) throws WBEMException {
		final List<CIMProperty<?>> properties = new ArrayList<CIMProperty<?>>(Arrays.asList(clazz.getProperties()));
		final List<CIMMethod<?>> methods = new ArrayList<CIMMethod<?>>(Arrays.asList(clazz.getMethods()));
		if (null != clazz.getSuperClassName()) {
			final CIMClass parent = mClasses.get(clazz.getSuperClassName().toLowerCase());
			if (null == parent) {
				throw new WBEMException(WBEMException.CIM_ERR_INVALID_SUPERCLASS, clazz.getSuperClassName());
			}
			inherit(properties, parent.getProperties());
			inherit(methods, parent.getMethods());
		}
		mClasses.put(clazz.getName().toLowerCase(), new CIMClass(clazz.getObjectPath(), clazz.getSuperClassName(), clazz.getQualifiers(),
				properties.toArray(new CIMProperty<?>[properties.size()]), methods.toArray(new CIMMethod<?>[methods.size()])));
	}

	private static <T extends CIMElement> void inherit(final List<T> own, final T[] inherited) {
		for (final T e : inherited) {
			if (own.stream().noneMatch(o -> o.getName().equalsIgnoreCase(e.getName()))) {
				own.add(e);
			}
		}
	}

	private static <T> T found(final T object, final CIMObjectPath path) throws WBEMException {
		if (null == object) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, path.toString());
		}
		return object;
	}

	// Whether the class is the one named or derives from it; every class is of no name.
	private boolean isA(final String className, final String name) {
		for (String c = className; null != c; c = mClasses.containsKey(c.toLowerCase()) ? mClasses.get(c.toLowerCase()).getSuperClassName() : null) {
			if (c.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return null == name || name.isEmpty();
	}

	private List<CIMInstance> instances(final String className, final boolean deep) {
		final List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (final CIMInstance i : mInstances.values()) {
			if (deep ? isA(i.getClassName(), className) : i.getClassName().equalsIgnoreCase(className)) {
				result.add(i);
			}
		}
		return result;
	}

	private List<CIMInstance> classInstances(final CIMObjectPath path, final boolean deep) throws WBEMException {
		if (!mClasses.containsKey(path.getObjectName().toLowerCase())) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_CLASS, path.getObjectName());
		}
		// With deep false this stub returns only instances of the named class itself; a CIM
		// server's EnumerateInstances returns subclass instances either way, and deep decides only
		// whether their subclass-defined properties are included.
		return instances(path.getObjectName(), deep);
	}

	/**
	 * The association objects (instances, or else classes) that refer to the target through role, or, for associators,
	 * the objects that these refer to through their other references. An association object is one with reference
	 * properties; a class refers to the classes its reference properties name.
	 */
	private List<CIMObjectPath> related(final boolean ofInstances, final CIMObjectPath target, final String assocClass, final String resultClass,
			final String role, final String resultRole, final boolean associators) {
		final Map<CIMObjectPath, CIMProperty<?>[]> objects = new LinkedHashMap<CIMObjectPath, CIMProperty<?>[]>();
		if (ofInstances) {
			mInstances.values().forEach(i -> objects.put(i.getObjectPath(), i.getProperties()));
		} else {
			mClasses.values().forEach(c -> objects.put(c.getObjectPath(), c.getProperties()));
		}
		final List<CIMObjectPath> result = new ArrayList<CIMObjectPath>();
		for (final Map.Entry<CIMObjectPath, CIMProperty<?>[]> o : objects.entrySet()) {
			CIMProperty<?> via = null;
			for (final CIMProperty<?> p : o.getValue()) {
				if (null == via && target.equals(end(p, ofInstances)) && (null == role || role.equalsIgnoreCase(p.getName()))) {
					via = p;
				}
			}
			if (null == via || !isA(o.getKey().getObjectName(), assocClass)) {
				continue;
			} else if (!associators) {
				result.add(o.getKey());
				continue;
			}
			for (final CIMProperty<?> p : o.getValue()) {
				final CIMObjectPath other = end(p, ofInstances);
				if (p != via && null != other && (null == resultRole || resultRole.equalsIgnoreCase(p.getName())) && isA(other.getObjectName(), resultClass)
						&& !result.contains(other)) {
					result.add(other);
				}
			}
		}
		return result;
	}

	// What a reference property refers to: its value for an instance, the class it names for a class.
	private static CIMObjectPath end(final CIMProperty<?> p, final boolean ofInstances) {
		if (ofInstances) {
			return p.getValue() instanceof CIMObjectPath ? (CIMObjectPath) p.getValue() : null;
		}
		return null == p.getDataType().getRefClassName() ? null : new CIMObjectPath(p.getDataType().getRefClassName(), null);
	}

	private List<CIMInstance> instances(final Collection<CIMObjectPath> paths) {
		final List<CIMInstance> result = new ArrayList<CIMInstance>();
		for (final CIMObjectPath p : paths) {
			if (mInstances.containsKey(p)) {
				result.add(mInstances.get(p));
			}
		}
		return result;
	}

	private List<CIMClass> classes(final Collection<CIMObjectPath> paths) {
		final List<CIMClass> result = new ArrayList<CIMClass>();
		for (final CIMObjectPath p : paths) {
			if (mClasses.containsKey(p.getObjectName().toLowerCase())) {
				result.add(mClasses.get(p.getObjectName().toLowerCase()));
			}
		}
		return result;
	}

	// SELECT * FROM <class> in WQL or DMTF:CQL: the class's instances.
	private List<CIMInstance> query(final String query, final String queryLanguage) throws WBEMException {
		if (!"WQL".equalsIgnoreCase(queryLanguage) && !"DMTF:CQL".equalsIgnoreCase(queryLanguage)) {
			throw new WBEMException(WBEMException.CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED, queryLanguage);
		}
		final Matcher m = mSelectAll.matcher(String.valueOf(query));
		// Any query other than a bare SELECT * FROM, such as one with a WHERE clause, fails here
		// with CIM_ERR_INVALID_QUERY, where a CIM server evaluating WQL or CQL would filter the
		// class's instances by it.
		if (!m.matches()) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_QUERY, query);
		}
		return instances(m.group(1), true);
	}

	// Keeps the results under a new enumeration context and pulls the first of them.
	private EnumerateResponse<CIMInstance> open(final List<CIMInstance> results, final UnsignedInteger32 maxObjects) throws WBEMException {
		final String context = UUID.randomUUID().toString();
		mContexts.put(context, results);
		return pull(context, maxObjects);
	}

	// At most maxObjects (none when not given) of what remains; the context ends with the last.
	private EnumerateResponse<CIMInstance> pull(final String context, final UnsignedInteger32 maxObjects) throws WBEMException {
		final List<CIMInstance> remaining = mContexts.get(context);
		if (null == remaining) {
			throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);
		}
		final List<CIMInstance> next = remaining.subList(0, (int) Math.min(remaining.size(), null == maxObjects ? 0 : maxObjects.longValue()));
		final List<CIMInstance> result = new ArrayList<CIMInstance>(next);
		next.clear();
		if (remaining.isEmpty()) {
			mContexts.remove(context);
		}
		return new EnumerateResponse<CIMInstance>(context, iterator(result), remaining.isEmpty());
	}

	private static <T> CloseableIterator<T> iterator(final List<T> list) {
		final java.util.Iterator<T> i = list.iterator();
		return new CloseableIterator<T>() {
			public boolean hasNext() {
				return i.hasNext();
			}

			public T next() {
				return i.next();
			}
		};
	}
}
