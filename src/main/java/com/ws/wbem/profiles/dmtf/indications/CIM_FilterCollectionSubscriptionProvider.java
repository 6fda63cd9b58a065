/*
 * Makes CIM_FilterCollectionSubscription look empty. Enumeration, associators, references and
 * queries return empty iterators, and getInstance always fails as not supported. Enumeration,
 * associator and reference calls run checkArguments first, so bad arguments raise an error instead
 * of returning an empty result; execQuery skips that check.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.CloseableAddableIterator;

import java.util.Collections;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class CIM_FilterCollectionSubscriptionProvider extends FilterCollectionSubscriptionProvider {

	@Override
	public CloseableIterator<CIMInstance> associators(
			CIMObjectPath op, 
			CIMObjectPath assocName,
			String aClass,
			String cClass, 
			String cProp,
			String props[],
	        String filterquery_lang, 
	        String filterquery,
	        boolean continueOnError)
	throws WBEMException
	{
		// Arguments are checked against assocName, not the source path op.
		checkArguments(assocName, WBEMOperation.OPENASSOCIATORS, filterquery_lang, filterquery, continueOnError);
		
		return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
	}

	@Override
	public CloseableIterator<CIMInstance> enumerateInstances (
            CIMObjectPath op, 
            String[] props, 
            String query_lang, 
            String query,
            boolean continueOnError)
	throws WBEMException
	{
		checkArguments(op, WBEMOperation.OPENENUMERATEINSTANCES, query_lang, query, continueOnError);
		
		return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
	}
	
	@Override
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query_lang, String query)
	throws WBEMException
	{
		// No argument check here: any query language or query returns an empty result.
		return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String[] props)
	throws WBEMException
	{
		// This matches the empty enumeration: no instance can be fetched by path.
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op, WBEMOperation.GETINSTANCE, null);
	}

	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
		// Set after super.initialize so that it replaces any class name the superclass set.
		mClassName = "CIM_FilterCollectionSubscription";
	}

	@Override
	public CloseableIterator<CIMInstance> references(
			CIMObjectPath op, 
			CIMObjectPath assocName,
			String cProp,
			String props[],
	        String filterquery_lang, 
	        String filterquery,
	        boolean continueOnError)
	throws WBEMException
	{
		checkArguments(assocName, WBEMOperation.OPENREFERENCES, filterquery_lang, filterquery, continueOnError);
		
		return new CloseableAddableIterator<CIMInstance>(Collections.<CIMInstance>emptyList());
	}
}
