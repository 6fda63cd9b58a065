/*
 * Serves listener destination instances by rewriting each client request and passing it to
 * mInternalProvider in the interop namespace. createInstance removes the key and Protocol
 * properties the caller sent and builds new keys. These come from mCSName (set only in
 * initialize), mClassName (set by each subclass's initialize) and a Name given by the caller or
 * made up at random. It then stores the instance and saves backup data through
 * IndicationsBackupStore. getInstance, enumerateInstances and deleteInstance move the path to the
 * interop namespace and clean its system name before forwarding. Results are mapped back to the
 * caller's path.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.UUID;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public abstract class AbstractListenerDestination extends BaseInstanceProvider {

	/**
	 * Protocol codes: when a subclass passes PROTOCOL_UNKNOWN, createInstance takes the protocol
	 * from the caller and accepts only PROTOCOL_CIMXML or PROTOCOL_WSMAN.
	 */
	protected static final int PROTOCOL_UNKNOWN = 0;
	protected static final int PROTOCOL_CIMXML = 2;
	protected static final int PROTOCOL_WSMAN = 4;
	
	/**
	 * Value of the SystemCreationClassName key in created instances; it is assigned in initialize.
	 */
	private String mCSName;
	/**
	 * Fixed by the subclass constructor; any value other than PROTOCOL_UNKNOWN overrides whatever
	 * Protocol the caller sent.
	 */
	private final int mProtocol;
	
	protected AbstractListenerDestination(int protocol)
	{
		mProtocol = protocol;
	}
	
	/**
	 * Hook for subclasses to add properties; this version adds none.
	 */
	protected void addProperties(ArrayList<CIMProperty<?>> props)
	{
		// do nothing by default
	}

	@Override
	public CIMObjectPath createInstance(CIMInstance inst)
	throws WBEMException
	{
		// it is required that "Destination" be set
		if(inst.getPropertyValue("Destination") == null) 
			throw new WBEMException(WBEMException.CIM_ERR_FAILED,
				"Required property \"Destination\" can not be null.");
		
		// clean up some of the properties given to us
        CIMProperty<?>[] givenProps = inst.getProperties();
		// Names are compared in lower case, so "NAME" and "name" are both removed; each removed
		// property is replaced below with a value chosen here.
		ArrayList<String> removeProps = new ArrayList<String>();
		removeProps.add("SystemCreationClassName".toLowerCase());
		removeProps.add("SystemName".toLowerCase());
		removeProps.add("CreationClassName".toLowerCase());
		removeProps.add("Name".toLowerCase());
		removeProps.add("Protocol".toLowerCase());
	    ArrayList<CIMProperty<?>> cleaned_op_props = new ArrayList<CIMProperty<?>>();
	    for (int i = 0; i < givenProps.length; i++) {
	    	if (!(removeProps.contains(givenProps[i].getName().toLowerCase()))) {
	    		cleaned_op_props.add(givenProps[i]);
	      }
	    }
	    
	    // save the namespace requested
	    String desiredNamespace = inst.getObjectPath().getNamespace();
	    
	    // add our key props
	    CIMProperty<?> sysCSCName = new CIMProperty<String>(
	    		"SystemCreationClassName", CIMDataType.STRING_T, mCSName, true);
	    cleaned_op_props.add(sysCSCName);
	    
	    CIMProperty<?> sysName = new CIMProperty<String>(
	    		"SystemName", CIMDataType.STRING_T, "unknown", true);
	    cleaned_op_props.add(sysName);
	    
	    CIMProperty<?> creCN = new CIMProperty<String>(
	    		"CreationClassName", CIMDataType.STRING_T, mClassName, true);
	    cleaned_op_props.add(creCN);
	    
	    // Examples: a WSMAN subclass always stores 4. With PROTOCOL_UNKNOWN, a missing Protocol
	    // gives 2, a caller value of 4 is kept, and 3 raises an error.
	    UnsignedInteger16 pval = new UnsignedInteger16(mProtocol);
	    
	    // if we have a generic protocol value, make sure a value has been set
	    if(mProtocol == PROTOCOL_UNKNOWN)
	    {
	    	UnsignedInteger16 protVal = (UnsignedInteger16)inst.getPropertyValue("Protocol");
	    	if(null == protVal) // if it wasn't set, set it to the default
	    		pval = new UnsignedInteger16(PROTOCOL_CIMXML);
	    	else 
	    	{   // if it was set, it had better be a supported protocol
	    		if(protVal.intValue() == PROTOCOL_CIMXML || protVal.intValue() == PROTOCOL_WSMAN)
	    			pval = protVal;
	    		else
	    		{ // oops, it wasn't a supported protocol
	    			String errMsg = "Specified protocol value is not supported: " + protVal.intValue();
	    		    throw WBEMOperationErrors.getOtherFailureException(
	    		    		inst.getObjectPath(), errMsg, WBEMOperation.CREATEINSTANCE, null);
	    		}
	    	}
	    }
	    
	    // Protocol is added as a non-key property, so it stays out of keyProps below.
	    cleaned_op_props.add(new CIMProperty<UnsignedInteger16>(
	    		"Protocol", CIMDataType.UINT16_T, pval, false));
	    
	    // Name is required, but if one was not specified by user use a UUID.
	    String nameStr = (String)inst.getPropertyValue("Name");
	    // A random UUID gives a unique Name when the caller leaves it out; ElementName then
	    // defaults to that same Name.
	    if(null == nameStr)
	    	nameStr = UUID.randomUUID().toString();
	    CIMProperty<String> nameP = new CIMProperty<String>(
	    		"Name", CIMDataType.STRING_T, nameStr, true);
	    cleaned_op_props.add(nameP);
	    
	    // if ElementName was not set, use the Name
	    String elNameStr = (String)inst.getPropertyValue("ElementName");
	    if(null == elNameStr)
	    	elNameStr = nameStr;
	    CIMProperty<String> elNameP = new CIMProperty<String>(
	    		"ElementName", CIMDataType.STRING_T, elNameStr, false);
	    cleaned_op_props.add(elNameP);
	    
	    // create the object path
	    CIMObjectPath co = inst.getObjectPath();
	    // The path always uses the interop namespace, whatever namespace the caller used, and only
	    // these four key properties identify the instance.
	    CIMProperty<?>[] keyProps = {sysName, sysCSCName, creCN, nameP};
	    CIMObjectPath interopOp = new CIMObjectPath(co.getScheme(), co.getHost(), co.getPort(),
	    		JServerProperties.getInteropNamespace(), mClassName, keyProps);
	    CIMProperty<?>[] finalProps = new CIMProperty[cleaned_op_props.size()];
	    cleaned_op_props.toArray(finalProps);
	    CIMInstance interInst = new CIMInstance(interopOp, finalProps);
	    
	    CIMObjectPath returnP = fixSystemName(mInternalProvider.createInstance(interInst));
	    
	    // Backup data is saved only after the internal create returns; if that create throws,
	    // nothing is stored.
	    IndicationsBackupStore.storeData(mHandle);
	    
	    // A caller using another namespace gets the path back in its own namespace, even though
	    // the instance lives in the interop namespace.
	    if(JServerProperties.getInteropNamespace().equals(co.getNamespace()) == false)
	    	returnP = setNamespace(returnP, desiredNamespace);
		
		return returnP;
	}
	
	@Override
	public void deleteInstance(CIMObjectPath co)
	throws WBEMException
	{
		// The path is mapped in the same two steps as in getInstance: clean the system name, then
		// move it to the interop namespace.
		mInternalProvider.deleteInstance(setInteropNamespace(cleanSystemName(co)));
		
		IndicationsBackupStore.storeData(mHandle);
	}
	
	@Override
	public CloseableIterator<CIMInstance> enumerateInstances (
            CIMObjectPath op, 
            String[] props, 
            String query_lang, 
            String query,
            boolean deep)
	throws WBEMException
	{
		// Arguments are checked before forwarding. All results are then copied into ai, the inner
		// iterator is closed, and done() is called after the last add.
		checkArguments(op, WBEMOperation.OPENENUMERATEINSTANCES, query_lang, query, deep);
		CloseableIterator<CIMInstance> ii = 
			mInternalProvider.enumerateInstances(setInteropNamespace(op), props, query_lang, query, deep);
		
		CloseableAddableIterator<CIMInstance> ai = new CloseableAddableIterator<CIMInstance>();
		while(ii.hasNext())
			ai.add(cleanInstance(op, fixSystemName(ii.next())));
		ii.close();
		ai.done();
		
		return ai;
	}
	
	@Override
	public CIMInstance getInstance(CIMObjectPath op, String props[])
	throws WBEMException
	{
		// The original op is kept so that cleanInstance can shape the result to match the caller's
		// request.
		CIMObjectPath op2 = cleanSystemName(op);
		CIMInstance ci = 
			mInternalProvider.getInstance(setInteropNamespace(op2), props);
		
		return cleanInstance(op, fixSystemName(ci));
	}

	@Override
	public void initialize(ProviderHandle handle)
	throws WBEMException
	{
		super.initialize(handle);
	    // Gives mCSName its value, which createInstance uses as the SystemCreationClassName key.
	    mCSName = JServerSettings.replaceSchemaClassName("WS_WBEMServerSystem");
	}
}
