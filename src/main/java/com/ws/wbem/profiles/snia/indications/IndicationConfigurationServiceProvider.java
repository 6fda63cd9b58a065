/*
 * Provides the indication configuration service. initialize maps the class name and reads the
 * first capabilities instance in the interop namespace, and invokeMethod accepts only
 * TestListener. For each non-null Destination argument, TestListener reads that listener
 * destination, builds an alert indication describing it plus an in-memory subscription whose
 * Handler references it, and delivers both through the provider handle. Instance reads go to the
 * internal provider, and results get their system name properties fixed and are cleaned against
 * the requested path.
 */
package com.ws.wbem.profiles.snia.indications;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;
import javax.wbem.provider.ProviderHandle;

public class
IndicationConfigurationServiceProvider extends BaseInstanceProvider {

  //  ----------------------------------------------------------------------
  //  Constants
  //  ----------------------------------------------------------------------
  private final int TESTLISTENER_RESULT_SUCCESS = 0;
  
  /**
   * Starting result of TestListener; it becomes 0 only when a non-null Destination reference leads
   * to a delivered indication.
   */
  private final int TESTLISTENER_RESULT_INVALIDPARAMETER = 5;
  
  /**
   * Used without schema mapping as the class of the path createTestSubscription builds.
   */
  private static final String CCN_SUBSCRIPTION = "WS_IndicationSubscription";
  
  private static final String CCN_CAPABILITIES =
    "SNIA_IndicationConfigurationCapabilities";

  private static final String TESTINDICATION_DESC = "Test Alert Indication";
  
  private static final String OTHER_ALERTTYPE = "Destination Test";

  private final String OTHER = "Other";
  
  private final String CIM_XML = "CIM-XML";
  
  private final String WS_MAN = "WS-Management";
  
  /**
   * {0} takes the destination's ElementName, {1} its Destination property and {2} the protocol
   * label.
   */
  private static final String TEST_MESSAGE =
    "A test of the listener destination {0} was invoked with the URL {1} using the {2} Protocol.";

  @Override
  public void initialize(ProviderHandle ph)
    throws WBEMException {
  
    // Call super first.
    super.initialize(ph);
    
    // Set the class name to the one defined in the MOF.
    mClassName =
      JServerSettings.replaceSchemaClassName("SNIA_IndicationConfigurationService");
    
    // Set up the capabilities, we need to know what Actions we support.
    try {

      String in = JServerProperties.getInteropNamespace();

      // The lookup uses the interop namespace and the schema-mapped class name; only the first
      // returned instance is read.
      CloseableIterator<CIMInstance> iir = 
          ph.enumerateInstances(new CIMObjectPath(null, null, null, in,
              JServerSettings.replaceSchemaClassName(CCN_CAPABILITIES), null), null);

      if (iir.hasNext()) {
        
        CIMInstance capabilityInstance = iir.next();
        
        if (null != capabilityInstance) {

          UnsignedInteger16[] sup16 = 
              (UnsignedInteger16[])capabilityInstance.getPropertyValue("SupportedSynchronousActions");
            
        }
        
      }
      iir.close();
        
    }
    catch (WBEMException we) {

      // A lookup failure is only logged, and initialize still returns normally.
      mLogger.log(Level.SEVERE, "Could not load instance of IndicationConfigurationCapabilities, ", we);
      
    }

  }
  
  /**
   * Returns a uint32 of 0 or 5 for TestListener; other names raise a method-not-supported error,
   * and errors from reading the destination or delivering the event propagate.
   */
  public Object
  invokeMethod(CIMObjectPath objectPath,
               String methodName,
               CIMArgument<?>[] in,
               CIMArgument<?>[] out)
    throws WBEMException {
    
    int result = TESTLISTENER_RESULT_INVALIDPARAMETER;
    
    // Confirm that the methodName was something we can handle.
    if ("TestListener".equals(methodName)) {

      CIMObjectPath destPath = null;

      // Extract CIMObjectPath from arguments.
      for (CIMArgument<?> arg : in) {

        if ("Destination".equals(arg.getName())) {
          
          // A value that is not a CIMObjectPath makes this cast throw ClassCastException.
          destPath = (CIMObjectPath)arg.getValue();
          
          if (null != destPath) {
            CIMInstance testSubscription = createTestSubscription(destPath);
            CIMInstance testIndication = createTestIndicationInstance(destPath);
            Object[] arguments = { destPath };
            mLogger.log(Level.INFO,
              "Delivering test indication to listener: {0}", arguments);
            mHandle.deliverEvent(testIndication, new CIMInstance[] { testSubscription });
            result = TESTLISTENER_RESULT_SUCCESS;
          }
          else {
            mLogger.log(Level.WARNING, "Could not deliver test indication because specified listener is null");
          }

        }

      }

      return new UnsignedInteger32(result);
    }
    else {
      throw
        WBEMOperationErrors.getMethodNotSupportedException(objectPath, methodName, WBEMOperation.INVOKEMETHOD);
    }
  }

  /**
   * Maps Protocol to a label: 2 gives CIM-XML, 4 gives WS-Management, and null or any other value
   * gives Other. With ElementName L1, Destination D and Protocol 2 the message reads: A test of
   * the listener destination L1 was invoked with the URL D using the CIM-XML Protocol.
   */
  private CIMInstance
  createTestIndicationInstance(final CIMObjectPath destPath)
    throws WBEMException {
    
    CIMInstance ci = mHandle.getInstance(destPath, null);
    String dest = (String)ci.getPropertyValue("Destination");
    String name = (String)ci.getPropertyValue("ElementName");
    UnsignedInteger16 pta = (UnsignedInteger16)ci.getPropertyValue("Protocol");
    
    String protocol = OTHER;
    
    if (null != pta) {
      
      switch (pta.intValue()) {
        case 2:
          protocol = CIM_XML;
          break;
        case 4:
          protocol = WS_MAN;
          break;
        default: // Any other protocol value.
          protocol = OTHER;
          break;
      }
      
    }
    
    Object[] otherArgs = { name, dest, protocol };
  
    String msg = (new MessageFormat(TEST_MESSAGE)).format(otherArgs);
    
    // Most values are fixed; EventTime is the current time and EventID a random UUID, so each test
    // indication gets a new identifier.
    CIMProperty[] cp =
      new CIMProperty[] {
        new CIMProperty("Description", CIMDataType.STRING_T,
          TESTINDICATION_DESC, false),
        new CIMProperty("AlertingManagedElement", CIMDataType.STRING_T,
          TESTINDICATION_DESC, false),
        new CIMProperty("AlertingElementFormat", CIMDataType.UINT16_T,
          new UnsignedInteger16(1), false),
        new CIMProperty("AlertType", CIMDataType.UINT16_T,
          new UnsignedInteger16(1), false),
        new CIMProperty("OtherAlertType", CIMDataType.STRING_T,
          OTHER_ALERTTYPE, false), 
        new CIMProperty("PerceivedSeverity", CIMDataType.UINT16_T,
          new UnsignedInteger16(2), false), 
        new CIMProperty("ProbableCause", CIMDataType.UINT16_T,
          new UnsignedInteger16(1), false),
        new CIMProperty("Trending", CIMDataType.UINT16_T,
          new UnsignedInteger16(1), false),
        new CIMProperty("EventTime", CIMDataType.DATETIME_T,
          new CIMDateTimeAbsolute(), false),
        new CIMProperty("EventID", CIMDataType.STRING_T,
          UUID.randomUUID().toString(), false),
        new CIMProperty("SystemCreationClassName", CIMDataType.STRING_T,
          "CIM_AlertIndication", false),
        new CIMProperty("SystemName",
          CIMDataType.STRING_T, getHostName(), false),
        new CIMProperty("ProviderName", CIMDataType.STRING_T,
          mClassName + " Provider", false),
        new CIMProperty("Message",
          CIMDataType.STRING_T, msg, false),
        new CIMProperty("MessageID",
          CIMDataType.STRING_T, "MP22", false),
        new CIMProperty("OwningEntity",
          CIMDataType.STRING_T, "SNIA", false)
      };
    
    // The path carries the interop namespace and class but no keys.
    CIMObjectPath cop = 
      new CIMObjectPath(null, null, null, 
        JServerProperties.getInteropNamespace(),
          "CIM_AlertIndication",
          null);
  
    return new CIMInstance(cop, cp);
    
  }

  /**
   * Builds the subscription in memory: Handler references the tested destination and Filter is
   * null, both flagged as keys and reused as the path's key properties.
   */
  private CIMInstance
  createTestSubscription(final CIMObjectPath destPath)
  {
    CIMProperty[] cpArray =
      new CIMProperty[] {
        new CIMProperty("Handler",
          (new CIMDataType("CIM_ListenerDestination")), destPath, true),
        new CIMProperty("Filter",
        (new CIMDataType("WS_IndicationFilter")), null, true) };

    CIMObjectPath cop =
      new CIMObjectPath(
        null,
        null,
        null,
        JServerProperties.getInteropNamespace(),
        CCN_SUBSCRIPTION,
        cpArray);

    return new CIMInstance(cop, cpArray); 
  }
  
  /**
   * Each internal instance is fixed and cleaned against the requested path before it is added;
   * done marks the list complete, so the whole result is built before returning.
   */
  public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath cop,
                                              String[] propertyList,
                                              String query,
                                              String queryLanguage, boolean requesterDeepInheritance) throws WBEMException {

     CloseableAddableIterator<CIMInstance> cai = new CloseableAddableIterator<CIMInstance>();
     Iterator<CIMInstance> ci = mInternalProvider.enumerateInstances(cop, propertyList, query, queryLanguage, requesterDeepInheritance);
     
     while (ci.hasNext()) {
       
       CIMInstance result = fixSystemName(ci.next());
        
       cai.add(cleanInstance(cop,result));
         
     }
     
     cai.done();
     
     return cai;
     
  }

  /**
   * The system name is cleaned from the path before the internal lookup, and the result is cleaned
   * against the original path; unlike enumerateInstances, this method is synchronized.
   */
  public synchronized CIMInstance getInstance(CIMObjectPath cop, String[] propertyList) throws WBEMException {
    
    CIMObjectPath newpath = cleanSystemName(cop);
    
    CIMInstance ci = mInternalProvider.getInstance(newpath, propertyList);
    
    // Fix up the system name properties.
    ci = fixSystemName(ci);

    // Clean the instance and return.
    return cleanInstance(cop, ci);

    }
  
}
