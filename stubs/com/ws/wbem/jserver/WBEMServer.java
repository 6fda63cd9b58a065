/*
 * Stand-in for the CIMOM (the WBEM server that loads these providers as plug-ins). It reads the
 * class hierarchy (classes.properties), the provider registration (providers.properties) and the
 * instances loaded at start (instances.txt) from the class path, creates and initializes every
 * registered provider and the EventService, starts the indication handler adapters, and hands
 * each provider a ProviderHandle that routes every operation on a class to the provider
 * registered for exactly that class (ignoring case), else to the in-memory repository.
 * Its main is the program's start: it starts the server and runs until stopped.
 */
package com.ws.wbem.jserver;

import com.ws.wbem.CloseableAddableIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.cim.CIMArgument;
import javax.cim.CIMClass;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullAssociatorProvider;
import javax.wbem.provider.PullInstanceProvider;

import org.wbemservices.wbem.repository.PSRlogImpl;

public class WBEMServer {
    private static final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

    private final PSRlogImpl mRepository = PSRlogImpl.getRepository();
    private final ProviderHandle mHandle = new Handle();
    private final CountDownLatch mStopped = new CountDownLatch(1);

    /** Class names by lower-case name, and each class's superclass and direct subclasses. */
    private final Map<String, String> mClassNames = new LinkedHashMap<String, String>();
    private final Map<String, String> mSuperClasses = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> mSubClasses = new ConcurrentHashMap<String, List<String>>();

    /** CIM class (lower case) -> provider object; registration as read (CIM class -> provider class). */
    private final Map<String, Object> mProviders = new ConcurrentHashMap<String, Object>();
    private final Map<String, String> mRegistration = new LinkedHashMap<String, String>();
    private final List<Object> mProviderObjects = new ArrayList<Object>();

    /** What remains of each open pull enumeration, by its context. */
    private final Map<String, LinkedList<CIMInstance>> mContexts = new ConcurrentHashMap<String, LinkedList<CIMInstance>>();

    private volatile boolean mStarted = false;
    private volatile JServerEventService mEventService;

    public WBEMServer() {
    }

    public static void main(String[] args) throws Exception {
        WBEMServer server = new WBEMServer();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "WBEMServerShutdown"));
        server.start();
        for (Map.Entry<String, String> e : server.mRegistration.entrySet()) {
            System.out.println(e.getKey() + " -> " + e.getValue());
        }
        System.out.println("WBEMServer ready: " + server.mProviderObjects.size() + " providers");
        server.mStopped.await();
    }

    public synchronized void start() throws Exception {
        if (mStarted) {
            return;
        }
        mRepository.clear();
        String backupDir = JServerProperties.getIndicationBackupDir();
        if (null != backupDir && !backupDir.isEmpty()) {
            new File(backupDir).mkdirs();
        }
        loadClasses();
        loadInstances();
        mProviders.clear();
        mRegistration.clear();
        mProviderObjects.clear();
        Map<String, Object> byProviderClass = new LinkedHashMap<String, Object>();
        for (String line : lines("providers.properties")) {
            String cimClass = line.substring(0, line.indexOf('=')).trim();
            String providerClass = line.substring(line.indexOf('=') + 1).trim();
            Object provider = byProviderClass.get(providerClass);
            if (null == provider) {
                provider = Class.forName(providerClass).getDeclaredConstructor().newInstance();
                byProviderClass.put(providerClass, provider);
            }
            mProviders.put(cimClass.toLowerCase(), provider);
            mRegistration.put(cimClass, providerClass);
        }
        mProviderObjects.addAll(byProviderClass.values());
        // Made before the providers are initialized, so that EventService.getEventService() is
        // already set while they are; it starts routing once initialized below.
        com.ws.wbem.server.services.indication.EventService eventService =
                new com.ws.wbem.server.services.indication.EventService();
        mEventService = eventService;
        for (Object provider : mProviderObjects) {
            ((PullInstanceProvider) provider).initialize(mHandle);
        }
        eventService.initialize(this, mHandle, mLogger);
        mStarted = true;
        for (Map.Entry<String, Object> e : mProviders.entrySet()) {
            if (e.getValue() instanceof com.ws.wbem.server.adapters.ih.common.IndicationHandler) {
                CloseableIterator<CIMInstance> it = mHandle.enumerateInstances(
                        new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), className(e.getKey()), null), null);
                while (it.hasNext()) {
                    mHandle.invokeMethod(it.next().getObjectPath(), "StartService", new CIMArgument<?>[0], new CIMArgument<?>[0]);
                }
            }
        }
    }

    public synchronized void stop() {
        if (mStarted) {
            mStarted = false;
            try {
                mEventService.close();
            } catch (RuntimeException e) {
                mLogger.log(Level.WARNING, "Closing the event service failed", e);
            }
            for (Object provider : mProviderObjects) {
                try {
                    if (provider instanceof com.ws.wbem.server.adapters.ih.common.IndicationHandler) {
                        ((com.ws.wbem.server.adapters.ih.common.IndicationHandler) provider).stop();
                    }
                    ((PullInstanceProvider) provider).close();
                } catch (Exception e) {
                    mLogger.log(Level.FINE, "Closing a provider failed", e);
                }
            }
        }
        mStopped.countDown();
    }

    public ProviderHandle getProviderHandle() {
        return mHandle;
    }

    public JServerEventService getEventService() {
        return mEventService;
    }

    /** The provider registered for the path's class if it is an indication provider, else null. */
    public IndicationProvider getIndicationProvider(CIMObjectPath op) {
        Object provider = null == op ? null : provider(op.getObjectName());
        return provider instanceof IndicationProvider ? (IndicationProvider) provider : null;
    }

    // ---------------------------------------------------------------- resources

    /** The non-blank lines of a class-path resource that are not # comments, trimmed. */
    private static List<String> lines(String resource) throws IOException {
        InputStream in = WBEMServer.class.getClassLoader().getResourceAsStream(resource);
        if (null == in) {
            throw new IOException("Resource not found: " + resource);
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        }
    }

    /** classes.properties: Class=SuperClass, an empty value for a root class. */
    private void loadClasses() throws IOException {
        mClassNames.clear();
        mSuperClasses.clear();
        mSubClasses.clear();
        for (String line : lines("classes.properties")) {
            String name = line.substring(0, line.indexOf('=')).trim();
            String superClass = line.substring(line.indexOf('=') + 1).trim();
            mClassNames.put(name.toLowerCase(), name);
            if (!superClass.isEmpty()) {
                mSuperClasses.put(name.toLowerCase(), superClass.toLowerCase());
                mSubClasses.computeIfAbsent(superClass.toLowerCase(), k -> new ArrayList<String>()).add(name);
            }
        }
    }

    /**
     * instances.txt: a block per instance, [ClassName] then one property a line,
     * [*]Name:type=value (* marks a key). Types: string, boolean, uint16, uint32, string[] and
     * uint16[] (comma-separated). Every instance is stored in the interop namespace.
     */
    private void loadInstances() throws IOException, WBEMException {
        String className = null;
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        List<String> lines = new ArrayList<String>(lines("instances.txt"));
        lines.add("[]");
        for (String line : lines) {
            if (line.startsWith("[")) {
                if (null != className) {
                    CIMInstance ci = new CIMInstance(interopPath(className, null), props.toArray(new CIMProperty<?>[0]));
                    mRepository.createInstance(ci.deriveInstance(interopPath(className, ci.getKeys())));
                }
                className = line.substring(1, line.indexOf(']')).trim();
                props = new ArrayList<CIMProperty<?>>();
            } else {
                boolean key = line.startsWith("*");
                int colon = line.indexOf(':');
                int eq = line.indexOf('=');
                String name = line.substring(key ? 1 : 0, colon).trim();
                String type = line.substring(colon + 1, eq).trim();
                props.add(property(name, type, line.substring(eq + 1).trim(), key));
            }
        }
    }

    private static CIMObjectPath interopPath(String className, CIMProperty<?>[] keys) {
        return new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), className, keys);
    }

    private static CIMProperty<?> property(String name, String type, String text, boolean key) {
        String[] items = text.isEmpty() ? new String[0] : text.split("\\s*,\\s*");
        switch (type) {
            case "boolean":
                return new CIMProperty<Boolean>(name, CIMDataType.BOOLEAN_T, Boolean.valueOf(text), key);
            case "uint16":
                return new CIMProperty<UnsignedInteger16>(name, CIMDataType.UINT16_T, new UnsignedInteger16(Integer.parseInt(text)), key);
            case "uint32":
                return new CIMProperty<UnsignedInteger32>(name, CIMDataType.UINT32_T, new UnsignedInteger32(Long.parseLong(text)), key);
            case "string[]":
                return new CIMProperty<String[]>(name, CIMDataType.STRING_ARRAY_T, items, key);
            case "uint16[]":
                UnsignedInteger16[] values = new UnsignedInteger16[items.length];
                for (int i = 0; i < items.length; i++) {
                    values[i] = new UnsignedInteger16(Integer.parseInt(items[i]));
                }
                return new CIMProperty<UnsignedInteger16[]>(name, CIMDataType.UINT16_ARRAY_T, values, key);
            case "string":
                return new CIMProperty<String>(name, CIMDataType.STRING_T, text, key);
            default:
                throw new IllegalArgumentException("Unknown type " + type + " of property " + name);
        }
    }

    // ---------------------------------------------------------------- class hierarchy

    /** The class's name as the hierarchy spells it, or as given for an unknown class. */
    private String className(String name) {
        String known = mClassNames.get(name.toLowerCase());
        return null == known ? name : known;
    }

    /** The subclasses of the class: all descendants when deep, else the direct ones. */
    private List<String> subClasses(String name, boolean deep) {
        List<String> result = new ArrayList<String>();
        for (String sub : mSubClasses.getOrDefault(name.toLowerCase(), Collections.<String>emptyList())) {
            result.add(sub);
            if (deep) {
                result.addAll(subClasses(sub, true));
            }
        }
        return result;
    }

    /** The class and all its descendants; every known class for a null name. */
    private List<String> classAndSubClasses(String name) {
        if (null == name) {
            return new ArrayList<String>(mClassNames.values());
        }
        List<String> result = new ArrayList<String>();
        result.add(className(name));
        result.addAll(subClasses(name, true));
        return result;
    }

    private boolean isA(String name, String superName) {
        for (String c = name.toLowerCase(); null != c; c = mSuperClasses.get(c)) {
            if (c.equalsIgnoreCase(superName)) {
                return true;
            }
        }
        return false;
    }

    private Object provider(String className) {
        return null == className ? null : mProviders.get(className.toLowerCase());
    }

    private PullInstanceProvider instanceProvider(String className) {
        Object provider = provider(className);
        return provider instanceof PullInstanceProvider ? (PullInstanceProvider) provider : null;
    }

    private static String emptyToNull(String s) {
        return null == s || s.isEmpty() ? null : s;
    }

    private static <T> List<T> drain(CloseableIterator<T> it, List<T> into) {
        while (it.hasNext()) {
            into.add(it.next());
        }
        return into;
    }

    // ---------------------------------------------------------------- the handle

    /** The CIMOM's handle: each operation goes to the class's provider, else to the repository. */
    private class Handle implements ProviderHandle {

        @Override
        public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
            PullInstanceProvider p = instanceProvider(instance.getClassName());
            return null == p ? mRepository.createInstance(instance) : p.createInstance(instance);
        }

        @Override
        public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
            PullInstanceProvider p = instanceProvider(path.getObjectName());
            return null == p ? mRepository.getInstance(path, propertyList) : p.getInstance(path, propertyList);
        }

        @Override
        public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
            PullInstanceProvider p = instanceProvider(instance.getClassName());
            if (null == p) {
                mRepository.modifyInstance(instance, propertyList);
            } else {
                p.modifyInstance(instance, propertyList);
            }
        }

        @Override
        public void deleteInstance(CIMObjectPath path) throws WBEMException {
            PullInstanceProvider p = instanceProvider(path.getObjectName());
            if (null == p) {
                mRepository.deleteInstance(path);
            } else {
                p.deleteInstance(path);
            }
        }

        private List<CIMInstance> enumerate(CIMObjectPath path, String[] propertyList) throws WBEMException {
            List<CIMInstance> result = new ArrayList<CIMInstance>();
            for (String c : classAndSubClasses(path.getObjectName())) {
                CIMObjectPath op = new CIMObjectPath(null, null, null, path.getNamespace(), c, null);
                PullInstanceProvider p = instanceProvider(c);
                drain(null == p ? mRepository.enumerateInstances(op, propertyList, null, null, false)
                        : p.enumerateInstances(op, propertyList, null, null, false), result);
            }
            return result;
        }

        @Override
        public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList)
                throws WBEMException {
            return new CloseableAddableIterator<CIMInstance>(enumerate(path, propertyList));
        }

        @Override
        public EnumerateResponse<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
                String filterQueryLanguage, String filterQuery, UnsignedInteger32 timeout, boolean continueOnError,
                UnsignedInteger32 maxObjects) throws WBEMException {
            if (null != filterQueryLanguage || null != filterQuery) {
                throw new WBEMException(WBEMException.CIM_ERR_FILTERED_ENUMERATION_NOT_SUPPORTED, filterQuery);
            }
            String context = UUID.randomUUID().toString();
            mContexts.put(context, new LinkedList<CIMInstance>(enumerate(path, propertyList)));
            return getInstances(path, context, maxObjects);
        }

        /** The next batch; the last one has a null context, the enumeration then being closed. */
        @Override
        public EnumerateResponse<CIMInstance> getInstances(CIMObjectPath path, String context,
                UnsignedInteger32 maxObjects) throws WBEMException {
            LinkedList<CIMInstance> rest = null == context ? null : mContexts.get(context);
            if (null == rest) {
                throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);
            }
            List<CIMInstance> batch = new ArrayList<CIMInstance>();
            synchronized (rest) {
                long max = null == maxObjects ? Long.MAX_VALUE : maxObjects.longValue();
                while (!rest.isEmpty() && batch.size() < max) {
                    batch.add(rest.removeFirst());
                }
                if (rest.isEmpty()) {
                    mContexts.remove(context);
                    context = null;
                }
            }
            return new EnumerateResponse<CIMInstance>(context, new CloseableAddableIterator<CIMInstance>(batch), null == context);
        }

        /** Drops the enumeration; a null context (one already ended) has nothing to close. */
        @Override
        public void closeEnumeration(CIMObjectPath path, String context) throws WBEMException {
            if (null != context && null == mContexts.remove(context)) {
                throw new WBEMException(WBEMException.CIM_ERR_INVALID_ENUMERATION_CONTEXT, context);
            }
        }

        @Override
        public CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
                boolean includeClassOrigin) throws WBEMException {
            List<String> names = subClasses(path.getObjectName(), deep);
            List<CIMClass> result = new ArrayList<CIMClass>();
            for (String c : names) {
                result.add(new CIMClass(new CIMObjectPath(null, null, null, path.getNamespace(), c, null)));
            }
            return new CloseableAddableIterator<CIMClass>(result);
        }

        @Override
        public CloseableIterator<CIMInstance> referenceInstances(CIMObjectPath path, String resultClass, String role,
                String[] propertyList) throws WBEMException {
            List<CIMInstance> result = new ArrayList<CIMInstance>();
            for (String c : classAndSubClasses(emptyToNull(resultClass))) {
                CIMObjectPath assoc = new CIMObjectPath(null, null, null, path.getNamespace(), c, null);
                Object p = provider(c);
                if (p instanceof PullAssociatorProvider) {
                    drain(((PullAssociatorProvider) p).references(assoc, path, emptyToNull(role), propertyList,
                            null, null, false), result);
                } else if (null == p) {
                    drain(mRepository.references(assoc, path, emptyToNull(role), propertyList, null, null, false), result);
                }
            }
            return new CloseableAddableIterator<CIMInstance>(result);
        }

        @Override
        public CloseableIterator<CIMInstance> associatorInstances(CIMObjectPath path, String assocClass,
                String resultClass, String role, String resultRole, String[] propertyList) throws WBEMException {
            String result = emptyToNull(resultClass);
            List<CIMInstance> found = new ArrayList<CIMInstance>();
            for (String c : classAndSubClasses(emptyToNull(assocClass))) {
                CIMObjectPath assoc = new CIMObjectPath(null, null, null, path.getNamespace(), c, null);
                Object p = provider(c);
                if (p instanceof PullAssociatorProvider) {
                    drain(((PullAssociatorProvider) p).associators(assoc, path, result, emptyToNull(role),
                            emptyToNull(resultRole), propertyList, null, null, false), found);
                } else if (null == p) {
                    drain(mRepository.associators(assoc, path, result, emptyToNull(role), emptyToNull(resultRole),
                            propertyList, null, null, false), found);
                }
            }
            if (null != result) {
                found.removeIf(ci -> !isA(ci.getClassName(), result));
            }
            return new CloseableAddableIterator<CIMInstance>(found);
        }

        @Override
        public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out)
                throws WBEMException {
            Object p = provider(path.getObjectName());
            if (!(p instanceof MethodProvider)) {
                throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED,
                        methodName + ": no method provider for " + path.getObjectName());
            }
            return ((MethodProvider) p).invokeMethod(path, methodName, in, out);
        }

        @Override
        public void deliverEvent(CIMInstance indication, CIMInstance[] subscriptions) throws WBEMException {
            JServerEventService eventService = mEventService;
            if (null == eventService) {
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, "The event service is not started");
            }
            eventService.deliverEvent(indication, subscriptions);
        }
    }
}
