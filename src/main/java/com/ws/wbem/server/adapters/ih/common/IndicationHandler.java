package com.ws.wbem.server.adapters.ih.common;

import com.ws.utilities.CipherUtilities;
import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.WSBaseProvider;
import com.ws.wbem.server.services.indication.IndicationDeliveryInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.client.WBEMClient;
import javax.wbem.provider.ProviderHandle;

/**
 * This is a convenience abstract class for other IndicationHandler
 * implementations to inherit from
 * 
 */
public abstract class IndicationHandler extends WSBaseProvider implements com.ws.wbem.jserver.IndicationHandler {

    private final int SUBSCRIPTION_REMOVAL_ACTION_REMOVE = 2;
    private final int SUBSCRIPTION_REMOVAL_ACTION_DISABLE = 3;
    private final int SUBSCRIPTION_STATE_DISABLE = 4;

    protected enum DeliveryStatus {
        SUCCESSFUL, UNSUCCESSFUL, ERROR
    }

    protected final int DEFAULT_RETRIES = 3;
    protected final int DEFAULT_RETRY_WAIT = 30;
    protected final int DEFAULT_SUBSCRIPTION_REMOVAL_ACTION = SUBSCRIPTION_REMOVAL_ACTION_REMOVE;
    /**
     * 30 days in milliseconds: 30 * 86400000 = 2592000000, which is why the long literal is needed
     * so it does not overflow int.
     */
    protected final long DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL = 30 * 24 * 60 * 60 * 1000L;

    // number of times to retry a failed delivery
    protected int mRetries = DEFAULT_RETRIES;

    // number of seconds to wait between retries
    protected int mRetryWait = DEFAULT_RETRY_WAIT;

    // what action to take when subscriptions fail to be delivered. Remove or disable.
    protected int mSubscriptionRemovalAction = DEFAULT_SUBSCRIPTION_REMOVAL_ACTION;

    // client timeout
    protected int mClientTimeout = 3000;

    // CIM property names
    public static final String CPN_DESTINATION = "Destination";
    public static final String CPN_DELIVERYRETRYATTEMPTS = "DeliveryRetryAttempts";
    public static final String CPN_DELIVERYRETRYINTERVAL = "DeliveryRetryInterval";
    public static final String CPN_SUBSCRIPTIONREMOVALACTION = "SubscriptionRemovalAction";
    public static final String CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL = "SubscriptionRemovalTimeInterval";
    public static final String CPN_SUBSCRIPTIONSTATE = "SubscriptionState";

    protected final Logger mLogger = Logger.getLogger("com.ws.wbem.jserver");
    protected WBEMClient mWBEMClient;
    protected boolean mStarted = false;
    protected CIMInstance mInstIndicationHandler;

    protected final Map<String, LinkedBlockingQueue<IndicationDeliveryInfo>> currentIndicationsMap = Collections
            .synchronizedMap(new HashMap<String, LinkedBlockingQueue<IndicationDeliveryInfo>>());

    private static final int DELIVERY_THREADS = 40;

    // core thread count = max threads = 'DELIVERY_THREADS', idle ones end (see the constructor)
    // time to wait until a thread is killed = 60 seconds
    // work queue = an unbounded queue, where tasks beyond the threads wait for one
    // thread factory
    private final ThreadPoolExecutor deliveryExecutor = new ThreadPoolExecutor(DELIVERY_THREADS, DELIVERY_THREADS, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new DaemonThreadFactory());

    protected class FailedSubscriptionInfo {
        private final CIMObjectPath mOpFailedSubscription;
        private final long mSubscriptionFailureTime;

        public FailedSubscriptionInfo(CIMObjectPath opFailedSubscription, long subscriptionFailureTime) {
            mOpFailedSubscription = opFailedSubscription;
            mSubscriptionFailureTime = subscriptionFailureTime;
        }

        public long getFailureTime() {
            return mSubscriptionFailureTime;
        }

        public CIMObjectPath getSubscriptionObjectPath() {
            return mOpFailedSubscription;
        }
    }

    protected  final Map<CIMObjectPath, FailedSubscriptionInfo> mFailedSubscriptionHash = Collections
    .synchronizedMap(new HashMap<CIMObjectPath, FailedSubscriptionInfo>());

    public class FailedSubscriptionMonitorTask implements Runnable {

        public volatile boolean mDone = false;

        public void done() {
            mDone = true;
        }

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String origName = currentThread.getThreadGroup().getName();
            currentThread.setName(origName + ":" + "FailedSubscriptionMonitorTask");

            while (!mDone) {
                long timestamp = System.currentTimeMillis();

                // Iterating values() of a synchronized map is not itself locked, so the walk holds
                // the map's lock against the puts and removes in deliveryFailure.
                synchronized (mFailedSubscriptionHash) {
                    Iterator<FailedSubscriptionInfo> fsIterator = mFailedSubscriptionHash.values().iterator();
                    while (fsIterator.hasNext()) {
                        FailedSubscriptionInfo failedSubscriptionInfo = fsIterator.next();
                        // An entry expires once its failure time plus mSubscriptionRemovalTimeInterval
                        // (milliseconds) has passed; after that, the next failure for the same
                        // subscription counts as a first failure again rather than a repeat.
                        if (timestamp > (failedSubscriptionInfo.getFailureTime() + mSubscriptionRemovalTimeInterval)) {
                            // time to remove this item from this map
                            fsIterator.remove();
                        }
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // do nothing, can't do anything really
                }
            }
        }
    }

    public class DeliverIndicationTask implements Runnable {

        private final String mDestination;
        private LinkedBlockingQueue<IndicationDeliveryInfo> mDeliveryInfoQueue;

        public DeliverIndicationTask(String destination, LinkedBlockingQueue<IndicationDeliveryInfo> deliveryInfoQueue) {
            mDestination = destination;
            mDeliveryInfoQueue = deliveryInfoQueue;
        }

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String origName = currentThread.getThreadGroup().getName();
            currentThread.setName(origName + ":" + "DeliverIndicationTask" + " - " + mDestination);
            boolean moreItems = true;
            Object destinationObject = getDestinationObject(mDestination);

            // loop until the queue goes empty and we clean it up
            while (moreItems) {
                // wait 5 seconds for an indication to be queued up
                if (mDeliveryInfoQueue.isEmpty()) {
                    // Checks once a second for up to 5 seconds, so new work is picked up within
                    // about a second of arriving.
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1 * 1000);
                            if (!mDeliveryInfoQueue.isEmpty()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            // do nothing
                        }
                    }
                }

                // Getting null here means the queue stayed empty through the wait above, so this
                // task ends and its destination entry is dropped from the map, unless one was
                // queued meanwhile.
                IndicationDeliveryInfo indicationDeliveryInfo = mDeliveryInfoQueue.poll();
                if (null == indicationDeliveryInfo) {

                    // lock the map while we clean up any structures
                    synchronized (currentIndicationsMap) {
                        // deliverEvent queued another one since the poll: keep delivering
                        if (!mDeliveryInfoQueue.isEmpty()) {
                            continue;
                        }
                        // getting a null IndicationDeliveryInfo means we timed out
                        moreItems = false;

                        // get rid of the queue, the map and the local variable to help GC
                        mDeliveryInfoQueue = null;
                        // After this, the next deliverEvent for this destination creates a new
                        // queue and starts a new task.
                        currentIndicationsMap.remove(mDestination);
                    }

                    continue;
                }

                CIMInstance indication = indicationDeliveryInfo.getIndication();
                if (null == indication) {
                    mLogger.severe("Trying to deliver a null indication");
                    continue;
                }

                long timestamp = System.currentTimeMillis();
                long lastAttempt = indicationDeliveryInfo.getLastAttemptedDeliveryTime();
                // A last-attempt time of zero means the indication has never been tried, so it is
                // delivered at once.
                if (0 != lastAttempt) {
                    // mRetryWait is in seconds. With the default 30, an item retried less than
                    // 30000 ms ago goes back to the tail of the queue unchanged.
                    if ((timestamp - lastAttempt) < (mRetryWait * 1000)) {
                        // This indicationDeliveryInfo is not ready to receive
                        // another retry yet, put it back on the queue and pick
                        // up another one.
                        mDeliveryInfoQueue.add(indicationDeliveryInfo);

                        // continue on polling until we've met the timeouts
                        // above
                        continue;
                    }
                }

                mLogger.log(Level.FINE, "Attempting to deliver indication {0}" + "to {1}", new Object[] { indication.getObjectPath(),
                        indicationDeliveryInfo.getDestination() });
                DeliveryStatus status = deliverIndication(destinationObject, indication);
                if (DeliveryStatus.SUCCESSFUL != status) {
                    indicationDeliveryInfo.incrementDeliveryAttempts();
                    // The attempt count goes up before this check, so with mRetries = 3 an
                    // indication is tried 4 times in all before deliveryFailure is called.
                    if (indicationDeliveryInfo.getDeliveryAttempts() > mRetries) {
                        // Record the failure
                        mLogger.log(Level.FINE, "Delivery of indication {0} to {1} was " + "unsuccessful and max retries has already been met",
                                new Object[] { indication.getObjectPath(), indicationDeliveryInfo.getDestination() });

                        deliveryFailure(indicationDeliveryInfo, timestamp);
                    } else {
                        mLogger.log(Level.FINE, "Delivery of indication {0}" + "to {1} was unsuccessful, will retry", new Object[] {
                                indication.getObjectPath(), indicationDeliveryInfo.getDestination() });

                        // OK, they've got more retries left, so push this onto
                        // the end of the queue
                        indicationDeliveryInfo.setLastAttemptedDeliveryTime(timestamp);
                        mDeliveryInfoQueue.add(indicationDeliveryInfo);
                    }
                } else {
                    // delivered
                    mLogger.log(Level.FINE, "Successfull delivered indication {0} to {1}", new Object[] { indication.getObjectPath(),
                            indicationDeliveryInfo.getDestination() });
                }
            }
        }
    }

    protected long mSubscriptionRemovalTimeInterval = DEFAULT_SUBSCRIPTION_REMOVAL_TIME_INTERVAL;
    private final FailedSubscriptionMonitorTask mFailedSubscriptionMonitorTask = new FailedSubscriptionMonitorTask();

    private final String CN_INDICATIONSERVICE = "CIM_IndicationService";

    protected TLSInfo mTLSInfo;

    public IndicationHandler() {
        // The monitor runs on the delivery pool for the life of the handler and only stops through
        // shutdown.
        deliveryExecutor.allowCoreThreadTimeOut(true);
        deliveryExecutor.execute(mFailedSubscriptionMonitorTask);
    }

    @Override
    public void deliverEvent(CIMInstance indication, CIMInstance listenerDestinationInstance, CIMInstance subscription) {
        if (!mStarted) {
            mLogger.severe("Tried to deliver HTTP Indication but service is stopped");
            return;
        }

        if (null == indication) {
            mLogger.severe("deliverIndication was called but the specified indication was null");
            return;
        }

        // Destination is the key that groups indications per destination; each distinct string
        // gets its own queue and task.
        String destination = (String) listenerDestinationInstance.getPropertyValue(CPN_DESTINATION);
        if (null == destination) {
            mLogger.log(Level.SEVERE, "Cannot deliver event because \"Destination\" value "
                    + "of the listener instance is null:\n{0}", listenerDestinationInstance);
            return;
        }

        IndicationDeliveryInfo idi = new IndicationDeliveryInfo(UUID.randomUUID().toString(), indication, listenerDestinationInstance, subscription);

        LinkedBlockingQueue<IndicationDeliveryInfo> deliveryInfoQueue = null;
        boolean createdQueue = false;

        // lock the map while we add/enumerate it
        synchronized (currentIndicationsMap) {

            // grab any existing event queues
            deliveryInfoQueue = currentIndicationsMap.get(destination);
            if (null != deliveryInfoQueue) {
                // just add to the existing queue
                deliveryInfoQueue.add(idi);
            } else {

                // create a new LinkedBlockgingQueue
                deliveryInfoQueue = new LinkedBlockingQueue<IndicationDeliveryInfo>();
                deliveryInfoQueue.add(idi);
                currentIndicationsMap.put(destination, deliveryInfoQueue);
                createdQueue = true;
            }
        }

        // if we created a new queue, launch a new task to deliver from it
        if (createdQueue) {
            // The task is started outside the lock; its queue already holds idi, so the first poll
            // will find it.
            DeliverIndicationTask deliverIndicationTask = new DeliverIndicationTask(destination, deliveryInfoQueue);
            deliveryExecutor.execute(deliverIndicationTask);
        }
    }

    protected abstract DeliveryStatus deliverIndication(Object destinationObject, CIMInstance indication);

    protected void deliveryFailure(IndicationDeliveryInfo idi, long timestamp) {
        try {
            // if action is delete or disable
            if ((SUBSCRIPTION_REMOVAL_ACTION_REMOVE == mSubscriptionRemovalAction) ||
                (SUBSCRIPTION_REMOVAL_ACTION_DISABLE == mSubscriptionRemovalAction)) {

                boolean deliberateFailedAttempt = false;
                boolean deleteSubscription = false;
                CIMObjectPath opFailedSubscription = idi.getSubscription().getObjectPath();

                // lock the failed structure while we update it
                synchronized (mFailedSubscriptionHash) {
                    // A subscription is removed or disabled only on its second exhausted delivery
                    // within the removal interval; the first one just records the failure time.
                    // The entry is removed here either way, so a third failure starts the count
                    // over.
                    if (mFailedSubscriptionHash.containsKey(opFailedSubscription)) {
                        // get rid of the existing warning because we're
                        // about
                        // ready to call it deliberate
                        // and then remove it
                        deliberateFailedAttempt = true;
                        mFailedSubscriptionHash.remove(opFailedSubscription);
                    } else {
                        
                        mFailedSubscriptionHash.put(opFailedSubscription, new FailedSubscriptionInfo(opFailedSubscription, timestamp));
                    }
                }

                // if we found a previous failed delivery
                if (deliberateFailedAttempt) {
                    if (SUBSCRIPTION_REMOVAL_ACTION_REMOVE == mSubscriptionRemovalAction) {
                        // we're definately going to need to delete
                        deleteSubscription = true;
                    } else if (SUBSCRIPTION_REMOVAL_ACTION_DISABLE == mSubscriptionRemovalAction) {
                        CIMInstance currentSubscription = idi.getSubscription();
                        // modify the subscription disabling it.
                        try {
                            mLogger.log(Level.WARNING, "Indication Subscription, {0}, is being " + "disabled because indication could not be delivered",
                                    opFailedSubscription);

                            // create a new instance that has the
                            // SubscriptionState
                            // not included and then add it back with state
                            // set
                            // to disabled
                            ArrayList<CIMProperty> propertyList = new ArrayList<CIMProperty>();
                            for (CIMProperty property : currentSubscription.getProperties()) {
                                if (!property.getName().equalsIgnoreCase(CPN_SUBSCRIPTIONSTATE)) {
                                    propertyList.add(property);
                                }
                            }

                            // make the subscription state 'Disabled'
                            propertyList.add(new CIMProperty(CPN_SUBSCRIPTIONSTATE, CIMDataType.UINT16_T, new UnsignedInteger16(
                                    SUBSCRIPTION_STATE_DISABLE), false));

                            CIMInstance modifiedSubscription = new CIMInstance(currentSubscription.getObjectPath(), propertyList
                                    .toArray(new CIMProperty[propertyList.size()]));

                            // request the subscriptionState is what we're
                            // changing
                            mWBEMClient.modifyInstance(modifiedSubscription, new String[] { CPN_SUBSCRIPTIONSTATE });
                        } catch (WBEMException wbem) {
                            mLogger.log(Level.SEVERE, "Tried to set SubscriptionState to disabled for IndicationSubscription:\n{0}\nbut "
                                    + "ModifyInstance method failed with exception:\n{1}", new Object[] { opFailedSubscription, wbem });
                        }
                    }

                    if (deleteSubscription) {
                        try {
                            // delete the subscription because it has failed a
                            // second time
                            mLogger.log(Level.WARNING, "Indication Subscription, {0}, is being "
                                    + "removed because indication could not be delivered", opFailedSubscription);

                            mWBEMClient.deleteInstance(opFailedSubscription);
                        } catch (WBEMException wbem) {
                            mLogger.log(Level.SEVERE, "Tried to delete IndicationSubscription:\n{0}  " + "because of a failed delivery but caught "
                                    + "WBEMException:\n\t{1}", new Object[] { opFailedSubscription, wbem });
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // log the exception BUT DON'T LET IT OUT!
            mLogger.log(Level.SEVERE, "Caught exception trying to handle failed indication delivery", t);
        }
    }

    protected abstract Object getDestinationObject(String destination);

    public void initialize(ProviderHandle handle) {
        mWBEMClient = handle;
    }

    public void refreshIndicationServiceValues() {
        // Get the pertinent properties from the IndicationService instance
        try {
            // Reads the indication service settings from the interop namespace.
            CIMObjectPath op = new CIMObjectPath(null, null, null, "interop", CN_INDICATIONSERVICE, null);
            CloseableIterator<CIMInstance> instances = mWBEMClient.enumerateInstances(op, null);

            // use the first instance
            if (instances.hasNext()) {
                refreshIndicationServiceValues(instances.next());
            }
            instances.close();
        } catch (WBEMException e) {
            // Only the retry count and wait are reset on failure; the removal action and the
            // removal interval keep their current values.
            mLogger.log(Level.INFO, "Caught exception trying to retrieve indication service to " + "get ReliableIndications values", e);
            // assume the default values
            mRetries = DEFAULT_RETRIES;
            mRetryWait = DEFAULT_RETRY_WAIT;
        }
    }

    @Override
    public void refreshIndicationServiceValues(CIMInstance settings) {

        if (null != settings) {

            // Get the number of delivery retries
            UnsignedInteger16 deliveryRetryAttempts = (UnsignedInteger16) settings.getPropertyValue(CPN_DELIVERYRETRYATTEMPTS);
            if (null != deliveryRetryAttempts) {
                mRetries = deliveryRetryAttempts.intValue();
            }

            // Get the seconds interval between retries
            UnsignedInteger32 deliveryRetryInterval = (UnsignedInteger32) settings.getPropertyValue(CPN_DELIVERYRETRYINTERVAL);
            if (null != deliveryRetryInterval) {
                // Seconds; it is multiplied by 1000 when compared with millisecond timestamps.
                mRetryWait = deliveryRetryInterval.intValue();
            }

            // Get what action to take when the delivery fails a the given
            // number of retries
            UnsignedInteger16 subscriptionRemovalAction = (UnsignedInteger16) settings.getPropertyValue(CPN_SUBSCRIPTIONREMOVALACTION);
            if (null != subscriptionRemovalAction) {
                mSubscriptionRemovalAction = subscriptionRemovalAction.intValue();
            }

            // Get what time frame that the repeated failure must occur in
            // for the subscription to be removed
            UnsignedInteger32 subscriptionRemovalTimeInterval = (UnsignedInteger32) settings.getPropertyValue(CPN_SUBSCRIPTIONREMOVALTIMEINTERVAL);
            if (null != subscriptionRemovalTimeInterval) {
                // Given in seconds, kept in milliseconds as the default is.
                mSubscriptionRemovalTimeInterval = subscriptionRemovalTimeInterval.longValue() * 1000;
            }
        }
    }
    
    protected void refreshTLSInfo() {
        // Any earlier TLS settings are cleared first, so any failure below leaves mTLSInfo null.
        if (mStarted) {
            mTLSInfo = null;
            if (null != mInstIndicationHandler) {
                CIMObjectPath opHandler = mInstIndicationHandler.getObjectPath();

                try {

                    // get the SettingData associated with this handler
                    CloseableIterator<CIMInstance> iterCimObj = mHandle.associatorInstances(opHandler, "CIM_ElementSettingData",
                            "CIM_SettingData", "ManagedElement", "SettingData", null);
                    if (iterCimObj.hasNext()) {
                        CIMInstance instSettingData = iterCimObj.next();

                        // If any cipher fails validation, no TLSInfo is built at all.
                        String[] ciphers = (String[])instSettingData.getPropertyValue("EnabledCipherSuites");
                        String badCiphers = CipherUtilities.validateCiphers(ciphers);
                        if (null != badCiphers) {
                            mLogger.log(Level.SEVERE, "the SettingData instance, {0}, contains " + "the following invalid ciphers: {1}",
                                    new Object[] { instSettingData.getObjectPath(), badCiphers });
                        } else {
                            String baseDir = JServerProperties.getBasedir();

                            // get the client authentication flag
                            Boolean bl = (Boolean) instSettingData.getPropertyValue("MutualAuthenticationRequired");
                            // Client authentication defaults to off and host name checking to on
                            // when the property is missing.
                            boolean clientAuth = (null != bl) ? bl : false;

                            bl = (Boolean) instSettingData.getPropertyValue("ValidateCertHostName");
                            boolean checkHostname = (null != bl) ? bl : true;

                            String trustStoreFile = null;

                            // get the keystore file
                            String keyStoreFile = (String) instSettingData.getPropertyValue("KeyStoreFile");
                            if (null != keyStoreFile) {
                                // The {0} placeholder in the path is replaced with the server base
                                // directory.
                                keyStoreFile = MessageFormat.format(keyStoreFile,baseDir);
                            }

                            // get the truststore file
                            trustStoreFile = (String) instSettingData.getPropertyValue("TrustStoreFile");
                            if (null != trustStoreFile) {
                                trustStoreFile = MessageFormat.format(trustStoreFile,baseDir);
                            }

                            // set the keystore password
                            String keyStorePassword = (String) instSettingData.getPropertyValue("KeyStorePassword");

                            // decrypt the password if we need to
                            String decryptedPassword = null;
                            try {
                                decryptedPassword = TLSInfo.decryptPassword(keyStorePassword);
                            } catch (Exception e) {
                                mLogger.log(Level.WARNING, "Could not decrypt keystore password in "
                                        + "SettingData instance {0}", new Object[] {
                                        instSettingData.getObjectPath() });
                            }

                            // TLSInfo is only built when a password is obtained; otherwise
                            // mTLSInfo stays null.
                            if (null != decryptedPassword) {
                                mTLSInfo = new TLSInfo(clientAuth, checkHostname, keyStoreFile, decryptedPassword, trustStoreFile, ciphers);
                            }
                            
                        }
                    } else {
                        mLogger.log(Level.WARNING, "Could not find SettingData instance for {0}", opHandler.getObjectName());
                    }
                    iterCimObj.close();
                } catch (WBEMException e) {
                    Object[] logArgs = { opHandler, e };
                    mLogger.log(Level.SEVERE, "Caught exception getting SettingData that is associated to {0}: {1} ", logArgs);
                }
            }
        }
    }

    public void shutdown() {
        // shutdown the failed subscription monitor and the executor
        mFailedSubscriptionMonitorTask.done();
        deliveryExecutor.shutdown();
    }

    public void start(CIMInstance indicationHandler) {
        mInstIndicationHandler = indicationHandler;
        // The started flag is set before the service values are read, so deliverEvent may accept
        // indications while the defaults are still in effect.
        mStarted = true;
        refreshIndicationServiceValues();
    }

    public void stop() {
        // This only blocks new deliverEvent calls; tasks already running keep delivering what is
        // queued.
        mStarted = false;
    }

}
