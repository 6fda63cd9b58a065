package com.ws.wbem.profiles.common;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.DaemonThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

/**
 * BaseProvider is the base class for all providers.
 * <p>
 * Base provider implements all provider functions like initialize(), modify(),
 * close(), etc. in a generic way by delegating to a BaseProviderImpl.
 * 
 * @see BaseCommon
 * @see BaseProviderImpl
 */
public abstract class BaseProvider 
implements 
	PullInstanceProvider,
	IndicationProvider,
	IndicationHandler {

	/**
	 * Set only through setImplementation(); stays null until a subclass sets it, and every
	 * delegating method below then fails on the null.
	 */
	private BaseProviderImpl<?, ?> mImplementation;
	
	/** The default maximum number of threads in the thread pool. */
	private static int DEFAULT_NUM_THREADS = 10; 
	
	/** number of threads. */
	private static int NUM_THREADS; 

	/** The name of the filter's query property. */
	private static String QUERY = "Query";

	/** The provider handle. */
	protected static ProviderHandle mHandle;

	/** The provider logger. */
	protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * The thread pool.
	 */
	private static volatile ExecutorService exec = null;

	/** The number of providers made and not yet closed; the last close shuts the pool down. */
	private static int mOpenProviders = 0;
	
	
	/** The indication manager. */
	protected IndicationManager mIndicationManager;


	/**
	 * Sets the provider handle.
	 * 
	 * @param handle the new provider handle.
	 */
	private static void setProviderHandle(ProviderHandle handle) {
		mHandle = handle;
	}

	/**
	 * Constructor.
	 * <p>
	 * This method set the timeout for the thread pool.
	 */
	public BaseProvider() {
		// Lazy creation: the pool is static and shared by all provider instances, so only the
		// first constructor, or the first after the last close, builds it. Each constructor counts
		// one more open provider.
		synchronized ( BaseProvider.class) {
			if(exec == null) {
				NUM_THREADS = DEFAULT_NUM_THREADS;
				// One core thread and at most 10; the SynchronousQueue holds no tasks, so an
				// eleventh concurrent enumeration is rejected by execute() instead of waiting.
				exec = new ThreadPoolExecutor(1, NUM_THREADS, 10, TimeUnit.SECONDS,
						new SynchronousQueue<Runnable>(),
						new DaemonThreadFactory());
				
				((ThreadPoolExecutor)exec).allowCoreThreadTimeOut(true);
			}
			mOpenProviders++;
		}
		
		// Each provider instance keeps its own filter reference counts, even though the pool is
		// shared.
		mIndicationManager = new IndicationManager(this);
	}
	
	/**
	 * Activate filter.
	 * 
	 * @see IndicationProvider#activateFilter(CIMInstance, CIMInstance,
	 * CIMInstance).
	 */
	@Override
	public void activateFilter(CIMInstance filter2Activate,
			CIMInstance subscription, CIMInstance handler)
	throws WBEMException {
		
		mLogger.info("activatefilter: " + filter2Activate.getObjectPath());

		final String query = (String) filter2Activate.getPropertyValue(QUERY);
		
		/*
		 * If filter is to be activated, it must be activated at the
		 * implementation level, otherwise there will be no change when
		 * processIndication() is called.
		 */
		int ref_count = mIndicationManager.activate(query);

		// Only the first activation of a query reaches the implementation; later activations of
		// the same query only raise the count.
		if (1 == ref_count) {
			getImplementation().processIndicationFilter(query, true);
		}

	}

	/**
	 * Authorize filter
	 */
	@Override
	public void authorizeFilter(CIMInstance filter, CIMInstance logCapabilities, CIMInstance e)
	throws WBEMException {
		mLogger.info("authorizeFilter: " + filter.getObjectPath());
		mIndicationManager.authorize((String) filter.getPropertyValue(QUERY));
	}
	
	/**
	 * Authorize set.
	 * 
	 * @exception WBEMException if not allowed to set.
	 */
	protected void authorizeSet()
	throws WBEMException {
		mLogger.info("authorize set called");
		mLogger.info("authorize set completed");
	}

	/**
	 * Close
	 * 
	 * @see javax.wbem.provider.InstanceProvider#close()
	 */
	public void close()
	throws WBEMException {
		// close() may run before an implementation is set, so the log line is guarded.
		if(mImplementation != null)
			mLogger.info("close() " + mImplementation.getClass().getName());
		
		// Shuts down the static pool shared by every provider once the last open provider is
		// closed. A later constructor rebuilds it.
		synchronized (BaseProvider.class) {
			if ((0 == --mOpenProviders) && (null != exec) && !exec.isShutdown()) {
				exec.shutdownNow();
				exec = null;
			}
		}
	}

	/**
	 * Create instance.
	 *
	 * @param instance the instance
	 * @return the cIM object path
	 * @throws WBEMException 
	 * @see javax.wbem.provider.InstanceProvider#createInstance(javax.cim.CIMInstance)
	 */
	public CIMObjectPath createInstance(CIMInstance instance)
	throws WBEMException {
		// Authorization runs before the NOT_SUPPORTED error, so a refused caller gets the
		// authorization failure instead.
		authorizeSet();
		mLogger.info("createInstance: " + instance.getObjectPath());
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * De activate filter.
	 * 
	 * @see IndicationProvider#deActivateFilter
	 *  (CIMInstance, CIMInstance, javax.cim.CIMInstance)
	 */
	@Override
	public void deActivateFilter(CIMInstance filter2Deactivate,
			CIMInstance subscription, CIMInstance handler)
	throws WBEMException {
		
		mLogger.info("deactivateFilter: " + filter2Deactivate.getObjectPath());
		
		String query = (String) filter2Deactivate.getPropertyValue(QUERY);
		
		/*
		 * If filter is to be de-activated, it must be de-activated at the
		 * implementation level, otherwise there will be no change when
		 * processIndication() is called.
		 */
		int ref_count = mIndicationManager.deactivate(query);

		// The implementation is told to stop only when the last activation of this query is
		// withdrawn.
		if (0 == ref_count) {
			getImplementation().processIndicationFilter(query, false);
		}
	}

	/**
	 * Delete instance.
	 *
	 * @param op the op
	 * @throws WBEMException 
	 * @see javax.wbem.provider.InstanceProvider#deleteInstance(javax.cim.CIMObjectPath)
	 */
	public void deleteInstance(CIMObjectPath op)
	throws WBEMException {
		authorizeSet();
		mLogger.info("deleteInstance: " + op);
		getImplementation().deleteInstance(op);
	}

	/**
	 * Enumerate.
	 * 
	 * @param iter a CloseableAddableIterator used to add instances to.
	 * @param op the CIMObjectPath
	 * @param local_only local only flag.
	 * @param include_class_origin include class origin flag.
	 * @param property_list the property list to be included in the instance.
	 * @param query_lang the query language.
	 * @param query the query string.
	 * @param deep_inheritance deep inheritance flag.
	 * @param object_paths_only flag to return only the object paths.
	 * @throws WBEMException if unable to add instance to iterator.
	 */
	protected void enumerate(final CloseableAddableIterator<CIMInstance> iter,
			final CIMObjectPath op, final boolean local_only,
			final boolean include_class_origin, final String[] property_list,
			final String query_lang, final String query,
			boolean deep_inheritance, boolean object_paths_only )
	throws WBEMException {
		
		// local_only and include_class_origin are accepted but not passed on to the
		// implementation.
		getImplementation().enumerate( iter, op, property_list, 
				query_lang, query, deep_inheritance, object_paths_only, null, null);
		
	}

	/**
	 * Enumerate instances.
	 * 
	 * @param op the object path
	 * @param property_list the property list 
	 * @param query_lang the query language.
	 * @param query the query
	 * @param deep_inheritance deep inheritance flag.
	 * @return CloseableIterator<CIMInstance>
	 * @throws WBEMException if unable to add instance to iterator.
	 */
	public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath op, String[] property_list,
			String query_lang, String query, boolean deep_inheritance)
	throws WBEMException {

		mLogger.info("enumerateInstances (pull): " + op);

		// Returns at once; the iterator fills on a pool thread, so the completed log line means
		// only that the task was queued.
		CloseableIterator iter = this.threadedEnumerate(op, false,
				false, property_list, query_lang, query, deep_inheritance, false);

		mLogger.info("enumerateInstances (pull) completed: " + op);
		return iter;
	}
	
	/**
	 * Exec query
	 */
	public CloseableIterator<CIMInstance> execQuery(CIMObjectPath op, String query_lang,
			String query)
	throws WBEMException {
		mLogger.info("execQuery() not supported");
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/**
	 * Gets the executor service.
	 * 
	 * @return the executor service
	 */
	protected ExecutorService getExecutorService() {
		return exec;
	}
	
	/**
	 * Gets the implementation.
	 * 
	 * @return the implementation, or null if none has been set
	 * @throws WBEMException declared for derived classes.
	 */
	protected BaseProviderImpl<?, ?> getImplementation() 
	throws WBEMException {
		return this.mImplementation;
	}
	
	/**
	 * Gets the instance.
	 * 
	 * @param op the object path
	 * @param property_list the property list
	 * @return the instance
	 * @throws WBEMException if the instance is not found
	 * @see javax.wbem.provider.InstanceProvider#getInstance(javax.cim.CIMObjectPath, java.lang.String[])
	 */
	public CIMInstance getInstance(CIMObjectPath op, String[] property_list)
	throws WBEMException {
		return getImplementation().getInstance(op, property_list);
	}

	/**
	 * Gets the supported indications.
	 * 
	 * @return the supported indications
	 * @see javax.wbem.provider.IndicationProvider#getSupportedIndications()
	 */
	@Override
	public String[] getSupportedIndications() {
		return null;
	}


	/**
	 * Initialize.
	 * 
	 * @param handle the provider handle
	 * @throws WBEMException if unable to initialize.
	 */
	public void initialize(ProviderHandle handle)
	throws WBEMException {
		setProviderHandle(handle);

		// The handle is always stored, even when no implementation exists yet.
		if (null != mImplementation) {
			getImplementation().initialize(handle);
		}
	}

	/**
	 * Invoke method.
	 * 
	 * @param op the object path
	 * @param method_name the method name
	 * @param in_arguments the input arguments
	 * @param out_arguments output arguments
	 * @return Object
	 * @throws WBEMException 
	 * @see javax.wbem.provider.InstanceProvider#invokeMethod(javax.cim.CIMObjectPath, java.lang.String, javax.cim.CIMArgument[], javax.cim.CIMArgument[])
	 */
	public Object invokeMethod(CIMObjectPath op, String method_name, CIMArgument<?>[] in_arguments,
			CIMArgument<?>[] out_arguments)
	throws WBEMException {

		return getImplementation().invokeMethod(
				op, method_name, in_arguments, out_arguments);
	}

	/**
	 * Modify instance.
	 * 
	 * @param instance the instance to modify
	 * @param property_list the property list
	 * @throws WBEMException if unable to modify instance.
	 * @see javax.wbem.provider.InstanceProvider#modifyInstance(javax.cim.CIMInstance, java.lang.String[])
	 */
	public void modifyInstance(CIMInstance instance, String[] property_list)
	throws WBEMException {
		authorizeSet();
		mLogger.info("modifyInstance: " + instance.getObjectPath());
		getImplementation().modifyInstance(instance, property_list);
	}

	/**
	 * Sets the implementation.
	 * 
	 * @param implementation the new implementation
	 */
	protected void setImplementation(BaseProviderImpl<?, ?> implementation) {
		mImplementation = implementation;
	}

	/**
	 * Runs the enumeration on the thread pool and returns an iterator
	 * that is filled as results arrive.
	 */
	protected CloseableIterator<?> threadedEnumerate(
			final CIMObjectPath op,
			final boolean local_only,
			final boolean include_class_origin, 
			final String[] property_list,
			final String query_lang,
			final String query,
			final boolean deep_inheritance,
			final boolean object_paths_only ) 
	throws WBEMException {

		final CloseableAddableIterator iter = new CloseableAddableIterator();

		Runnable enum_task = new Runnable() {
			@Override
			public void run() {

				// The pool thread is renamed for the duration of the task, so thread dumps show
				// which provider is enumerating.
				Thread t = Thread.currentThread();
				String oname = BaseProvider.this.getClass().getName();
				t.setName("enumerateThread - " + oname);

				try {
					enumerate( iter, 
							op, local_only, include_class_origin, 
							property_list, query_lang, query, deep_inheritance, 
							object_paths_only );
				} catch (WBEMException e) {
					// Only the first exception is kept; if one was already set, a later one is
					// dropped and the iterator is not closed again.
					if (iter.getWBEMException() == null) {
						iter.setException(e);
						iter.close();
					}
				} catch (RuntimeException e) {
					// The reader is released with the failure rather than left waiting.
					iter.setException(new WBEMException(WBEMException.CIM_ERR_FAILED, e.toString()));
					iter.close();
				} finally {
					// The name is reset because the pooled thread is reused by other providers.
					t.setName("enumerateThread - idle");
				}
			}
		
		};
		
		if (null != enum_task) {
			// Throws RejectedExecutionException when all 10 threads are busy.
			exec.execute(enum_task);
		}
		
		return iter;
	}
}
