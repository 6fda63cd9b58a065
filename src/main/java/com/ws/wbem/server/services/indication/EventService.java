package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.DaemonThreadFactory;
import com.ws.wbem.jserver.IndicationHandler;
import com.ws.wbem.jserver.JServerEventService;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;
import com.ws.wbem.profiles.dmtf.indications.IndicationsBackupStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger64;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

import org.wbemservices.wbem.query.SelectList;
import org.wbemservices.wbem.repository.ReadersWriter;

/**
 * Routes indications to subscriptions. Filters are indexed per class in classFilterMap, and
 * repeat-notification state per subscription is kept in mRepeatNotificationInfoHash.
 */
public class EventService implements JServerEventService {
  private static final String CN_INDICATIONFILTER = "cim_indicationfilter";
  private static final String CN_INDICATIONSUBSCRIPTION = "cim_indicationsubscription";
  public static final String CPN_DESTINATION = "Destination";
  private static final String CPN_FILTER = "Filter";
  private static final String CPN_HANDLER = "Handler";
  private static final String CPN_NAME = "Name";
  public static final String CPN_REPEATNOTIFICATIONCOUNT = "RepeatNotificationCount";
  public static final String CPN_REPEATNOTIFICATIONINTERVAL = "RepeatNotificationInterval";
  public static final String CPN_REPEATNOTIFICATIONGAP = "RepeatNotificationGap";
  private static final String CPN_SOURCENAMESPACE = "SourceNameSpace";
  private static final String CPN_SOURCENAMESPACES = "SourceNameSpaces";
  public static final String CPN_SUBSCRIPTIONSTATE = "SubscriptionState";
  private final int SUBSCRIPTION_STATE_DISABLE = 4;
  public static final UnsignedInteger16 SUBSCRIPTION_STATE_DISABLED
      = new UnsignedInteger16(4);
  private static final int INDICATION_THREADS = 40;
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. A repeat-notification entry is rechecked against the
   * repository once this much time has passed since its last check.
   */
  private static final long MAX_VERIFICATION_TIME = 24 * 60 * 60 * 1000; // 24 hours - 24 hours * 60 mins * 60 seconds * 1000 milliseconds
  /**
   * Guards classFilterMap. addClassFilter and removeClassFilter take the write lock, and
   * getClassFilters takes the read lock.
   */
  private final ReadersWriter classFilterLock = new ReadersWriter();
  /**
   * The key is "namespace:class" in lower case with no leading slash. The value always holds
   * LCLISTSIZE lists, one per IndicationType offset.
   */
  private final Map<String, ArrayList<ArrayList<SubActivation>>> classFilterMap = new HashMap<String, ArrayList<ArrayList<SubActivation>>>();
  public HashMap<String, FilterActivation> filterActivations = new HashMap<String, FilterActivation>();
  /**
   * Number of per-type slots in each classFilterMap entry. Every IndicationType offset used as an
   * index must be below this.
   */
  private static final int LCLISTSIZE = 8;
  // provides access to providers
  protected ProviderHandle mProviderHandle = null;
  /**
   * Protected repeatNotificationInfoHash
   * <br />
   * This hash holds RepeatNotificationInfo objects that contain info about the last indication
   * delivered for a subscription.
   */
  protected final Map<CIMObjectPath, RepeatNotificationInfo> mRepeatNotificationInfoHash;
  private final ThreadPoolExecutor indicationExecutor;
  private static EventService mEventService;
  private final RepeatNotificationMonitorTask repeatNotificationMonitorTask;
  private final String mInteropNamespace;
  private Logger mLogger;
  public WBEMServer mServer;

  /**
   * getEventService - returns the static reference to the EventService
   */
  public static EventService getEventService() {
    return mEventService;
  }

  public EventService() {
    mInteropNamespace = JServerProperties.getInteropNamespace();
    // One pool thread is taken for the whole life of the service by RepeatNotificationMonitorTask.
    // That leaves INDICATION_THREADS - 1 = 39 threads for delivering indications.
    indicationExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(INDICATION_THREADS, new DaemonThreadFactory());
    // This is a synchronized map, but check-then-put sequences still lock on the map itself so
    // that two threads cannot both create an entry for the same subscription.
    mRepeatNotificationInfoHash = Collections.synchronizedMap(new HashMap<CIMObjectPath, RepeatNotificationInfo>());
    repeatNotificationMonitorTask = new RepeatNotificationMonitorTask();
    indicationExecutor.execute(repeatNotificationMonitorTask);
    // Set last, so getEventService returns null until the first instance has finished
    // constructing.
    mEventService = this;
  }

  private void activateFilters() {
    // Runs on its own daemon thread so that initialize returns without waiting for the provider
    // enumeration. The thread does not keep the JVM alive.
    Thread activateFiltersThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          CIMObjectPath path = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), CN_INDICATIONFILTER, null);
          // Filters stored in the repository are activated first. Those read from
          // IndicationsBackupStore follow.
          Iterator filters = mProviderHandle.enumerateInstances(path, null);
          if (filters.hasNext()) {
            activateFilters(filters, false);
          }
          filters = IndicationsBackupStore.readData();
          if (filters.hasNext()) {
            activateFilters(filters, true);
          }
        } catch (WBEMException e) {
          mLogger.log(Level.SEVERE, "Indication Service failed to activate filters", e);
        }
      }
    }, "ActivateFilters");
    activateFiltersThread.setDaemon(true);
    activateFiltersThread.start();
  }

  /**
   * Activates each filter that has at least one enabled subscription. For backup data,
   * subscriptions whose handler is transient are kept instead of being deleted. A filter whose
   * references cannot be read is skipped. Any other WBEMException is logged and ends that filter
   * only; the pass goes on with the next one.
   */
  protected void activateFilters(Iterator<CIMInstance> filters, boolean fromBackup) throws WBEMException {
    CIMObjectPath iiPath = new CIMObjectPath(null, null, null, JServerProperties.getInteropNamespace(), CN_INDICATIONFILTER, null);
    CIMObjectPath isPath = new CIMObjectPath(null, null, null, iiPath.getNamespace(), CN_INDICATIONSUBSCRIPTION, null);
    try {
      while (filters.hasNext()) {
        CIMInstance i = filters.next();
        CIMObjectPath op = new CIMObjectPath(null, null, null, iiPath.getNamespace(), i.getClassName(), i.getKeys());
        Iterator subsIt;
        try {
          subsIt = mProviderHandle.referenceInstances(op, isPath.getObjectName(), "", null);
        } catch (WBEMException e) {
          continue;
        }
        // Holds handler and subscription instances in pairs, in that order. The iteration from the
        // line that takes the handler instance onward relies on this pairing.
        ArrayList<CIMInstance> subsList = new ArrayList<CIMInstance>();
        while (subsIt.hasNext()) {
          CIMInstance ci = (CIMInstance) subsIt.next();
          boolean activateList = false;
          CIMObjectPath subOp = ci.getObjectPath();
          // extract key values to find handler
          CIMObjectPath handlerPath = null;
          for (int j = 0; j < subOp.getKeys().length; j++) {
            CIMProperty key = subOp.getKeys()[j];
            if (key.getName().equalsIgnoreCase(CPN_HANDLER)) {
              try {
                handlerPath = (CIMObjectPath) key.getValue();
              } catch (NullPointerException e) {
              }
            }
          }
          // A handler with PersistenceType 3 marks the subscription as transient. When loading
          // from the repository, both the subscription and its handler are removed. A failure to
          // delete the handler is ignored.
          if (!checkPersist(handlerPath) && !fromBackup) {// transient subscription - force delete
            mProviderHandle.deleteInstance(subOp);
            try {
              mProviderHandle.deleteInstance(handlerPath);
            } catch (WBEMException e) {
            }
          } else {// permanent subscription - make sure it is enabled
            CIMInstance subscrInst = mProviderHandle.getInstance(subOp, null);
            // A subscription whose SubscriptionState is 4 (disabled) is left inactive. A missing
            // state counts as enabled.
            if (!SUBSCRIPTION_STATE_DISABLED.equals(subscrInst.getPropertyValue(CPN_SUBSCRIPTIONSTATE))) {
              subsList.add(mProviderHandle.getInstance(handlerPath, null));
              subsList.add(subscrInst);
              activateList = true;
            }
          }
          // Only enabled subscriptions that were added to the list are activated
          if (activateList) {
            String sourceNamespace = null;
            String[] sourceNamespaces = null;
            try {
              sourceNamespace = (String) i.getProperty(CPN_SOURCENAMESPACE).getValue();
            } catch (NullPointerException e) {
            }
            try {
              sourceNamespaces = (String[]) i.getProperty(CPN_SOURCENAMESPACES).getValue();
            } catch (NullPointerException e) {
            }
            // Namespace fallback order: SourceNameSpaces if set, otherwise SourceNameSpace,
            // otherwise the filter's own namespace. After this step sourceNamespaces is never null
            // and has at least one element.
            if (null == sourceNamespace && null == sourceNamespaces) {
              sourceNamespaces = new String[]{op.getNamespace()};
            } else if (null == sourceNamespaces) {
              sourceNamespaces = new String[]{sourceNamespace};
            } else if (null != sourceNamespace && !Arrays.asList(sourceNamespaces).contains(sourceNamespace)) {
            }
            // Taken only when the filter watches some namespace other than the one it is defined
            // in. The namespace names are compared case-insensitively.
            if (sourceNamespaces.length > 1 || !sourceNamespaces[0].equalsIgnoreCase(op.getNamespace())) {
              // We are watching for indications from more than just the namespace where the filter is defined
              Set nsSet = new HashSet();
              CIMObjectPath nsPath = new CIMObjectPath(
                  null,
                  null,
                  null,
                  mInteropNamespace,
                  "CIM_Namespace",
                  null);
              Iterator result = mProviderHandle.enumerateInstances(nsPath, null);
              while (result.hasNext()) {
                CIMInstance nsInst = (CIMInstance) result.next();
                CIMObjectPath objPath = nsInst.getObjectPath();
                CIMProperty prop = objPath.getKey(CPN_NAME);
                nsSet.add(((String) prop.getValue()).toLowerCase());
              }
              for (String sourceNamespace1 : sourceNamespaces) {
                if (!nsSet.contains(sourceNamespace1.toLowerCase())) {
                }
              }
            }
            // activate subscription(s)
            Iterator isIt = subsList.iterator();
            // The first two elements are one handler and its subscription, taken in the order they
            // were added to subsList.
            CIMInstance indicationInstance = (CIMInstance) isIt.next();
            CIMInstance subscriptionInstance = (CIMInstance) isIt.next();
            // Filters are keyed by their Name property, so two filters with the same Name share
            // one FilterActivation.
            String uniqueKey = (String) i.getPropertyValue(CPN_NAME);
            FilterActivation parent = filterActivations.get(uniqueKey);
            if (null == parent) {
              // activate parent and subscription
              parent = new FilterActivation(op, i, this, sourceNamespaces);
              // The parent is run before its first subscription is activated. It is registered in
              // filterActivations only after that step.
              parent.run();
              parent.activate(indicationInstance, subscriptionInstance);
              filterActivations.put(uniqueKey, parent);
              // if there are more than one subscription in array - activate children
              while (isIt.hasNext()) {
                // Each step consumes one handler and one subscription. This relies on subsList
                // always having an even size.
                parent.activateSubscription((CIMInstance) isIt.next(), (CIMInstance) isIt.next());
              }
            }// parent != null
            else {// parent already exists, so activate subscriptions to it
              while (isIt.hasNext()) {
                parent.activateSubscription((CIMInstance) isIt.next(), (CIMInstance) isIt.next());
              }
            }
          }//activate
        }//subsIt
      }//filters iterator
    } catch (WBEMException e) {
      mLogger.log(Level.SEVERE, "Indication Service failed to activate a filter", e);
      activateFilters(filters, fromBackup);
    }
  }

  /**
   * addClassFilter - adds the specified SubActivation object to the list of SubActivations related to the specified className
   *
   * @param className  - the name of the class that the SubActivation object is for
   * @param sa         - the SubActivation object
   * @return true if this is the first entry in the array list for the specified className, false otherwise
   */
  boolean addClassFilter(String className, SubActivation sa) {
    // Records sa in the slot for its indication type. Returns true when that slot was empty before
    // the add, that is, when this is the first filter of that type on the class.
    ArrayList<SubActivation> lcl;
    boolean firstFilterOnClass = false;
    classFilterLock.writeLock();
    try {
      ArrayList al = classFilterMap.get(fixNamespace(className));
      int offset = sa.getIndicationType().getOffset();
      if (offset < 0) {
        // A negative offset is clamped to slot 0 instead of failing the index lookup.
        offset = 0;
      }
      if (al == null) {
        // A new class entry always gets all LCLISTSIZE slots, so later lookups by offset never go
        // out of range.
        al = new ArrayList<ArrayList<SubActivation>>();
        for (int i = 0; i < LCLISTSIZE; i++) {
          lcl = new ArrayList<SubActivation>();
          al.add(lcl);
        }
        ((ArrayList<SubActivation>) al.get(offset)).add(sa);
        classFilterMap.put(fixNamespace(className), al);
        firstFilterOnClass = true;
      } else {
        lcl = (ArrayList<SubActivation>) al.get(offset);
        if (lcl.size() == 0) {
          /**
           * The first entry on this list for this class
           */
          firstFilterOnClass = true;
        }
        lcl.add(sa);
      }
    } finally {
      classFilterLock.writeUnlock();
    }
    return firstFilterOnClass;
  }

  /**
   * Returns false only when the instance has PersistenceType 3. A missing property or value is
   * treated as 2 and counts as persistent. Any exception, including a lookup failure, also counts
   * as persistent.
   */
  private boolean checkPersist(CIMObjectPath path) {
    boolean persist = true;
    try {
      CIMProperty prop = mProviderHandle.getInstance(path, null).getProperty("PersistenceType");
      Object value = null;
      int ptype = 2;
      if (null != prop) {
        value = prop.getValue();
        if (null != value) {
          ptype = ((UnsignedInteger16) value).intValue();
        }
      }
      if (3 == ptype) {
        mLogger.info("Persistence type is TRANSIENT ");
        persist = false;
      } else {
        mLogger.info("Request to remove permanent subscription ignored");
      }
    } catch (Exception e) {
      mLogger.log(Level.SEVERE, "Exception checking PersistenceType, using PERMANENT", e);
    }
    return persist;
  }

  /**
   * Makes this instance unusable, releasing any resources associated with it.
   */
  @Override
  public void close() {
    // Stops the monitor loop, then interrupts the pool. After this, deliverEvent is rejected by
    // the executor.
    repeatNotificationMonitorTask.done();
    indicationExecutor.shutdownNow();
  }

  /**
   * Calling this method queues the indication for delivery.
   *
   * @param ci                    the indication instance
   * @param indicationSubList     the array of IndicationSubscription instances that indicate where
   *                              the client wants to be notified for this event. If null, the event service will
   *                              get the IndicationSubscriptions associated w/ each of the filters that match the
   *                              indication instance
   */
  @Override
  public void deliverEvent(CIMInstance ci, CIMInstance[] indicationSubList) {
    // A null indication is only logged. It is never queued.
    if (null == ci) {
      mLogger.severe("Event service cannot deliver indication because specified indication is null");
    } else {
      IndicationDeliverer id = new IndicationDeliverer(ci, indicationSubList);
      indicationExecutor.execute(id);
    }
  }

  private void deliverEventToIndicationHandler(CIMInstance ci, CIMInstance listenerInstance,
                                               CIMInstance subscription, IndicationHandler ihaHandle) {
    if (ihaHandle != null) {
      ihaHandle.deliverEvent(ci, listenerInstance, subscription);
    } else {
      mLogger.log(Level.SEVERE, "Provider trying to deliver event but there is no IndicationHandlers registered to indication service");
    }
  }

  /**
   * determineIndicationType - returns the indication type of the specified indication class,
   * Process if it is none of the known types.
   *
   * @param namespace
   * @param className
   */
  public IndicationType determineIndicationType(String namespace, String className) {
    IndicationType type = IndicationType.getIndicationTypeByClassName(className);
    if (null == type) {
      type = IndicationType.Process;
      if (isTypeOf(namespace, className, IndicationType.InstanceModification.getClassName())) {
        type = IndicationType.InstanceModification;
      } else if (isTypeOf(namespace, className, IndicationType.InstanceDeletion.getClassName())) {
        type = IndicationType.InstanceDeletion;
      } else if (isTypeOf(namespace, className, IndicationType.InstanceCreation.getClassName())) {
        type = IndicationType.InstanceCreation;
      } else if (isTypeOf(namespace, className, IndicationType.InstanceMethodCall.getClassName())) {
        type = IndicationType.InstanceMethodCall;
      } else if (isTypeOf(namespace, className, IndicationType.InstanceRead.getClassName())) {
        type = IndicationType.InstanceRead;
      } else if (isTypeOf(namespace, className, IndicationType.ClassCreation.getClassName())) {
        type = IndicationType.ClassCreation;
      } else if (isTypeOf(namespace, className, IndicationType.ClassDeletion.getClassName())) {
        type = IndicationType.ClassDeletion;
      } else if (isTypeOf(namespace, className, IndicationType.ClassModification.getClassName())) {
        type = IndicationType.ClassModification;
      }
    }
    return type;
  }

  /**
   * fixNamespace
   * <br />
   * The keys in the classFilterMap have no initial slash (/) on the namespace.
   * fixNamespace removes the initial slash from a name that still has one.
   *
   * @param name
   */
  private String fixNamespace(String name) {
    // Only one leading slash is removed. For example, "/root/cimv2:cim_foo" becomes
    // "root/cimv2:cim_foo".
    if (name.startsWith("/")) {
      name = name.substring(1, name.length());
    }
    return name;
  }

  /**
   * Returns a copy of the slot list stored in classFilterMap, taken under the read lock. Returns
   * null when no filter exists for the class.
   */
  List<SubActivation> getClassFilters(String namespace, String className,
                                      String indicationClassName) {
    // The key is lower-cased here. Callers of addClassFilter and removeClassFilter must pass keys
    // in the same form for the lookups to match.
    String composite = namespace.toLowerCase() + ":" + className.toLowerCase();
    IndicationType type = determineIndicationType(namespace, indicationClassName);
    classFilterLock.readLock();
    try {
      final List l = classFilterMap.get(fixNamespace(composite));
      if (l == null) {
        mLogger.log(Level.WARNING, "Could not find class filter list for class: " + fixNamespace(composite));
        return null;
      }
      return new ArrayList<SubActivation>((List<SubActivation>) l.get(type.getOffset()));
    } finally {
      classFilterLock.readUnlock();
    }
  }

  /**
   * handleRepeatNotification.
   * <br />
   * This method stores a {@link RepeatNotificationInfo} instance in the {@link #mRepeatNotificationInfoHash}
   * for the specified subscription.
   *
   * @param policy                   The RepeatNotificationPolicy (cannot be null).
   * @param indication               The Indication instance (cannot be null).
   * @param listener                 The ListenerDestination instance for the subscription (cannot be null).
   * @param subscription             The Subscription instance (cannot be null).
   * @param indicationHandlerOMA The IndicationHandler for the protocol specified by the listener (cannot be null).
   */
  public void handleRepeatNotification(RepeatNotificationPolicy policy,
                                       CIMInstance indication,
                                       CIMInstance listener,
                                       CIMInstance subscription,
                                       IndicationHandler indicationHandlerOMA) {

    // IndicationDeliverer.deliverEvent comes here for every policy other than None.
    boolean newInfo = false;
    long now = System.currentTimeMillis();
    RepeatNotificationInfo info = null;
    synchronized (mRepeatNotificationInfoHash) {
      info = mRepeatNotificationInfoHash.get(subscription.getObjectPath());
      if (null == info) {
        info = new RepeatNotificationInfo(
            policy,
            indication,
            listener,
            subscription,
            indicationHandlerOMA,
            now);
        mRepeatNotificationInfoHash.put(subscription.getObjectPath(), info);
        newInfo = true;
      }
    }

    // Under Suppress, the first indication for a subscription is delivered at once. Under Delay,
    // it is only stored, and delivery waits until the count is exceeded.
    if (newInfo) // new info for this subscription
    {
      if (policy == RepeatNotificationPolicy.Suppress) {
        deliverEventToIndicationHandler(
            indication,
            listener,
            subscription,
            indicationHandlerOMA);
      }
    } else {
      info.indicationTriggered(indication, now);
    }
  }

  @Override
  public void initialize(WBEMServer server, ProviderHandle handle, Logger log) {
    log.info("Initializing Event Service");
    mLogger = log;
    mProviderHandle = handle;
    this.mServer = server;
    // Needs mLogger and mProviderHandle, so it must run after they are assigned.
    activateFilters();
  }

  /**
   * True if the class names are equal ignoring case, or if subClassName appears among the
   * subclasses of superClassName (the deep enumeration of classes). A repository error yields
   * false.
   */
  private boolean isTypeOf(String namespace, String subClassName, String superClassName) {
    if (subClassName.equalsIgnoreCase(superClassName)) {
      return true;
    }
    try {
      CIMObjectPath op = new CIMObjectPath(null, null, null, namespace, superClassName, null);
      CloseableIterator ci = mProviderHandle.enumerateClasses(op, true, false, true);
      while (ci.hasNext()) {
        CIMClass cc = (CIMClass) ci.next();
        if (subClassName.equalsIgnoreCase(cc.getName())) {
          ci.close();
          return true;
        }
      }
      ci.close();
    } catch (WBEMException e) {
      return false;
    }
    return false;
  }

  /**
   * removeClassFilter - removes the specified FilterActivation object from the list of FilterActivations related to the specified className
   *
   * @param className - the name of the class that this FilterActivation object corresponds to
   * @param sa        - the FilterActivation object to remove from the list
   * @return true if this was the only entry in the array list for the specified className, false otherwise
   */
  boolean removeClassFilter(String className, SubActivation sa) {
    ArrayList<SubActivation> lcl;
    boolean lastFilterOnClass = false;
    classFilterLock.writeLock();
    try {
      int offset = sa.getIndicationType().getOffset();
      ArrayList al = classFilterMap.get(fixNamespace(className));
      // An unknown class is a no-op and returns false.
      if (al == null) {
        return false;
      }
      lcl = (ArrayList<SubActivation>) al.get(offset);
      lcl.remove(sa);
      if (lcl.size() == 0) {
        lastFilterOnClass = true;
      }
      // check if we can remove the entire entry from the MAP
      int i = 0;
      // The loop stops at the first non-empty slot. Only when i reaches LCLISTSIZE are all slots
      // empty.
      for (; i < LCLISTSIZE; i++) {
        lcl = (ArrayList<SubActivation>) al.get(i);
        if (lcl.size() != 0) {
          break;
        }
      }
      if (i == LCLISTSIZE) {
        classFilterMap.remove(fixNamespace(className));
      }
    } finally {
      classFilterLock.writeUnlock();
    }
    return lastFilterOnClass;
  }

  @Override
  public void reset()
      throws WBEMException {
  }

  /**
   * RepeatNotificationMonitorTask - this class is run by a separate thread from the
   * Indication Delivery thread pool.  Once a second it goes through the
   * RepeatNotificationInfo entries; an entry whose subscription has not been verified
   * for MAX_VERIFICATION_TIME is purged if the subscription is disabled or no longer
   * exists, otherwise its verified time is reset.
   */
  public class RepeatNotificationMonitorTask implements Runnable {
    /**
     * Written by done() and read by the loop on another thread; volatile, so the loop sees it.
     */
    volatile Boolean mDone = false;

    /**
     * done
     * <p/>
     * This method must be called before the thread pool is shutdown.
     */
    public void done() {
      mDone = true;
    }

    /**
     * run
     * <p/>
     * This is the main run method for this thread.  It loops until done() is called,
     * sleeping one second after each pass.
     */
    @Override
    public void run() {
      // The name gets the thread-group prefix, so that this thread is identifiable inside the
      // pool.
      Thread.currentThread().setName(Thread.currentThread().getThreadGroup().getName() + ":RepeatNotificationMonitorTask");

      while (!mDone) {
        /**
         * Repeat notifications
         * Each RepeatNotificationPolicy is managed by creating an instance of
         * RepeatNotificationInfo and storing that in a HashMap for that subscription.
         */
        long now = System.currentTimeMillis();
        // Iterates a snapshot so that the repository calls below run without holding the map lock.
        HashMap<CIMObjectPath, RepeatNotificationInfo> hash = new HashMap<CIMObjectPath, RepeatNotificationInfo>(mRepeatNotificationInfoHash);
        for (Map.Entry<CIMObjectPath, RepeatNotificationInfo> infoEntry : hash.entrySet()) {
          RepeatNotificationInfo info = infoEntry.getValue();

          long lastVerifiedTime = info.getVerifiedTime();
          // Each entry is rechecked at most once per MAX_VERIFICATION_TIME. Entries younger than
          // that are only written back.
          if (now - lastVerifiedTime > MAX_VERIFICATION_TIME) {
            // This block of code removes the RepeatNotificationInfo object from the hash if
            // its subscription is disabled or no longer exists, and resets the verified time otherwise.
            try {
              CIMObjectPath path = info.getSubscriptionObjectPath();
              CIMInstance ci = mProviderHandle.getInstance(path, null);
              // The entry is removed when SubscriptionState is 4 (disabled). A null state keeps
              // it.
              if (null != ci.getPropertyValue(CPN_SUBSCRIPTIONSTATE) &&
                  ((UnsignedInteger16) ci.getPropertyValue(CPN_SUBSCRIPTIONSTATE)).intValue() == SUBSCRIPTION_STATE_DISABLE) {
                synchronized (mRepeatNotificationInfoHash) {
                  mRepeatNotificationInfoHash.remove(infoEntry.getKey());
                  continue;
                }
              }
            } catch (WBEMException e) {
              // Only CIM_ERR_NOT_FOUND purges the entry. Any other error falls through and resets
              // the verified time.
              if (e.getID() == WBEMException.CIM_ERR_NOT_FOUND) {
                // subscription does not exist - purge the info entry
                synchronized (mRepeatNotificationInfoHash) {
                  mRepeatNotificationInfoHash.remove(infoEntry.getKey());
                  continue;
                }
              }
            }
            info.resetVerifiedTime();
          }

          synchronized (mRepeatNotificationInfoHash) {
            // Writes the snapshot entry back into the shared map.
            mRepeatNotificationInfoHash.put(infoEntry.getKey(), info);
          }
        }

        try {
          // Each pass is followed by a one-second pause. An interrupt only shortens the pause, and
          // mDone alone ends the loop.
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Per-subscription repeat-notification state. Times are in milliseconds, and counts are numbers
   * of indications seen in the current interval.
   */
  protected class RepeatNotificationInfo {
    private CIMInstance mFirstDeliveryInstance;
    private final CIMInstance mInstListener;
    private final CIMInstance mInstSubscription;
    private int mIndicationCount;
    private final long mRepeatNotificationGap;
    private final long mRepeatNotificationInterval;
    private final int mRepeatNotificationCount;
    private final RepeatNotificationPolicy mRepeatNotificationPolicy;
    private long mGapStartTime;
    private long mIntervalStartTime;
    private long mVerifiedTime;
    private final IndicationHandler mIndicationHandlerOMA;

    public RepeatNotificationInfo(RepeatNotificationPolicy policy,
                                  CIMInstance instIndication,
                                  CIMInstance instListener,
                                  CIMInstance instSubscription,
                                  IndicationHandler indicationHandlerOMA,
                                  long now) {
      this.mInstSubscription = instSubscription;
      this.mFirstDeliveryInstance = instIndication;
      this.mInstListener = instListener;
      this.mIndicationHandlerOMA = indicationHandlerOMA;
      this.mRepeatNotificationPolicy = policy;

      UnsignedInteger64 uint64Value =
          (UnsignedInteger64) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONINTERVAL);
      UnsignedInteger64 uint64Value2 =
          (UnsignedInteger64) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONGAP);
      UnsignedInteger16 uint16Value =
          (UnsignedInteger16) instSubscription.getPropertyValue(CPN_REPEATNOTIFICATIONCOUNT);

      // Property values are in seconds and are stored in milliseconds. For example, an interval of
      // 60 becomes 60,000 ms. A null interval, gap or count becomes 0.
      this.mRepeatNotificationInterval = null != uint64Value
          ? uint64Value.longValue() * 1000 : 0;
      this.mRepeatNotificationGap = null != uint64Value2
          ? uint64Value2.longValue() * 1000 : 0;
      this.mRepeatNotificationCount = null != uint16Value
          ? uint16Value.intValue() : 0;
      // The indication passed to the constructor counts as the first one, and it starts the
      // interval.
      this.mIndicationCount = 1;
      this.mIntervalStartTime = now;
      // A gap start of 0 means that no gap is in progress.
      this.mGapStartTime = 0L;
      this.mVerifiedTime = now;
    }

    public void clearFirstInstance() {
      mFirstDeliveryInstance = null;
    }

    private void deliverFirstIndication() {
      if (null != mFirstDeliveryInstance) {
        deliverIndication(mFirstDeliveryInstance);
      }
    }

    private void deliverIndication(CIMInstance instIndication) {
      deliverEventToIndicationHandler(
          instIndication,
          mInstListener,
          mInstSubscription,
          mIndicationHandlerOMA);
    }

    public int getIndicationCount() {
      return mIndicationCount;
    }

    public IndicationDeliveryInfo getIndicationDeliveryInfo() {
      return new IndicationDeliveryInfo(
          UUID.randomUUID().toString(),
          mFirstDeliveryInstance,
          mInstListener,
          mInstSubscription);
    }

    public CIMInstance getIndicationInstance() {
      return mFirstDeliveryInstance;
    }

    public int getRepeatNotificationCount() {
      return mRepeatNotificationCount;
    }

    public long getRepeatNotificationGap() {
      return mRepeatNotificationGap;
    }

    public long getRepeatNotificationInterval() {
      return mRepeatNotificationInterval;
    }

    public RepeatNotificationPolicy getRepeatNotificationPolicy() {
      return mRepeatNotificationPolicy;
    }

    public CIMObjectPath getSubscriptionObjectPath() {
      return mInstSubscription.getObjectPath();
    }

    public long getVerifiedTime() {
      return mVerifiedTime;
    }

    /**
     * Suppress example, with count 3 and interval 60 s: the creating call delivers indication 1.
     * Indications 2 and 3 pass the tests 1<3 and 2<3 and are delivered. Indication 4 fails 3<3 and
     * is dropped, and so are later ones until 60 s have passed since the interval started. The
     * next indication after that restarts the interval and is delivered.
     */
    public synchronized void indicationTriggered(CIMInstance newIndicationInstance, long now) {
      if (mRepeatNotificationPolicy == RepeatNotificationPolicy.Suppress) {
        // With an interval of 0, any later indication at a later millisecond starts a new
        // interval.
        if (now - mIntervalStartTime > mRepeatNotificationInterval) {
          mIndicationCount = 1;
          mIntervalStartTime = now;
          deliverIndication(newIndicationInstance);
        } else if (mIndicationCount++ < mRepeatNotificationCount) {
          deliverIndication(newIndicationInstance);
        }

      } else if (mRepeatNotificationPolicy == RepeatNotificationPolicy.Delay) {
        boolean gapDidExpire = false;
        // Delay example, with count 3: indications 2, 3 and 4 test 1>3, 2>3 and 3>3, all false.
        // Indication 5 tests 4>3, starts the gap, and delivers only the stored first instance.
        // Indications inside the gap are ignored.
        if (0 != mGapStartTime) {
          if (now - mGapStartTime > mRepeatNotificationGap) {
            // gap did expire, reset all values
            mGapStartTime = 0L;
            // When the gap has passed, the current indication becomes the stored one and the
            // interval restarts.
            mFirstDeliveryInstance = newIndicationInstance;
            mIntervalStartTime = now;
            mIndicationCount = 1;
          } else {
            gapDidExpire = true;
          }
        }
        if (!gapDidExpire) {
          // An interval that has expired without the count being exceeded delivers nothing. It
          // restarts with the new indication stored.
          if (now - mIntervalStartTime > mRepeatNotificationInterval) {
            mIntervalStartTime = now;
            mFirstDeliveryInstance = newIndicationInstance;
            mIndicationCount = 1;
          } else if (mIndicationCount++ > mRepeatNotificationCount) {
            mGapStartTime = now;
            deliverFirstIndication();
          }
        }
      } else if (mRepeatNotificationPolicy == RepeatNotificationPolicy.None) {
        // With no policy, every indication is delivered.
        deliverIndication(newIndicationInstance);
      }
    }

    public void resetVerifiedTime() {
      mVerifiedTime = System.currentTimeMillis();
    }
  }

  /**
   * Runs on the pool. Either delivers to the given subscriptions, or finds matching filters by
   * class and delivers to their subscriptions.
   */
  private class IndicationDeliverer implements Runnable {
    final CIMInstance ci;
    final CIMInstance[] indicationSubscriptions;
    final String namespace;

    IndicationDeliverer(CIMInstance _ci, CIMInstance[] _indicationSubscriptions) {
      ci = _ci;
      namespace = ci.getObjectPath().getNamespace();
      indicationSubscriptions = _indicationSubscriptions;
    }

    /**
     * Uses the handler's Protocol to pick an IndicationHandler. A missing Protocol or an unknown
     * handler is logged, and nothing is delivered.
     */
    private void deliverEvent(CIMInstance ci, CIMInstance subCi) throws Exception {
      /** get listener destination instances */
      CIMObjectPath loPath = (CIMObjectPath) subCi.getPropertyValue(CPN_HANDLER);
      CIMInstance loInstance = mProviderHandle.getInstance(loPath, null);
      UnsignedInteger16 uint16Value = (UnsignedInteger16) loInstance.getPropertyValue("Protocol");
      if (null != uint16Value) {
        /** get IndicationHandlerOMA instance for appropriate protocol */
        IndicationHandler indicationHandlerOMA = ObjectManagerAdapterService.getIHAHandle(uint16Value.intValue());
        if (null != indicationHandlerOMA) {
          RepeatNotificationPolicy policy = RepeatNotificationPolicy.None; // default
          try {
            // A policy read failure falls back to None, so the indication is still delivered
            // directly.
            policy = RepeatNotificationPolicy.getRepeatNotificationPolicy(subCi);
          } catch (WBEMException wbemE) {
            mLogger.log(Level.WARNING, "Caught exception trying to get RepeatNotificationPolicy value.  " +
                "Will default to 2 (None)", wbemE);
          }

          if (policy == RepeatNotificationPolicy.None) {
            deliverEventToIndicationHandler(ci, loInstance, subCi, indicationHandlerOMA);
          } else {
            // Repeat Notifications are only handled in the EventService class.
            handleRepeatNotification(policy, ci, loInstance, subCi, indicationHandlerOMA);
          }
        } else {
          mLogger.log(
              Level.SEVERE,
              "Could not deliver indication because Indication Service could not find IndicationHandler for protocol: " +
                  uint16Value);
        }
      } else {
        mLogger.log(
            Level.SEVERE,
            "Could not deliver indication because ListenerDestination instance did not have Protocol property value");
      }
    }

    /**
     * Each matched filter may reshape the indication through its select list before it is sent to
     * that filter's subscriptions. A failure to read references skips only that filter.
     */
    public void deliverEvent(CIMInstance ci, List<FilterActivation> al) throws Exception {
      // Utilize the SELECT List to transform the indication prior to delivery
      mLogger.info("deliverEvent called");
      Iterator<FilterActivation> fai = al.iterator();
      while (fai.hasNext()) {
        FilterActivation fa = fai.next();
        SelectList sl = fa.getParsedExp().getSelectList();
        CIMInstance innerCi;
        if (sl == null) {
          // No select list: deliver an instance of the indication class without properties
          innerCi = new CIMInstance(new CIMObjectPath(ci.getClassName()), new CIMProperty[]{});
        } else {
          innerCi = sl.apply(ci);
        }
        if (null == innerCi) {
          mLogger.log(Level.SEVERE, "Indication delivery failed.  Indication is null");
        } else {
          CIMObjectPath filterOp = fa.getFilterOp();
          Iterator subsIt = null;
          try {
            subsIt = mProviderHandle.referenceInstances(filterOp, CN_INDICATIONSUBSCRIPTION,
                CPN_FILTER, null);
          } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Delivery Indication failed.  Caught exception trying to get " +
                "IndicationSubscription instances that are associated to filter: {0}\n{1}",
                new Object[]{filterOp, e});
            continue;
          }
          while (subsIt.hasNext()) {
            deliverEvent(innerCi, (CIMInstance) subsIt.next());
          } // Inner while
        } // Inner if
      } //Outer while
    }

    @Override
    public void run() {
      // A null or empty subscription array means that filters are matched by class instead.
      if (null != indicationSubscriptions && indicationSubscriptions.length > 0) {
        // just deliver event, don't need to find correct subscriptions
        for (CIMInstance subInstance : indicationSubscriptions) {
          try {
            deliverEvent(ci, subInstance);
          } catch (Exception e) {
            mLogger.log(Level.SEVERE, "Deliver event failed", e);
          }
        } // for (CIMInstance subInstance : indicationSubscriptions)
      } else {
        String classNameToGetFiltersFor = ci.getClassName().toLowerCase();
        // if indication is an instance indication
        // set the classname to be the source instance class name
        IndicationType it = determineIndicationType(namespace, classNameToGetFiltersFor);
        // For instance indications, filters are indexed by the SourceInstance class, not the
        // indication class. This step assumes that SourceInstance is set.
        if (it.isInstanceIndication()) {
          classNameToGetFiltersFor = ((CIMInstance) ci.getProperty("SourceInstance").getValue()).getClassName().toLowerCase();
        }
        List list = getClassFilters(namespace, classNameToGetFiltersFor, ci.getClassName());
        if (list == null) {
          mLogger.log(Level.WARNING, "!!! Could not deliver indication:\n{0}\n" +
              "because indication service could not find filters that match class {1}",
              new Object[]{ci, classNameToGetFiltersFor});
          return;
        }

        Iterator it1 = list.iterator();
        List parentFilterActivations = new ArrayList(); // This list holds the 'parents' whose filters match the indication. Their subscriptions receive the indication.
        while (it1.hasNext()) {
          SubActivation child = (SubActivation) it1.next();
          FilterActivation parent = child.getParentActivation();
          // Several child activations can share one parent. The parent is added only once, so each
          // filter delivers at most once per indication.
          if (parentFilterActivations.contains(parent)) // Parent FilterActivation match already in list
          {
            mLogger.finest("EventService:IndicationDeliverer - Parent filter has already been matched");
          } else {
            try {
              // A child with no expression matches every indication. An evaluation error is
              // logged, and that child is skipped.
              if (child.getExpression() != null && !child.getExpression().apply(ci)) {
                mLogger.finest("EventService:IndicationDeliverer - Could NOT matched filter for indication instance:\n" + ci +
                    "\nExpression that could not be matched is \"" + child.getExpression() + "\"");
              } else {
                mLogger.finest("EventService:IndicationDeliverer - Matched filter for indication instance:\n" + ci);
                parentFilterActivations.add(parent);
              }
            } catch (WBEMException e) {
              mLogger.log(Level.WARNING, "Expression instance mismatch, check filter", e);
            }
          }// else (child filter match not already found with parent filter
        }// while can find more child filter activations associated w/class name of indication instance
        try {
          deliverEvent(ci, parentFilterActivations);
        } catch (Exception e) {
          mLogger.log(Level.SEVERE, "Deliver event failed", e);
        }
      }
    }
  }
}
