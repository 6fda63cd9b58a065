package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;
import com.ws.wbem.jserver.profiles.common.CommonProviderUtils;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;
import javax.wbem.provider.IndicationProvider;

import org.wbemservices.wbem.query.ParsedQuery;
import org.wbemservices.wbem.query.WQLParser;

/**
 * An active indication filter: its parsed query, one SubActivation per source namespace in the
 * event service's class filter map, and the subscriptions (handler and subscription instances)
 * that use it. It removes itself from the event service when its last subscription goes.
 */
public class FilterActivation {
  private static final String SOURCE_INSTANCE = "SourceInstance";
  private final CIMObjectPath mFilterOp;
  private final CIMInstance mFilter;
  private final EventService mEventService;
  private final String[] mSourceNamespaces;
  private final List<SubActivation> mSubActivations = new ArrayList<SubActivation>();
  /**
   * Each entry is {handler, subscription} in that order, as find and deactivateSubscription index
   * them.
   */
  private final List<CIMInstance[]> mSubscriptions = new ArrayList<CIMInstance[]>();
  private ParsedQuery mParsedExp;
  private String mClassKey;

  public FilterActivation(CIMObjectPath filterOp, CIMInstance filter, EventService eventService, String[] sourceNamespaces) {
    mFilterOp = filterOp;
    mFilter = filter;
    mEventService = eventService;
    mSourceNamespaces = sourceNamespaces;
  }

  /**
   * Parses the filter's Query in its QueryLanguage (WQL or DMTF:CQL).
   */
  public void run() throws WBEMException {
    // This must run before activate, since mParsedExp stays null until then.
    mParsedExp = WQLParser.parse((String) mFilter.getPropertyValue("Query"), (String) mFilter.getPropertyValue("QueryLanguage"));
  }

  public ParsedQuery getParsedExp() {
    return mParsedExp;
  }

  public CIMObjectPath getFilterOp() {
    return mFilterOp;
  }

  /**
   * Registers the filter in the class filter map for each source namespace, keyed by the class of
   * its query, or for an instance indication by its "SourceInstance ISA" class, then activates the
   * first subscription.
   */
  public synchronized void activate(CIMInstance handler, CIMInstance subscription) throws WBEMException {
    String className = mParsedExp.getClassName();
    for (String namespace : mSourceNamespaces) {
      // The indication type is determined separately for each source namespace.
      IndicationType type = mEventService.determineIndicationType(namespace, className);
      mClassKey = className;
      // Only an instance indication with a SourceInstance ISA condition is keyed by the ISA class.
      // For example, "SELECT * FROM CIM_InstModification WHERE SourceInstance ISA CIM_Foo" in
      // namespace interop gives the key "interop:cim_foo".
      if (type.isInstanceIndication() && null != mParsedExp.getWhereClause()
          && null != mParsedExp.getWhereClause().getIsaClassName(SOURCE_INSTANCE)) {
        mClassKey = mParsedExp.getWhereClause().getIsaClassName(SOURCE_INSTANCE);
      }
      SubActivation sa = new SubActivation(this, (namespace + ":" + mClassKey).toLowerCase(), type, mParsedExp.getWhereClause());
      mEventService.addClassFilter(sa.getClassKey(), sa);
      mSubActivations.add(sa);
    }
    // The first subscription is activated only after the filter is registered in every namespace.
    activateSubscription(handler, subscription);
  }

  /**
   * Adds a subscription not held yet and tells the indication provider of the filtered class, if
   * it has one.
   */
  public synchronized void activateSubscription(CIMInstance handler, CIMInstance subscription) throws WBEMException {
    // A subscription already held is ignored, so the provider is not told twice.
    if (null != find(subscription.getObjectPath())) {
      return;
    }
    mSubscriptions.add(new CIMInstance[]{handler, subscription});
    IndicationProvider provider = getIndicationProvider();
    if (null != provider) {
      provider.activateFilter(mFilter, subscription, handler);
    }
  }

  /**
   * Removes the subscription with that path and tells the indication provider. With no
   * subscription left, the filter leaves the class filter map and the event service. Returns false
   * when the subscription was not active here.
   */
  public synchronized boolean deactivateSubscription(CIMObjectPath subscriptionPath) throws WBEMException {
    CIMInstance[] pair = find(subscriptionPath);
    if (null == pair) {
      return false;
    }
    // The pair found is removed by identity.
    mSubscriptions.remove(pair);
    IndicationProvider provider = getIndicationProvider();
    if (null != provider) {
      provider.deActivateFilter(mFilter, pair[1], pair[0]);
    }
    // With the last subscription gone, the filter leaves the class filter map and
    // filterActivations, keyed by the filter's Name. A later activate registers new
    // SubActivations.
    if (mSubscriptions.isEmpty()) {
      for (SubActivation sa : mSubActivations) {
        mEventService.removeClassFilter(sa.getClassKey(), sa);
      }
      mSubActivations.clear();
      mEventService.filterActivations.remove(mFilter.getPropertyValue("Name"));
    }
    return true;
  }

  /**
   * The handler and subscription pair held for that subscription path, matched without its
   * system names, or null.
   */
  private CIMInstance[] find(CIMObjectPath subscriptionPath) {
    // System names are dropped from both paths so the same subscription matches with or without
    // them.
    CIMObjectPath path = CommonProviderUtils.cleanAssociationSystemName(subscriptionPath);
    for (CIMInstance[] pair : mSubscriptions) {
      if (CommonProviderUtils.cleanAssociationSystemName(pair[1].getObjectPath()).equalsModelPath(path)) {
        return pair;
      }
    }
    return null;
  }

  private IndicationProvider getIndicationProvider() {
    // Without a server no provider is told. The provider is looked up in the first source
    // namespace.
    return null == mEventService.mServer ? null : mEventService.mServer.getIndicationProvider(
        new CIMObjectPath(null, null, null, mSourceNamespaces[0], mClassKey, null));
  }
}
