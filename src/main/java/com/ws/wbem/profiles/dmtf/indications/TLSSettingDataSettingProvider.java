/*
 * Wraps the associator results of an association between an adapter and its TLS setting data, so
 * that setting data instances carry the same cipher suite properties as TLSSettingDataProvider
 * returns for them. Concrete subclasses pass the class names and roles through the constructor,
 * and each associator result is run through TLSSettingDataProvider.fixSettingDataInstance before
 * it is returned.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.profiles.common.GenericAssociationProvider;

import java.util.Iterator;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The TLSSettingDataSettingProvider is the superclass for the associations between
 * an adapter and its TLS setting data.  Associated setting data instances get their
 * cipher suite properties filled in.
 */
public abstract class TLSSettingDataSettingProvider
        extends GenericAssociationProvider {

    /**
     * This key marks an associated instance as setting data that needs its cipher properties
     * filled in.
     */
    private static final String CPN_INSTANCEID = "InstanceID";

    public TLSSettingDataSettingProvider(String associationClassName,
            String sourceClassName,
            String targetClassName,
            String sourceRole,
            String targetRole,
            CIMProperty<?>[] mandatoryKeys,
            boolean isDerived) {
        super(associationClassName,
                sourceClassName,
                targetClassName,
                sourceRole,
                targetRole,
                mandatoryKeys,
                isDerived);
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.wbem.provider.PullAssociatorProvider#associators(CIMObjectPath, CIMObjectPath,
     * String, String, String, String[], String, String, boolean).
     */
    public synchronized CloseableIterator<CIMInstance> associators(
            CIMObjectPath path, CIMObjectPath associationPath,
            String associationClass, String resultClass,
            String role, String[] propertyNames,
            String filterQueryLanguage, String filterQuery, boolean continueOnError)
            throws WBEMException {

        CloseableAddableIterator<CIMInstance> it = new CloseableAddableIterator<CIMInstance>();

        // The filter query arguments are dropped and continueOnError is always false, but
        // propertyNames are forwarded and reused in the fix-up.
        Iterator<CIMInstance> iterator = super.associators(path, associationPath,
                associationClass, resultClass, role, propertyNames, null, null,
                false);
        while (iterator.hasNext()) {
            CIMInstance anInstance = iterator.next();
            CIMObjectPath anInstanceObjectPath = anInstance.getObjectPath();
            // Instances without an InstanceID key are passed through unchanged.
            if (null != anInstanceObjectPath.getKey(CPN_INSTANCEID)) {
                anInstance = TLSSettingDataProvider.fixSettingDataInstance(
                        this, anInstance, propertyNames);
            }
            it.add(anInstance);
        }
        // The full result set is built before the iterator is returned.
        it.done();
        return it;
    }
}
