package com.ws.wbem.profiles.common;

/**
 * BaseCommon is the base class of the data classes of a provider
 * implementation.
 * <p>
 * The T and V classes of a BaseProviderImpl describe the state of the managed
 * resource in the resource's own terms, apart from the CIM representation
 * (javax.cim.) that the implementation translates to and from.
 * 
 * @see BaseProviderImpl
 * @see InstrumentationInterface
 */
public abstract class BaseCommon {
}
