/*
 * Builds a SOAP 1.2 event message for WS-Management listeners, which the base class POSTs. The
 * header carries WS-Addressing To, the fixed Event action and a MessageID made from a fresh random
 * UUID on each call. The body is the indication written by appendInstance, which recurses into
 * embedded instances so they appear as nested elements rather than escaped text.
 */
package com.ws.wbem.server.adapters.ih.wsman;

import com.ws.wbem.server.adapters.ih.common.HttpIndicationHandler;

import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;

/**
 * The handler adapter for WS-Management listener destinations (Protocol 4): each indication is
 * POSTed as a SOAP 1.2 event message.
 */
public class WSManagementIndicationHandler extends HttpIndicationHandler {

    /**
     * Only the SOAP 1.2 content type is sent; the base class's default test treats any 2xx reply
     * as accepted.
     */
    private static final Map<String, String> HEADERS = Map.of("Content-Type", "application/soap+xml; charset=utf-8");

    private static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String NS_WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String NS_CIM_SCHEMA = "http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/";
    private static final String ACTION_EVENT = "http://schemas.dmtf.org/wbem/wsman/1/wsman/Event";

    @Override
    protected int getProtocol() {
        return 4;
    }

    @Override
    protected Map<String, String> getHeaders() {
        return HEADERS;
    }

    @Override
    protected String buildMessage(CIMInstance indication, URL destination) {
        // The MessageID is random per call, and buildMessage runs on each delivery attempt, so a
        // retried indication carries a new ID each time.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"").append(NS_SOAP)
                .append("\" xmlns:wsa=\"").append(NS_WSA).append("\" xmlns:xsi=\"").append(NS_XSI)
                .append("\"><s:Header><wsa:To s:mustUnderstand=\"true\">").append(escape(destination.toString()))
                .append("</wsa:To><wsa:Action s:mustUnderstand=\"true\">").append(ACTION_EVENT)
                .append("</wsa:Action><wsa:MessageID s:mustUnderstand=\"true\">uuid:").append(UUID.randomUUID())
                .append("</wsa:MessageID></s:Header><s:Body>");
        appendInstance(sb, indication);
        return sb.append("</s:Body></s:Envelope>").toString();
    }

    /**
     * The instance as an element named after its class in the class's resource URI namespace, with
     * one child element per property value; embedded instances are nested.
     */
    private static void appendInstance(StringBuilder sb, CIMInstance instance) {
        String className = escape(instance.getClassName());
        // The prefix p is bound to the schema URI plus the class name, so CIM_AlertIndication maps
        // to the cim-schema namespace ending in CIM_AlertIndication; a nested instance rebinds p
        // to its own class.
        sb.append("<p:").append(className).append(" xmlns:p=\"").append(NS_CIM_SCHEMA).append(className).append("\">");
        for (CIMProperty<?> p : instance.getProperties()) {
            String name = escape(p.getName());
            Object value = p.getValue();
            // A scalar is wrapped in a one-element array so arrays and scalars share one loop; an
            // array gives one repeated element per entry, and an empty array gives none.
            for (Object v : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
                // A null scalar or null array entry is written as an empty element marked xsi:nil.
                if (null == v) {
                    sb.append("<p:").append(name).append(" xsi:nil=\"true\"/>");
                    continue;
                }
                sb.append("<p:").append(name).append('>');
                if (v instanceof CIMInstance) {
                    appendInstance(sb, (CIMInstance) v);
                } else {
                    sb.append(escape(String.valueOf(v)));
                }
                sb.append("</p:").append(name).append('>');
            }
        }
        sb.append("</p:").append(className).append('>');
    }
}
