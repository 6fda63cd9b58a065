package com.ws.wbem.jserver;

import javax.cim.CIMInstance;

/**
 * A delivery adapter of the event service: sends an indication to a listener destination.
 */
public interface IndicationHandler {

	/**
	 * Gets the indication together with the destination and subscription it is sent for.
	 */
	void deliverEvent(CIMInstance indication, CIMInstance listenerDestination, CIMInstance subscription);

	/**
	 * Takes the reliable delivery settings of the given indication service instance.
	 */
	void refreshIndicationServiceValues(CIMInstance indicationService);
}
