/*
 * Holds one indication bound for one listener under one subscription, plus the count and time of
 * delivery attempts made so far. The indication, listener and subscription are fixed at
 * construction, while the attempt count and last attempt time change as deliveries are tried. The
 * destination is read from the listener instance on each call.
 */
package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;

/**
 * One indication on its way to one listener destination for one subscription, with its delivery
 * attempts so far.
 */
public class IndicationDeliveryInfo {
  private final String mId;
  private final CIMInstance mIndication;
  private final CIMInstance mListener;
  private final CIMInstance mSubscription;
  /**
   * Both start at zero, meaning no delivery has been attempted yet.
   */
  private int mDeliveryAttempts = 0;
  private long mLastAttemptedDeliveryTime = 0L;

  public IndicationDeliveryInfo(String id, CIMInstance indication, CIMInstance listener, CIMInstance subscription) {
    mId = id;
    mIndication = indication;
    mListener = listener;
    mSubscription = subscription;
  }

  public CIMInstance getIndication() {
    return mIndication;
  }

  public CIMInstance getSubscription() {
    return mSubscription;
  }

  /**
   * The Destination URL of the listener.
   */
  public String getDestination() {
    // Read from the listener instance on each call; null when it has no Destination value.
    return (String) mListener.getPropertyValue("Destination");
  }

  public int getDeliveryAttempts() {
    return mDeliveryAttempts;
  }

  public void incrementDeliveryAttempts() {
    mDeliveryAttempts++;
  }

  public long getLastAttemptedDeliveryTime() {
    return mLastAttemptedDeliveryTime;
  }

  public void setLastAttemptedDeliveryTime(long time) {
    mLastAttemptedDeliveryTime = time;
  }

  @Override
  public String toString() {
    // Gives the id and destination joined by an arrow, for log messages.
    return mId + " -> " + getDestination();
  }
}
