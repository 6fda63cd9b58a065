/*
 * Backs up dynamic indication filters, listener destinations and subscriptions from the interop
 * namespace to one serialized file, and recreates them in the repository later. storeData and
 * restoreData each start a daemon thread that runs writeData or readData. writeData enumerates the
 * three classes through a provider handle and writes a three-element list ordered by the INDEX
 * constants. readData reads that list back and creates filters, then handlers, then subscriptions.
 * A shared read-write lock guards the file across those threads, and the public entry points
 * return at once when no backup directory is configured.
 */
package com.ws.wbem.profiles.dmtf.indications;

import com.ws.wbem.jserver.CIMRepository;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.JServerSettings;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.repository.PSRlogImpl;

public class IndicationsBackupStore
{
	private static final String CN_FILTER = "CIM_IndicationFilter";
	private static final String CN_SUBSCRIPTION = "CIM_IndicationSubscription";
	private static final String CN_HANDLER = "CIM_ListenerDestination";
	/**
	 * All paths and file names below are computed once, when the class loads.
	 */
	private static final String NS_INTEROP = JServerProperties.getInteropNamespace();
	
	private static final CIMObjectPath opFilter = new CIMObjectPath(null, null, null, NS_INTEROP, CN_FILTER, null);
	private static final CIMObjectPath opHandler = new CIMObjectPath(null, null, null, NS_INTEROP, CN_HANDLER, null);
	private static final CIMObjectPath opSubscription = new CIMObjectPath(null, null, null, NS_INTEROP, CN_SUBSCRIPTION, null);
	
	private static final String backupDir = JServerProperties.getIndicationBackupDir();
	private static final String FILENAME = "indicationsBackup.ser";
	/**
	 * If backupDir is null this still builds a string, but every public entry point returns before
	 * the file is used.
	 */
	private static final String backupFile = backupDir + File.separatorChar + FILENAME;
	
	/**
	 * Public so other code can recognise static filters; writeData compares class names against it
	 * exactly.
	 */
	public static final String CN_STATICFILTER = JServerSettings.replaceSchemaClassName("WS_StaticIndicationFilter");
	
	/**
	 * Readers share the read lock while writeData holds the write lock only for the moment it
	 * replaces the file.
	 */
	private static final ReentrantReadWriteLock mRRWLock = new ReentrantReadWriteLock();
	private static final Lock mReadLock = mRRWLock.readLock();
	private static final Lock mWriteLock = mRRWLock.writeLock();
	
	protected static Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");

	/**
	 * Positions of the three lists inside the serialized outer list; writeData adds in this order
	 * and readData accepts only a list of exactly three.
	 */
	public static final int INDEX_FILTER_LIST = 0;
	public static final int INDEX_HANDLER_LIST = 1;
	public static final int INDEX_SUBSCRIPTION_LIST = 2;
	
	/**
	 * Reads in indications data that has been saved in a file and recreates the
	 * instances in the repository.
	 * 
	 * @return An iterator with all filter instances that were restored
	 */
	public static Iterator<CIMInstance> readData() {
		// Collects only the filters whose repository creation succeeded; an empty iterator means
		// nothing was restored.
		List<CIMInstance> cil = new ArrayList<CIMInstance>();
		if (null == backupDir || backupDir.isEmpty())
		{
			return cil.iterator();
		}
		
		try {
			mReadLock.lock();
			try (FileInputStream fis = new FileInputStream(backupFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				
				@SuppressWarnings("unchecked")
				List<Object> o = (List<Object>) ois.readObject();

				if (null != o)
				{
					// A list of any other size is logged and nothing from it is created.
					if (o.size() == 3)
					{
						// Filters and handlers are created before subscriptions, since a
						// subscription refers to a filter and a handler.
						CIMRepository repo = PSRlogImpl.getRepository();
						List<CIMInstance> filterList = (List<CIMInstance>) o.get(INDEX_FILTER_LIST);
						List<CIMInstance> handlerList = (List<CIMInstance>) o.get(INDEX_HANDLER_LIST);
						List<CIMInstance> subscriptionList = (List<CIMInstance>) o.get(INDEX_SUBSCRIPTION_LIST);
						
						if (null != filterList)
						{
							for (CIMInstance c : filterList) {
								try {
									// A filter is added to the result only if creation succeeds,
									// and the copy added has its SystemName passed through
									// fixSystemName; failures are logged at FINEST and skipped.
									repo.createInstance(c);
									c = CommonProviderUtils.fixSystemName(c);
									cil.add(c);
								} catch (WBEMException e) {
									mLogger.log(Level.FINEST, "couldn't create filter from backup");
								}
							}
						}
						
						if (null != handlerList)
						{
							for (CIMInstance c : handlerList)
							{
								try {
									// Handler and subscription creation failures are dropped
									// silently, and neither kind is returned to the caller.
									repo.createInstance(c);
								} catch (WBEMException e) {
									// ignored
								}
							}
						}
						
						if (null != subscriptionList)
						{
							for (CIMInstance c : subscriptionList)
							{
								try {
									repo.createInstance(c);
								}
								catch (WBEMException e) {
									// ignored
								}
							}
						}
					}
					else
					{
						mLogger.log(Level.WARNING, "IndicationsBackup.restoreData(): wrong number of lists in backup.  Should have been 3 but there were only {0}", new Object[] {o.size()});
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is logged only at FINE. Every other failure, including a cast
				// error from unexpected content, is logged at SEVERE, and instances already
				// created stay in the repository.
				mLogger.log(Level.FINE, "Cannot read indications backup information from file. File cannot be found:" + backupFile, e);
			} catch (Throwable e) {
				mLogger.log(Level.SEVERE, "ERROR: Reading indications backup information failed from file: " + backupFile, e);
			} finally {
				mReadLock.unlock();
			}
		} catch (Throwable t) {
			// Catches anything thrown outside the inner try, such as by the lock or unlock calls.
			mLogger.log(Level.WARNING, "Caught exception reading indications backup information from file {0}:\n{1}", new Object[] {backupFile, t});
		}
		
		return cil.iterator();
	}
	
	/**
	 * Invokes a restore of indication filter information that was saved to a file. Creates a thread
	 * for doing this.
	 */
	public static synchronized void restoreData() {
		if (null == backupDir || backupDir.isEmpty())
		{
			return;
		}
		
		// The synchronized modifier only serialises starting the thread; readData itself runs
		// unsynchronised, and concurrent restores share the read lock.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				readData();
			}
			
		}, "IndicationRestore");
		// A daemon thread does not keep the JVM alive, and the filter iterator readData returns is
		// discarded here.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A wrapper for the {@link #writeData(ProviderHandle)}. Invokes it in a separate thread.
	 * 
	 * @param provHandle
	 *            The provider handle used to read the instances to back up.
	 */
	public static void storeData(final ProviderHandle provHandle) {
		if (null == backupDir || backupDir.isEmpty())
		{
			return;
		}
		
		// Each call starts a new thread; because writeData is synchronized, concurrent writes run
		// one at a time, in no guaranteed order.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				writeData(provHandle);
			}
		}, "IndicationStoreData");
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Writes data to a file so that it can be read back in later.
	 * 
	 * @param provHandle
	 *            The provider handle used to read the instances to back up.
	 */
	private synchronized static void writeData(ProviderHandle provHandle) {
		try {
			final List<CIMInstance> filterList = new ArrayList<CIMInstance>();
			final List<CIMInstance> handlerList = new ArrayList<CIMInstance>();
			final List<CIMInstance> subscriptionList = new ArrayList<CIMInstance>();
			
			// All three enumerations are opened before any is consumed, and they are closed only
			// after all three are drained.
			CloseableIterator<CIMInstance> filterInstances = provHandle.enumerateInstances(opFilter, null);
			CloseableIterator<CIMInstance> handlerInstances = provHandle.enumerateInstances(opHandler, null);
			CloseableIterator<CIMInstance> subscriptionInstances = provHandle.enumerateInstances(opSubscription, null);
			while (filterInstances.hasNext()) {
				CIMInstance ci = filterInstances.next();
				
				// Static filters are left out of the backup, matched by exact class name.
				if (!CN_STATICFILTER.equals(ci.getClassName())) // Don't save statically defined filters
				{
					filterList.add(CommonProviderUtils.cleanSystemName(ci));
				}
			}
			while (handlerInstances.hasNext()) {
				CIMInstance ci = handlerInstances.next();
				handlerList.add(CommonProviderUtils.cleanSystemName(ci));
			}
			
			while (subscriptionInstances.hasNext()) {
				CIMInstance ci = subscriptionInstances.next();
				// Filters and handlers go through cleanSystemName, while subscriptions go through
				// cleanAssociationSystemName.
				subscriptionList.add(CommonProviderUtils.cleanAssociationSystemName(ci));
			}
			filterInstances.close();
			handlerInstances.close();
			subscriptionInstances.close();

			// Adding at indexes 0, 1 and 2 in sequence gives the layout readData expects.
			List<Object> outList = new ArrayList<Object>(3);
			outList.add(INDEX_FILTER_LIST, filterList);
			outList.add(INDEX_HANDLER_LIST, handlerList);
			outList.add(INDEX_SUBSCRIPTION_LIST, subscriptionList);

			// The write lock covers only the file write, so the enumeration above does not block
			// readers. FileOutputStream replaces any earlier backup file.
			mWriteLock.lock();
			try (FileOutputStream fos = new FileOutputStream(backupFile);
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				
				oos.writeObject(outList);
			} catch (Exception e) {
				mLogger.severe("ERROR: Could not write to file: " + backupFile);
			} finally {
				mWriteLock.unlock();
			}
		} catch (WBEMException e) {
			// An enumeration failure stops the method before the file is opened, so the previous
			// backup file stays as it was.
			mLogger.log(Level.SEVERE, "Caught exception trying to read indication information for backup: {0}", new Object[] {e});
		}
	}
}
