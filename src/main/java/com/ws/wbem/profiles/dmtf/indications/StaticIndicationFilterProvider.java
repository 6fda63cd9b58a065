/*
 * Exposes static indication filters as a read-only form of IndicationFilterProvider. initialize
 * switches mClassName to the schema-mapped static filter class. Create, delete and modify each
 * throw an operation-not-supported WBEMException built from the request's object path and that
 * class name. Other operations fall through to the inherited filter provider.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.JServerSettings;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

/**
 * DMTF Indications Provider for WS_StaticIndicationFilters
 */
public class StaticIndicationFilterProvider extends IndicationFilterProvider
{
	/**
	 * IndicationsBackupStore maps this same literal and uses it to leave these filters out of the
	 * backup file.
	 */
	public static final String CCN_NAME = "WS_StaticIndicationFilter";
	
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException
	{
		super.initialize(ph);
		mClassName = JServerSettings.replaceSchemaClassName(CCN_NAME);
	}

	@Override
	public CIMObjectPath createInstance(CIMInstance inst) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(inst.getObjectPath(), WBEMOperation.CREATEINSTANCE, mClassName);
	}

	@Override
	public void deleteInstance(CIMObjectPath op) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(op, WBEMOperation.DELETEINSTANCE, mClassName);
	}

	/**
	 * Refuses every modification, whatever property list is given, including null.
	 */
	public void modifyInstance(CIMInstance inst, String[] str) throws WBEMException {
		throw WBEMOperationErrors.getOperationNotSupportedByProviderException(inst.getObjectPath(), WBEMOperation.MODIFYINSTANCE, mClassName);
	}
}
