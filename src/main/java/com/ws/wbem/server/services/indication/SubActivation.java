package com.ws.wbem.server.services.indication;

import com.ws.wbem.IndicationType;

import org.wbemservices.wbem.query.QueryExp;

/**
 * The part of a FilterActivation registered under one "namespace:class" key (lower case) in the
 * event service's class filter map: the type of indication it takes and the WHERE expression an indication must
 * satisfy (null for none).
 */
public class SubActivation {
  private final FilterActivation mParent;
  /**
   * The key arrives already lower-cased, e.g. "interop:cim_alertindication". The same key must be
   * used to add and to remove this entry in the class filter map.
   */
  private final String mClassKey;
  private final IndicationType mIndicationType;
  private final QueryExp mExpression;

  /**
   * The constructor is package-private, so FilterActivation creates these.
   */
  SubActivation(FilterActivation parent, String classKey, IndicationType indicationType, QueryExp expression) {
    mParent = parent;
    mClassKey = classKey;
    mIndicationType = indicationType;
    mExpression = expression;
  }

  public FilterActivation getParentActivation() {
    return mParent;
  }

  public IndicationType getIndicationType() {
    return mIndicationType;
  }

  String getClassKey() {
    return mClassKey;
  }

  public QueryExp getExpression() {
    return mExpression;
  }

  @Override
  public String toString() {
    return mClassKey + ": " + mIndicationType + " " + mExpression;
  }
}
