package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;

/**
 * {@link FilterCollectionSubscriptionProvider} is an instance provider for the CIM_FilterCollectionSubscription
 * class.
 */
public class FilterCollectionSubscriptionProvider extends IndicationSubscriptionProvider {
	
	// Initialize provider
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName("CIM_FilterCollectionSubscription");
	}
	
	@Override
	protected void deactivateFilter( CIMInstance handler, CIMInstance filter, CIMInstance subscription, boolean isPersistentHandler ) throws WBEMException{
		
		// The indication provider is chosen by the filter's object path, not the subscription's,
		// so the filter class decides who receives the filter.
		IndicationProvider indProvider = getProvider( filter.getObjectPath() );
		if(indProvider != null) {
		    indProvider.deActivateFilter(filter,subscription,handler);
		}
		else {
            // A filter class with no indication provider is only logged; the deactivation carries
            // on without an exception.
            mLogger.severe("Trying to deactivate FilterCollection for class "
                    + filter.getClassName()
                    + " but this class does not have an indication provider");
		}
	}
	
	@Override
	protected void activateFilter( CIMInstance handler, CIMInstance filter, CIMInstance subscription, String[] namespaces ) throws WBEMException{
		
		IndicationProvider indProvider = getProvider( filter.getObjectPath() );
		if(indProvider != null) {
		    indProvider.activateFilter(filter,subscription,handler);
		}
		else
		{
            // As with deactivation, a missing provider is logged and the subscription is not
            // rejected.
            mLogger.severe("Trying to activate FilterCollection for class "
                    + filter.getClassName()
                + " but this class does not have an indication provider");
		}
	}

	private IndicationProvider getProvider(CIMObjectPath op) throws WBEMException
	{
	    return mEventService.mServer.getIndicationProvider(op);
	}
}
