/*
 * Stand-in for org.wbemservices.wbem.repository.PSRlogImpl: the CIMOM's in-memory instance
 * repository, one per JVM. Instances are found by class name (ignoring case), keys and
 * namespace (ignoring case and a leading slash; a path without namespace matches any).
 * References match by model path only: class name and keys, not host or namespace.
 */
package org.wbemservices.wbem.repository;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.CIMRepository;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public class PSRlogImpl implements CIMRepository {
    private static final PSRlogImpl mRepository = new PSRlogImpl();

    private final List<CIMInstance> mInstances = new ArrayList<CIMInstance>();

    public static PSRlogImpl getRepository() {
        return mRepository;
    }

    /** Forgets every instance, as a fresh server start does. */
    public synchronized void clear() {
        mInstances.clear();
    }

    private static String ns(String namespace) {
        String n = namespace.toLowerCase();
        return n.startsWith("/") ? n.substring(1) : n;
    }

    private static boolean sameNamespace(CIMObjectPath a, CIMObjectPath b) {
        return null == a.getNamespace() || null == b.getNamespace() || ns(a.getNamespace()).equals(ns(b.getNamespace()));
    }

    /** The path of the instance, its keys taken from its key properties when the path has none. */
    private static CIMObjectPath pathOf(CIMInstance ci) {
        CIMObjectPath op = ci.getObjectPath();
        if (op.getKeys().length == 0 && ci.getKeys().length > 0) {
            op = new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), ci.getKeys());
        }
        return new CIMObjectPath(null, null, null, op.getNamespace(), op.getObjectName(), op.getKeys());
    }

    private int find(CIMObjectPath op) {
        for (int i = 0; i < mInstances.size(); i++) {
            CIMObjectPath stored = mInstances.get(i).getObjectPath();
            if (stored.equalsModelPath(op) && sameNamespace(stored, op)) {
                return i;
            }
        }
        return -1;
    }

    private int get(CIMObjectPath op) throws WBEMException {
        int i = null == op ? -1 : find(op);
        if (i < 0) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, String.valueOf(op));
        }
        return i;
    }

    @Override
    public synchronized CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
        CIMObjectPath op = pathOf(instance);
        if (find(op) >= 0) {
            throw new WBEMException(WBEMException.CIM_ERR_ALREADY_EXISTS, op.toString());
        }
        mInstances.add(instance.deriveInstance(op));
        return op;
    }

    @Override
    public synchronized CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
        return mInstances.get(get(path)).filterProperties(propertyList);
    }

    /** Replaces the listed properties (all given ones for a null list) of the stored instance. */
    @Override
    public synchronized void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
        int i = get(pathOf(instance));
        List<CIMProperty<?>> changed = new ArrayList<CIMProperty<?>>();
        for (CIMProperty<?> p : instance.getProperties()) {
            if (null == propertyList || List.of(propertyList).stream().anyMatch(p.getName()::equalsIgnoreCase)) {
                changed.add(p);
            }
        }
        mInstances.set(i, mInstances.get(i).deriveInstance(changed.toArray(new CIMProperty<?>[changed.size()])));
    }

    @Override
    public synchronized void deleteInstance(CIMObjectPath path) throws WBEMException {
        mInstances.remove(get(path));
    }

    @Override
    public synchronized CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) {
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (CIMInstance ci : mInstances) {
            if (ci.getClassName().equalsIgnoreCase(path.getObjectName()) && sameNamespace(ci.getObjectPath(), path)) {
                result.add(ci.filterProperties(propertyList));
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    /** The reference property of the association that holds objectName under role, or null. */
    private static CIMProperty<?> end(CIMInstance association, CIMObjectPath objectName, String role) {
        for (CIMProperty<?> p : association.getProperties()) {
            if (p.getValue() instanceof CIMObjectPath && (null == role || role.equalsIgnoreCase(p.getName()))
                    && ((CIMObjectPath) p.getValue()).equalsModelPath(objectName)) {
                return p;
            }
        }
        return null;
    }

    private List<CIMInstance> referencesOf(CIMObjectPath associationName, CIMObjectPath objectName, String role) {
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (CIMInstance ci : mInstances) {
            if (ci.getClassName().equalsIgnoreCase(associationName.getObjectName()) && null != end(ci, objectName, role)) {
                result.add(ci);
            }
        }
        return result;
    }

    @Override
    public synchronized CloseableIterator<CIMInstance> references(CIMObjectPath associationName,
            CIMObjectPath objectName, String role, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError) {
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (CIMInstance ci : referencesOf(associationName, objectName, role)) {
            result.add(ci.filterProperties(propertyList));
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }

    /** The stored instances at the other ends (under resultRole, if given) of the references. */
    @Override
    public synchronized CloseableIterator<CIMInstance> associators(CIMObjectPath associationName,
            CIMObjectPath objectName, String resultClass, String role, String resultRole, String[] propertyList,
            String filterQueryLanguage, String filterQuery, boolean continueOnError) {
        List<CIMInstance> result = new ArrayList<CIMInstance>();
        for (CIMInstance association : referencesOf(associationName, objectName, role)) {
            CIMProperty<?> from = end(association, objectName, role);
            for (CIMProperty<?> p : association.getProperties()) {
                if (p != from && p.getValue() instanceof CIMObjectPath
                        && (null == resultRole || resultRole.equalsIgnoreCase(p.getName()))) {
                    int i = find(new CIMObjectPath(null, null, null, null,
                            ((CIMObjectPath) p.getValue()).getObjectName(), ((CIMObjectPath) p.getValue()).getKeys()));
                    if (i >= 0) {
                        result.add(mInstances.get(i).filterProperties(propertyList));
                    }
                }
            }
        }
        return new CloseableAddableIterator<CIMInstance>(result);
    }
}
