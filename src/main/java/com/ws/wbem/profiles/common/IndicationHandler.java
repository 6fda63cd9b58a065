package com.ws.wbem.profiles.common;

/**
 * IndicationHandler marks a provider that handles the indication filters of
 * its classes.
 * <p>
 * BaseProvider implements it: the filters activated and deactivated on a
 * provider are counted per query by its IndicationManager, and only the first
 * activation and the last deactivation of a query reach the implementation
 * through BaseProviderImpl.processIndicationFilter().
 * 
 * @see BaseProvider
 * @see IndicationManager
 */
public interface IndicationHandler {
}
