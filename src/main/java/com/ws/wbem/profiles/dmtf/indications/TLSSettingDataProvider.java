/*
 * Serves TLS setting data instances, read-only, by taking each instance from the internal provider
 * and filling in cipher suite arrays reported by the Java runtime through fixSettingDataInstance.
 * The association provider in this package reuses that same static step. The only extrinsic method
 * handled is SetEnabledCipherSuites. It checks the CipherSuites argument, writes it back as
 * EnabledCipherSuites through the internal provider, and then finds the CIM_ObjectManagerAdapter
 * whose Name key equals the name given to the constructor. That adapter is stopped and started on
 * a background daemon thread after a one-second delay, so the method's reply is not held up by the
 * restart.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.GenericReadOnlyProvider;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.EnumerateResponse;

public abstract class TLSSettingDataProvider
        extends GenericReadOnlyProvider {

    /**
     * Method and argument names are matched with equals, so they are case-sensitive, unlike the
     * property-name matching in fixSettingDataInstance.
     */
    private static final String MN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
    private static final String MN_STARTSERVICE = "StartService";
    private static final String MN_STOPSERVICE = "StopService";
    private static final String AN_CIPHERSUITES = "CipherSuites";

    /**
     * These are the return codes of SetEnabledCipherSuites, and 0 means success; the argument loop
     * can set a code more than once, and the last failing argument decides it.
     */
    private static final long ERR_UNSPECIFIED_ERROR = 1L;
    private static final long ERR_INVALID_PARAMETER = 2L;
    private static final long ERR_NO_CIPHERS = 3L;
    private static final long ERR_EMPTY_CIPHERS = 4L;
    private static final long ERR_INVALID_CIPHERS = 5L;
    private static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
    private static final String CPN_SUPPORTEDCIPHERSUITES = "SupportedCipherSuites";
    private static final String CPN_DEFAULTCIPHERSUITES = "DefaultCipherSuites";
    private static final String CPN_NAME = "Name";
    private static final String CN_OBJECTMANAGERADAPTER = "CIM_ObjectManagerAdapter";

    /**
     * This is the Name key value of the adapter to restart; it must not be null, because
     * getObjectManagerAdapter calls equals on it.
     */
    private final String mObjectManagerAdapterName;

    /**
     * A null propertyNames means every property, while an empty array means none, and then the
     * instance is returned untouched; a null instance is also returned as is.
     */
    public static CIMInstance fixSettingDataInstance(WSBaseProvider provider,
            CIMInstance instance, String propertyNames[]) {

        CIMInstance adjustedInstance = instance;
        if (null != adjustedInstance &&
                (null == propertyNames || (propertyNames.length > 0))) {
            // Requested names are lowercased so that a request for "supportedciphersuites" still
            // matches SupportedCipherSuites.
            Set<String> properties = new HashSet<String>();
            if (null != propertyNames) {
                for (String propertyName : propertyNames) {
                    properties.add(propertyName.toLowerCase());
                }
            }

            String supportedCipherSuites[] = null;
            String defaultCipherSuites[] = null;
            // If either cipher lookup fails, the instance comes back without any cipher properties
            // rather than the call failing.
            try {

                supportedCipherSuites = CipherUtilities.getSupportedJavaCiphers();
                defaultCipherSuites = CipherUtilities.getDefaultJavaCiphers();
            }
            catch (WBEMException e) {
                // The wrapped cause is logged when there is one, otherwise the exception itself.
                Throwable cause = e.getCause();
                mLogger.log(Level.SEVERE, "Could not get supported or default cipher suites",
                        (null == cause ? e : cause));
                return adjustedInstance;
            }

            // Collect the cipher suite properties that were requested.
            ArrayList<CIMProperty> adjustedProperties = new ArrayList<CIMProperty>();

            if (null == propertyNames ||
                    properties.contains(CPN_SUPPORTEDCIPHERSUITES.toLowerCase())) {

                adjustedProperties.add(new CIMProperty(CPN_SUPPORTEDCIPHERSUITES,
                        CIMDataType.STRING_ARRAY_T, supportedCipherSuites, false));
            }

            if (null == propertyNames ||
                    properties.contains(CPN_DEFAULTCIPHERSUITES.toLowerCase())) {

                adjustedProperties.add(new CIMProperty(CPN_DEFAULTCIPHERSUITES,
                        CIMDataType.STRING_ARRAY_T, defaultCipherSuites, false));
            }
            // A stored EnabledCipherSuites value is kept; only when the instance has none are the
            // default suites reported as enabled, for example a fresh instance with no stored
            // value shows the runtime defaults.
            if ((null == propertyNames ||
                    properties.contains(CPN_ENABLEDCIPHERSUITES.toLowerCase())) &&
                    null == adjustedInstance.getPropertyValue(CPN_ENABLEDCIPHERSUITES)) {

                adjustedProperties.add(new CIMProperty(CPN_ENABLEDCIPHERSUITES,
                        CIMDataType.STRING_ARRAY_T, defaultCipherSuites, false));
            }

            // deriveInstance is called even when no cipher property was requested, for example
            // with propertyNames {"Name"} it gets an empty property array.
            adjustedInstance = provider.deriveInstance(instance,
                    adjustedProperties.toArray(
                        new CIMProperty[adjustedProperties.size()]));
        }
        return adjustedInstance;
    }

    /**
     * Subclasses pass a fixed adapter name here, and invokeMethod later uses it to pick the
     * adapter to restart.
     */
    public TLSSettingDataProvider(String aObjectManagerAdapterName) {
        mObjectManagerAdapterName = aObjectManagerAdapterName;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.wbem.provider.JavaProvider#enumerateInstances(CIMObjectPath,
     * String[], String, String, boolean).
     */
    public CloseableIterator<CIMInstance> enumerateInstances(final CIMObjectPath path,
            String[] propertyNames, final String query, final String queryLanguage,
            boolean requiresExactClass)
            throws WBEMException {
        // All instances are gathered and adjusted before the iterator is returned, and done()
        // marks the end of the collected results.
        CloseableAddableIterator<CIMInstance> it = new CloseableAddableIterator<CIMInstance>();

        // The same propertyNames go to the internal provider and to fixSettingDataInstance, so the
        // cipher properties follow the same filter.
        CloseableIterator<CIMInstance> iterator = mInternalProvider.enumerateInstances(path,
                propertyNames, query, queryLanguage, requiresExactClass);
        while (iterator.hasNext()) {
            CIMInstance anInstance = iterator.next();
            CIMInstance adjustedInstance = fixSettingDataInstance(
                    this, anInstance, propertyNames);

            // Make sure the path is valid with the property we brought back
            it.add(cleanInstance(path, adjustedInstance));
        }
        // The internal iterator is closed once every instance has been copied across.
        iterator.close();
        it.done();
        return it;
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.wbem.provider.JavaProvider#getInstance(CIMObjectPath, String[]).
     */
    public synchronized CIMInstance getInstance(final CIMObjectPath path, final String[] propertyNames)
            throws WBEMException {

        // The cleaned path is used both for the lookup and for cleaning the returned instance, so
        // the two stay consistent.
        CIMObjectPath cleanPath = cleanPath(path);
        CIMInstance instance = mInternalProvider.getInstance(cleanPath, propertyNames);
        instance = fixSettingDataInstance(this, instance, propertyNames);
        return cleanInstance(cleanPath, instance);
    }

    /**
     * Searches for a local instance of CIM_ObjectManagerAdapter. It does this by looping
     * through each instance until an instance bearing the correct adapter name is found.
     *
     * @return the path of the matching adapter, or null if none was found
     * @throws WBEMException if the instances could not be enumerated
     */
    private CIMObjectPath getObjectManagerAdapter()
            throws WBEMException {

        CIMObjectPath adapterPath = null;
        CIMObjectPath oma = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
                CN_OBJECTMANAGERADAPTER, null);
        // The same count value is passed to the open call and to each later pull.
        UnsignedInteger32 count = new UnsignedInteger32(10L);
        EnumerateResponse response = mHandle.enumerateInstances(oma, null, null, null,
                count, false, count);

        // The first batch comes from the open call; later batches are pulled.
        boolean nextPull = false;
        // The loop runs until the server reports the end, or until a matching adapter has been
        // found and the enumeration closed; a closed enumeration is not pulled again.
        do {
            if (nextPull) {
                response = mHandle.getInstances(oma, response.getContext(), count);
            }
            else {
                nextPull = true;
            }
            CloseableIterator<CIMInstance> it = response.getResponses();
            while (it.hasNext()) {
                oma = it.next().getObjectPath();
                // An instance with no Name key yields null, which never equals the configured
                // adapter name.
                String adapterName = (oma.getKey(CPN_NAME) != null ?
                        (String) oma.getKey(CPN_NAME).getValue() : null);
                if (mObjectManagerAdapterName.equals(adapterName)) {
                    adapterPath = oma;
                    try {
                        // Close the enumeration
                        mHandle.closeEnumeration(oma, response.getContext());
                    }
                    catch (Throwable e) {
                        // The chain is followed to its innermost cause for the log; a failed close
                        // is only logged, and the found adapter path is still returned.
                        Throwable cause = e;
                        while (null != cause.getCause()) {
                            cause = cause.getCause();
                        }
                        mLogger.log(Level.WARNING, "Error closing enumeration context.", cause);
                    }
                    // Leaving the inner loop with adapterPath set also ends the outer loop, so a
                    // closed enumeration is never pulled again.
                    break;
                }
            }
        }
        while (null == adapterPath && !response.isEnd());

        return adapterPath;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.wbem.provider.JavaProvider#invokeMethod(CIMObjectPath, String,
     *      CIMArgument[], CIMArgument[])
     */
    public Object invokeMethod(CIMObjectPath path, String methodName,
            CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments)
            throws WBEMException {

        // It stays 0 unless an argument check or the instance lookup fails.
        long returnValue = 0;
        if (MN_SETENABLEDCIPHERSUITES.equals(methodName)) {
            String enabledCiphers[] = null;
            boolean foundParameter = false;
            // Every argument is checked, and the loop does not stop at a failure: with arguments
            // [Foo, CipherSuites holding an invalid suite], Foo sets 2 and then the second sets 5.
            for (CIMArgument parameter : inArguments) {
                if (AN_CIPHERSUITES.equals(parameter.getName())) {
                    foundParameter = true;
                    enabledCiphers = (String[]) parameter.getValue();
                    // A null message means the ciphers passed validation; any other value is the
                    // reason they were rejected.
                    String validCipherMessage = CipherUtilities.validateCiphers(
                            enabledCiphers);
                    if (null != validCipherMessage) {
                        mLogger.log(Level.SEVERE, "Invalid Cipher values passed to "
                                + "SetEnabledCipherSuites: {0}",
                                validCipherMessage);
                        returnValue = ERR_INVALID_CIPHERS;
                    }
                }
                else {
                    mLogger.log(Level.SEVERE, "There was an invalid parameter passed to "
                            + "SetEnabledCipherSuites: {0}",
                            parameter.getName());
                    returnValue = ERR_INVALID_PARAMETER;
                }
            }

            // The presence and emptiness checks and the update run only when no argument set an
            // error code.
            if (returnValue == 0) {
                if (!foundParameter) {
                    returnValue = ERR_NO_CIPHERS;
                    mLogger.log(Level.SEVERE, "Method argument \"{0}\" was missing "
                            + "from call to SetEnabledCipherSuites",
                            AN_CIPHERSUITES);
                }
                else if ((returnValue == 0) && (null != enabledCiphers)
                        && (0 == enabledCiphers.length)) {
                    returnValue = ERR_EMPTY_CIPHERS;
                    mLogger.severe("Empty Cipher list passed to SetEnabledCipherSuites method");
                }
                else {
                    // modify the instance with the properties we retrieved.                    
                    CloseableIterator<CIMInstance> iterator =
                            mInternalProvider.enumerateInstances(path,
                            null, null, null, false);
                    if (iterator.hasNext()) {
                        CIMInstance requestedInstance = iterator.next();
                        CIMInstance instance = deriveInstance(
                                requestedInstance, new CIMProperty[] {
                                    new CIMProperty(CPN_ENABLEDCIPHERSUITES,
                                    CIMDataType.STRING_ARRAY_T, enabledCiphers, false)
                                });
                        // Passing just EnabledCipherSuites as the property list keeps the other
                        // stored properties out of the modify.
                        mInternalProvider.modifyInstance(instance,
                                new String[] {
                                    CPN_ENABLEDCIPHERSUITES
                                });
                        // Before we leave get the path to the ObjectManagerAdapter
                        // but do not invoke it until AFTER we respond to the client.
                        CIMObjectPath adapterPath = getObjectManagerAdapter();
                        // If no adapter is found, the method still returns 0, so the new setting
                        // is stored but not applied until the adapter restarts for some other
                        // reason.
                        if (null == adapterPath) {
                            mLogger.severe("Could not find instance of CIM_ObjectManagerAdapter."
                                    + "  Cannot restart it using new Cipher Suites");
                        }
                        else {
                            // Create the thread to invoke the StopService and Then
                            // StartService methods.
                            restartObjectManagerAdapter(adapterPath);
                        }
                    }
                    else {
                        // A missing setting instance is the only case that returns the unspecified
                        // error code 1.
                        returnValue = ERR_UNSPECIFIED_ERROR;
                        mLogger.log(Level.SEVERE, "Could not find instance of Settings Class: {0}",
                                path);
                    }
                    // The iterator is closed on both the found and the not-found paths.
                    iterator.close();
                }
            }
            return new UnsignedInteger32(returnValue);
        }
        // Any method name other than SetEnabledCipherSuites is rejected with
        // CIM_ERR_METHOD_NOT_FOUND.
        throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);
    }

    /**
     * Set the thread running the StopService and StartService methods against the instance
     * of CIM_ObjectManagerAdapter.  It does this in a separate thread so that the
     * SetEnabledCipherSuites method can complete before the adapter is restarted.
     *
     * @param adapterPath the path of the adapter to restart
     */
    private void restartObjectManagerAdapter(final CIMObjectPath adapterPath) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // The one-second pause gives invokeMethod time to return its result before the
                    // adapter stops, and the service is stopped before it is started.
                    Thread.sleep(1000);
                    mHandle.invokeMethod(adapterPath,
                            MN_STOPSERVICE,
                            new CIMArgument[0],
                            new CIMArgument[0]);
                    mHandle.invokeMethod(adapterPath,
                            MN_STARTSERVICE,
                            new CIMArgument[0],
                            new CIMArgument[0]);
                    mLogger.log(Level.FINE, "Enabled Cipher suites modified, Restarted ObjectManagerAdapter: {0}",
                            adapterPath);
                }
                catch (Throwable t) {
                    mLogger.log(Level.SEVERE, "Caught exception trying to restart ObjectManagerAdapter",
                            t);
                }
            }
        };

        Thread t = new Thread(runnable);
        // As a daemon thread, the restart cannot keep the JVM running at shutdown.
        t.setDaemon(true);
        t.setName("restartObjectManagerAdapter");
        t.start();
    }
}
