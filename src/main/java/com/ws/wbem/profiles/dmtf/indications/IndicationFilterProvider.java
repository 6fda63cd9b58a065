package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.provider.ProviderHandle;

/**
 * Instance provider for indication filters; every instance is stored in the interop namespace, and
 * each change is written to the indications backup store.
 */
public class IndicationFilterProvider extends BaseInstanceProvider {

	/**
	 * Static, so the value read by the last initialize applies to every instance of this provider.
	 */
	private static boolean filterCreationEnabled = true;

	private String mCSName;

	public void close() {
	}
	
	public CIMObjectPath createInstance(CIMInstance ci) throws WBEMException {
		
		if (!filterCreationEnabled) { 
			throw new WBEMException( WBEMException.CIM_ERR_NOT_SUPPORTED,
					"Indication service does not allow dynamic filter creation");
		}
		
		// Creation is idempotent: an existing filter with the same query, language, source
		// namespaces, subscription flag and element name is returned instead of a duplicate.
		CIMObjectPath op = findMatchingInstance(ci);
		CIMObjectPath retPath;
		
		if (null != op) {
			// The indication filter already exists based on the query, query language, and list of
			// source namespaces.  We consider the request successful and return the matching instance path.
			retPath = fixSystemName(op);
		} else {
		
	        String ns = ci.getObjectPath().getNamespace();
	        
			CIMProperty [] props = ci.getProperties();
			ArrayList<CIMProperty> newProps = new ArrayList<CIMProperty>();
			
			// These properties are set by the provider.  Remove them from the instance.
			ArrayList<String> nonKeyProps = new ArrayList<String>();
			nonKeyProps.add("SystemCreationClassName");
			nonKeyProps.add("SystemName");
			nonKeyProps.add("CreationClassName");
			nonKeyProps.add("Name");
			nonKeyProps.add("SourceNamespaces");
			nonKeyProps.add("InstanceID");
			
			for (int i = 0; i < props.length; i++) {
				if (!nonKeyProps.contains(props[i].getName())) {
					newProps.add(props[i]);
				}
			}
			
			CIMProperty csCCNProp = new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T, mCSName, true);
			newProps.add(csCCNProp);
			
			CIMProperty sysProp = new CIMProperty("SystemName", CIMDataType.STRING_T, "unknown", true);
			newProps.add(sysProp);
			
			CIMProperty ccnProp = new CIMProperty("CreationClassName", CIMDataType.STRING_T, mClassName, true);
			newProps.add(ccnProp); 

			String strName = (String)ci.getPropertyValue("Name");
			if (null == strName) {
				// Need to create a name for this instance
				strName = JServerProperties.getSchemaName() + ":" + UUID.randomUUID().toString();
			}
			
			CIMProperty nameProp = new CIMProperty("Name", CIMDataType.STRING_T, strName, true);
			newProps.add(nameProp); 

			CIMProperty instidProp = ci.getProperty("InstanceID");
			if (null == instidProp || null == instidProp.getValue()) {
				// With no InstanceID given, it defaults to the Name value.
				instidProp = new CIMProperty("InstanceID", CIMDataType.STRING_T, strName, false);
			}
			newProps.add(instidProp);

			CIMProperty p = ci.getProperty("SourceNamespaces");
			// getSourceNamespaces adds the request namespace when that is not interop, and returns
			// null when the list ends up empty.
			String [] sourceNS = getSourceNamespaces(ci);
			
			if (null == sourceNS) {
				// If the SourceNamespaces property is null, keep the value of the input parameter which can be null as well.
				p = ci.getProperty("SourceNamespaces");
			} else {
				String customNS = (String)ci.getPropertyValue("SourceNamespace");
				if (null != customNS) {
					// The SourceNamespace property has a value.  It needs to be contained in the array of Strings
					// of the SourceNamespaces property.
					ArrayList<String> sns = new ArrayList<String>(Arrays.asList(sourceNS));
					// A single SourceNamespace must be one of the SourceNamespaces entries, or the
					// request is rejected as an invalid parameter.
					if (!sns.contains(customNS)) {
						throw new WBEMException( WBEMException.CIM_ERR_INVALID_PARAMETER,
							"SourceNamespace property has value that is not in String array value of SourceNamespaces property" );
					}
				}
				
				p = new CIMProperty("SourceNamespaces", CIMDataType.STRING_ARRAY_T, sourceNS, false);
			}
			
			// Left out when the request carried no SourceNamespaces property at all.
			if (null != p) {
				newProps.add(p);
			}
			
			CIMObjectPath requestPath = ci.getObjectPath();
			// Use the interop namespace when creating the instance.
			CIMProperty [] keyProps = new CIMProperty [] {
					nameProp, 
					sysProp,
					csCCNProp,
					ccnProp
			};
			CIMObjectPath putOp = new CIMObjectPath(requestPath.getScheme(), requestPath.getHost(), requestPath.getPort(),
					JServerProperties.getInteropNamespace(), mClassName, keyProps);
			
			CIMInstance putInst = new CIMInstance(putOp, newProps.toArray(new CIMProperty[newProps.size()]));
			retPath = fixSystemName(mInternalProvider.createInstance(putInst));
			// Unlike the association provider, this comparison is case-sensitive.
			if (!JServerProperties.getInteropNamespace().equals(ns)) {
				retPath = setNamespace(retPath, ns);
			}		
		}

		// Persist so that this instance is available after a restart
		IndicationsBackupStore.storeData(mHandle);

		return retPath;
	}
	
	public void deleteInstance(CIMObjectPath path) throws WBEMException {
		// Requests from any namespace delete the single copy held in interop.
		mInternalProvider.deleteInstance(setInteropNamespace(cleanSystemName(path)));
		// Persist so that this instance is available after a restart
		IndicationsBackupStore.storeData(mHandle);

	}
	
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
		String queryLanguage, String query, boolean includeClass) throws WBEMException {
		checkArguments(path, WBEMOperation.OPENENUMERATEINSTANCES, queryLanguage, query, includeClass);
		
		CloseableIterator<CIMInstance> cii = mInternalProvider.enumerateInstances(setInteropNamespace(path),
				propertyList, queryLanguage, query, includeClass);
		
		CloseableAddableIterator caaci = new CloseableAddableIterator();

		while (cii.hasNext()) {
			CIMInstance inst = cii.next();
			inst = fixSystemName(inst);
			// Each instance is cleaned against the request path before it is handed back.
			inst = cleanInstance(path, inst);
			caaci.add(inst);
		}
		cii.close();
		
		caaci.done();
		return caaci;
	} 
	 
	/**
	 * Returns null when no stored filter matches, when Query or QueryLanguage is empty, or when
	 * enumeration fails; the create then goes ahead and reports any error itself.
	 */
	private CIMObjectPath findMatchingInstance(CIMInstance ci) {
		CIMObjectPath p = null;

		// This method checks to see if a matching IndicationFilter already exists.  THe following properties
		// will be checked for a match: Query, QueryLanguage, SourceNamespaces, IndividualSubscriptionSupported, ElementName
		
		CIMObjectPath op = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(),
				mClassName, null);
		try {
			CloseableIterator<CIMInstance> cii = mInternalProvider.enumerateInstances(op, null, null, null, false);
			// This check consumes no element; the loop below still starts at the first instance.
			if (cii.hasNext()) {
				// At least one instance exists
				String assignedQuery = (String)ci.getPropertyValue("Query");
				String assignedQueryLanguage = (String)ci.getPropertyValue("QueryLanguage");
				
				if (null == assignedQuery || 0 >= assignedQuery.length() ||
					null == assignedQueryLanguage || 0 >= assignedQueryLanguage.length())	{				
					// The query and/or the query language are/is not set.  EventService should throw the error.
					cii.close();
					return p;
				}

				String [] assignedSourceNS = getSourceNamespaces(ci);
				Boolean assignedIndSub = (Boolean)ci.getPropertyValue("IndividualSubscriptionSupported");
				if (null == assignedIndSub) {
					// An unset IndividualSubscriptionSupported counts as true on both sides, so
					// null and TRUE match.
					assignedIndSub = Boolean.TRUE;
				}
				String assignedElementName = (String) ci.getPropertyValue("ElementName");

				while (cii.hasNext()) {
					CIMInstance testInst = cii.next();
					
					String [] testSourceNS = getSourceNamespaces(testInst);
					String testQuery = (String)testInst.getPropertyValue("Query");
					String testQueryLanguage = (String)testInst.getPropertyValue("QueryLanguage");
					String testElementName = (String)testInst.getPropertyValue("ElementName");

					Boolean testIndSub = (Boolean)testInst.getPropertyValue("IndividualSubscriptionSupported");
					if (null == testIndSub) {
						testIndSub = Boolean.TRUE;
					}
					
					if (null == testSourceNS && null != assignedSourceNS ||
						null != testSourceNS && null == assignedSourceNS) {
						// Not a match - source namespaces don't match.  Move to the next instance.
						continue;
					}
					// Element names must both be null or be equal, with case mattering.
					if (null == testElementName && null != assignedElementName ||
							null != testElementName && (null == assignedElementName || !(testElementName.equals(assignedElementName)))) {
							// Not a match - element names don't match.  Move to the next instance.
							continue;
						}
					else if (testIndSub.equals(assignedIndSub) && assignedQuery.equalsIgnoreCase(testQuery) && 
						assignedQueryLanguage.equalsIgnoreCase(testQueryLanguage)) {
						if (null == testSourceNS) {
							// Both arrays are null and everything else matches.
							p = testInst.getObjectPath();
							break;
						} else {
							// Sort both arrays before comparing for equality
							Arrays.sort(testSourceNS);
							Arrays.sort(assignedSourceNS);
							if (Arrays.equals(testSourceNS, assignedSourceNS)) {
								p = testInst.getObjectPath();
								break;
							}
						}
					}
				}
			}
			cii.close();
		} catch (WBEMException we) {
			// If getting an iterator fails, the return path will still be null.
		}

		return p;
	}
	
	public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
		CIMObjectPath op = cleanSystemName(path);
		return cleanInstance(path, fixSystemName(mInternalProvider.getInstance(setInteropNamespace(op), propertyList)));
	}
	
	/**
	 * Returns the instance's SourceNamespaces plus its own namespace when that is neither interop
	 * nor already listed (compared ignoring case); an empty result comes back as null.
	 */
	private String [] getSourceNamespaces(CIMInstance test) {
		
		String [] sourceNS = null;
		
		if (null != test) {
			String source = test.getObjectPath().getNamespace();
			String [] testNS = null;
			CIMProperty testProp = test.getProperty("SourceNamespaces");
			if (null == testProp || null == testProp.getValue()) {
				// No source namespaces
				testNS = new String[] {};
			} else {
				// have source namespaces already
				testNS = ((String[])testProp.getValue());
			}

			// Requests made in interop add nothing, so a filter created there with no
			// SourceNamespaces has a null list.
			boolean found = source.equalsIgnoreCase(JServerProperties.getInteropNamespace());
			if (!found) {
				for (String ns : testNS) {
					if (source.equalsIgnoreCase(ns)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				// source namespace not found in source namespaces array.  must add it
				ArrayList<String> alTestNS = new ArrayList<String>(Arrays.asList(testNS));
				if (!found) {
						alTestNS.add(source);
				}
				testNS = alTestNS.toArray(new String[alTestNS.size()]);
			}
			if (null == testNS || testNS.length == 0) {
				sourceNS = null;
			} else {
				sourceNS = testNS;
			}
		}
		
		return sourceNS;
		
	}

	// Initialize the IndicationFilter parameters.
	// we have to figure out the cs value as well
	@Override
	public void initialize(ProviderHandle ph) throws WBEMException {
		super.initialize( ph );
		mClassName = JServerSettings.replaceSchemaClassName("CIM_IndicationFilter");
		mCSName = JServerSettings.replaceSchemaClassName("WS_WBEMServerSystem");
	
		// Check the Indication Service for the availability
		// of new filter creation
		try {
		   String interopNS = JServerProperties.getInteropNamespace();
		   CloseableIterator<CIMInstance> cii =
		         ph.enumerateInstances(
		               new CIMObjectPath(null, null, null, interopNS,
		                     JServerSettings.replaceSchemaClassName("WS_IndicationService"), null),
		                     null );
		   if (cii.hasNext()) {
		      // There should be only one instance of the Indication Service
		      CIMInstance inst = cii.next();
		      if (null != inst) {
		         Boolean prop =
		               (Boolean) inst.getPropertyValue("FilterCreationEnabled");
		         // A service instance without FilterCreationEnabled disables creation; if no
		         // service instance exists at all, the previous value stays.
		         filterCreationEnabled = (null == prop) ? false : prop.booleanValue();
		      }
		   }
		   cii.close();
		} catch (WBEMException we) {
		   // In case the Indication Service cannot be found assume its is false
			filterCreationEnabled = false;
			mLogger.log(Level.SEVERE, "Could not load instance of Indication Service, will use a value of false for FilterCreationEnabled", we);
		}
	}

}
