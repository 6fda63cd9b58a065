package com.ws.wbem.profiles.common;

import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

/**
 * BaseProviderImpl is the base class for provider implementations.
 * <p> 
 * The intention is that all providers have 4 components:
 * <p>
 * <ol>
 * <li> A self-describing class library representing the state of the resource.
 * This library does not implement javax.wbem.provider.
 * <li> A class that performs data collection and validity checks for the
 * library (#1) and implements javax.wbem.provider. The instance provider will
 * be responsible for translating data to and from CIMOMs data representation
 * (javax.cim.) and the library's data representation. The instance provider is
 * base class provider (this class.)
 * <li> An association provider that knows about the associations between
 * various the various library concepts.
 * <li> A method provider that takes state changes in the application and
 * applies them to the actual resource.
 * </ol>
 * It is desired to have a clean separation between these elements so that they
 * can be tested independently. All design descriptions should begin describing
 * how these different components will be implemented.
 * <p>
 * <b>NOTE: This class is NOT a current implementation of the InstanceProvider
 * interface.</b>
 * <p>
 * Each implementation does not need to derived directly from this class, nor
 * does it need to derive its T and V classes from the BaseCommon class, but it
 * is recommended.
 * 
 * @see BaseProvider
 * 
 * @param <T> a BaseCommon derived class
 * @param <V> a BaseCommon derived class
 */
public abstract class BaseProviderImpl<T extends BaseCommon, V extends BaseCommon>
implements InstrumentationInterface<T, V> {

	/** The listen for instance add flag. */
	private boolean mListen4InstAdd = false;

	/** The listen for instance modify flag. */
	private boolean mListen4InstMod = false;

	/** The listen for instance delete flag. */
	private boolean mListen4InstDel = false;
	
	/**
	 * Static, so the last initialize() call on any implementation sets the handle for all of them.
	 */
	protected static ProviderHandle mHandle;
	
	/** The provider logger. */
	protected static final Logger mLogger = Logger
			.getLogger("com.ws.wbem.jserver");

	/**
	 * Gets the instrumentation instance; derived classes must override this.
	 * 
	 * @return the instrumentation instance
	 * @throws Exception always, unless overridden
	 */
	public static BaseProviderImpl<?, ?> getInstrumentationInstance() throws Exception {
		// Static methods cannot be overridden; each subclass has to declare its own method with
		// this name, and callers must name that subclass.
		throw new Exception("Derived classes MUST override this function");
	}

	/** This class may not be instantiated by users. */
	protected BaseProviderImpl() {
		mListen4InstAdd = false;
	}

	/**
	 * Delete instance.
	 * 
	 * @see javax.wbem.provider.InstanceProvider#deleteInstance(javax.cim.CIMObjectPath)
	 */
	@Override
	public void deleteInstance(CIMObjectPath op)
	throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * Execute the provider initialization code.
	 * 
	 * @param handle the provider handle
	 * @throws WBEMException if unable to initialize.
	 */
	public void initialize(ProviderHandle handle)
	throws WBEMException {
		setProviderHandle(handle);
	}
	
	/**
	 * Instance exists.
	 * 
	 * @see InstrumentationInterface#instanceExists(CIMObjectPath)
	 */
	@Override
	public boolean instanceExists(CIMObjectPath op)
	throws WBEMException {
		boolean bRetType = false;
		
		try {
			// An empty property list is passed because only the lookup's success matters, not the
			// data returned.
			getInstance(op, new String[] {});
			bRetType = true;
		} 
		catch (WBEMException e) {
			// Only NOT_FOUND means the instance is absent; any other failure is thrown on, not
			// reported as false.
			if (e.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
				throw e;
			}
		}
		return bRetType;
	}

	/**
	 * Invoke method.
	 * 
	 * @see javax.wbem.provider.InstanceProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
	 */
	public Object invokeMethod(CIMObjectPath op, String methodName,
			CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments) 
			throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE);
	}

	/**
	 * Checks if is listen4 inst add.
	 * 
	 * @return true, if is listen4 inst add
	 */
	protected boolean isListen4InstAdd() {
		return mListen4InstAdd;
	}

	/**
	 * Checks if is listen4 inst del.
	 * 
	 * @return true, if is listen4 inst del
	 */
	protected boolean isListen4InstDel() {
		return mListen4InstDel;
	}

	/**
	 * Checks if is listen4 inst mod.
	 * 
	 * @return true, if is listen4 inst mod
	 */
	protected boolean isListen4InstMod() {
		return mListen4InstMod;
	}

	/**
	 * Checks if is listening.
	 * 
	 * @return true, if is listening
	 */
	protected boolean isListening() {
		boolean b_is_listening = false;

		// True when any one of the three flags is set.
		if (this.mListen4InstAdd || this.mListen4InstDel
				|| this.mListen4InstMod) {
			b_is_listening = true;
		}
		return b_is_listening;
	}
	
	/**
	 * Modify instance.
	 * 
	 * @see javax.wbem.provider.InstanceProvider#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
	 */
	@Override
	public void modifyInstance(CIMInstance instance, String[] prop_list)
	throws WBEMException {
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}
	
	/**
	 * Process indication filter.
	 * 
	 * @param query the query
	 * @param activate the activate filter flag
	 */
	public void processIndicationFilter(String query, boolean activate) {
	}
	
	/**
	 * Sets the listen4 inst add.
	 * 
	 * @param listen4InstAdd if true, listen for instance add events.
	 */
	protected void setListen4InstAdd(boolean listen4InstAdd) {
		this.mListen4InstAdd = listen4InstAdd;
	}

	/**
	 * Sets the listen4 inst del.
	 * 
	 * @param listen4InstDel if true, listen for instance del events. 
	 */
	protected void setListen4InstDel(boolean listen4InstDel) {
		this.mListen4InstDel = listen4InstDel;
	}

	/**
	 * Sets the listen4 inst mod.
	 * 
	 * @param listen4InstMod if true, listen for instance mod events.
	 */
	protected void setListen4InstMod(boolean listen4InstMod) {
		this.mListen4InstMod = listen4InstMod;
	}

	/**
	 * Sets the provider handle.
	 * 
	 * @param handle the new provider handle.
	 */
	private static void setProviderHandle(ProviderHandle handle) {
		mHandle = handle;
	}
}
