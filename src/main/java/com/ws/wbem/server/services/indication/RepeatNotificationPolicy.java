package com.ws.wbem.server.services.indication;

import javax.cim.CIMInstance;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Enumerated class defining the three RepeatNotificationPolicy types.
 */
public enum RepeatNotificationPolicy
  {
  /**
   * The numbers are the wire values of the RepeatNotificationPolicy property; lookup matches on
   * them, not on ordinal, so reordering constants is harmless but changing a number changes
   * parsing.
   */
  None(2),
  Suppress(3),
  Delay(4);

  private static final String CPN_REPEATNOTIFICATIONPOLICY = "RepeatNotificationPolicy";

  private final UnsignedInteger16 mPolicyValue;

  private RepeatNotificationPolicy(int value)
    {
    mPolicyValue = new UnsignedInteger16(value);
    }

  /**
   * Extracts the repeat notification policy out of the indication subscription instance passed
   * in.
   * 
   * @param isi Indication subscription instance to be examined.
   * @return RepeatNotificationPolicy value representing the policy value in the indication
   *         subscription instance.
   * @throws WBEMException Thrown upon error.
   */
  public static RepeatNotificationPolicy getRepeatNotificationPolicy(CIMInstance isi)
                                                                                    throws WBEMException
    {
    // A null instance and an absent property both reach the overload as null and so yield None. A
    // property holding a type other than UnsignedInteger16 fails the cast with ClassCastException,
    // not WBEMException.
    return getRepeatNotificationPolicy((null != isi) ? (UnsignedInteger16) isi
                                                     .getPropertyValue(CPN_REPEATNOTIFICATIONPOLICY)
                                                   : null);
    }

  /**
   * Returns a RepeatNotificationPolicy type for the policy value passed in. If a
   * policy value of null is passed in then the None type is returned; otherwise
   * the proper RepeatNotificationPolicy type is returned based on the UnsignedInteger16 value
   * passed in.
   * 
   * @param policyValue
   *          UnsignedInteger16 defining the RepeatNotificationPolicy.
   * @return RepeatNotificationPolicy matching the policy value.
   * @throws WBEMException
   *           Thrown if the policy value matches no RepeatNotificationPolicy.
   */
  public static RepeatNotificationPolicy getRepeatNotificationPolicy(UnsignedInteger16 policyValue)
                                                                                                   throws WBEMException
    {
    if (null == policyValue)
      {
      return RepeatNotificationPolicy.None;
      }
    else
      {
      for (RepeatNotificationPolicy policy : RepeatNotificationPolicy.values())
        {
        // UnsignedInteger16 is compared by equals, so a separately built instance holding 3 still
        // matches Suppress.
        if (policy.getRepeatNotificationPolicyValue().equals(policyValue))
          {
          return policy;
          }
        }

      // Reached for any value other than 2, 3 or 4, for example 0 or 5; callers get CIM_ERR_FAILED
      // rather than a fallback to None.
      throw new WBEMException(WBEMException.CIM_ERR_FAILED,
                              "Invalid RepeatNotificationValue of " + policyValue);
      }
    }

  /**
   * Returns the RepeatNotificationPolicy's policy value.
   * 
   * @return UnsignedInteger16 representing the RepeatNotificationPolicy.
   */
  public UnsignedInteger16 getRepeatNotificationPolicyValue()
    {
    return mPolicyValue;
    }
  }
