/*
 * Builds CIM-XML ExportIndication request bodies for the base class to POST, and judges a
 * listener's reply. Each message gets the next number from a counter held by the handler object,
 * and wraps the indication, rendered by instanceXml, in a NewIndication parameter. instanceXml,
 * valueXml and referenceXml call one another recursively: reference properties and reference keys
 * become VALUE.REFERENCE trees, and embedded instances are rendered as INSTANCE elements and then
 * escaped into VALUE text. All names and text values go through the inherited escape.
 */
package com.ws.wbem.server.adapters.ih.cimxml;

import com.ws.wbem.server.adapters.ih.common.HttpIndicationHandler;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * The handler adapter for CIM-XML listener destinations (Protocol 2): each indication is POSTed
 * as an ExportIndication request.
 */
public class CIMXMLIndicationHandler extends HttpIndicationHandler {

    /**
     * The CIMExport and CIMExportMethod headers mark each POST as an export method request for
     * ExportIndication; Map.of gives one unchangeable map shared by every delivery.
     */
    private static final Map<String, String> HEADERS = Map.of("Content-Type", "application/xml; charset=utf-8",
            "CIMExport", "MethodRequest", "CIMExportMethod", "ExportIndication");

    /**
     * incrementAndGet makes the first MESSAGE ID 1 and keeps IDs distinct within one handler
     * object, even when deliveries run on several threads.
     */
    private final AtomicLong mMessageId = new AtomicLong();

    @Override
    protected int getProtocol() {
        return 2;
    }

    @Override
    protected Map<String, String> getHeaders() {
        return HEADERS;
    }

    @Override
    protected boolean isSuccess(int code, String body) {
        // A 200 reply can still carry a CIM error in its body, so any text containing "<ERROR"
        // counts as a refusal; the body is empty when the reply had no stream.
        return 200 == code && !body.contains("<ERROR");
    }

    @Override
    protected String buildMessage(CIMInstance indication, URL destination) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\""
                + mMessageId.incrementAndGet() + "\" PROTOCOLVERSION=\"1.0\"><SIMPLEEXPREQ><EXPMETHODCALL NAME=\"ExportIndication\">"
                + "<EXPPARAMVALUE NAME=\"NewIndication\">" + instanceXml(indication)
                + "</EXPPARAMVALUE></EXPMETHODCALL></SIMPLEEXPREQ></MESSAGE></CIM>";
    }

    /**
     * The CIM-XML INSTANCE element of the instance; embedded instances are string properties
     * marked EmbeddedObject="instance" whose values hold the escaped INSTANCE element.
     */
    private static String instanceXml(CIMInstance instance) {
        StringBuilder sb = new StringBuilder("<INSTANCE CLASSNAME=\"").append(escape(instance.getClassName())).append("\">");
        for (CIMProperty<?> p : instance.getProperties()) {
            Object value = p.getValue();
            CIMDataType type = p.getDataType();
            String name = " NAME=\"" + escape(p.getName()) + "\"";
            // A property counts as a reference when its value is a path or its declared type is
            // REFERENCE, so a reference with a null value still gives an empty PROPERTY.REFERENCE
            // element.
            if (value instanceof CIMObjectPath || (null != type && CIMDataType.REFERENCE == type.getType())) {
                String refClass = null == type || null == type.getRefClassName() ? "" : " REFERENCECLASS=\"" + escape(type.getRefClassName()) + "\"";
                sb.append("<PROPERTY.REFERENCE").append(name).append(refClass).append('>');
                if (value instanceof CIMObjectPath) {
                    sb.append(referenceXml((CIMObjectPath) value));
                }
                sb.append("</PROPERTY.REFERENCE>");
                continue;
            }
            // Embedded instances are carried as escaped text, so their TYPE is always written as
            // string with EmbeddedObject="instance"; a null type also falls back to string.
            boolean embedded = value instanceof CIMInstance || value instanceof CIMInstance[] || (null != type && CIMDataType.OBJECT == type.getType());
            // An array value or an array type selects PROPERTY.ARRAY; a null array value gives
            // that element with no VALUE.ARRAY inside.
            String element = value instanceof Object[] || (null != type && type.isArray()) ? "PROPERTY.ARRAY" : "PROPERTY";
            sb.append('<').append(element).append(name).append(" TYPE=\"").append(embedded || null == type ? "string" : type).append('"');
            sb.append(embedded ? " EmbeddedObject=\"instance\">" : ">");
            // Each array entry goes through valueXml, so a null entry becomes VALUE.NULL while a
            // null scalar leaves the element empty.
            if (value instanceof Object[]) {
                sb.append("<VALUE.ARRAY>");
                for (Object v : (Object[]) value) {
                    sb.append(valueXml(v));
                }
                sb.append("</VALUE.ARRAY>");
            } else if (null != value) {
                sb.append(valueXml(value));
            }
            sb.append("</").append(element).append('>');
        }
        return sb.append("</INSTANCE>").toString();
    }

    private static String valueXml(Object value) {
        if (null == value) {
            return "<VALUE.NULL/>";
        }
        // An embedded instance is rendered whole and then escaped, so its markup travels as text;
        // an instance nested inside it is escaped once more at each level.
        return "<VALUE>" + escape(value instanceof CIMInstance ? instanceXml((CIMInstance) value) : String.valueOf(value)) + "</VALUE>";
    }

    private static String referenceXml(CIMObjectPath path) {
        StringBuilder sb = new StringBuilder("<VALUE.REFERENCE>");
        String namespace = path.getNamespace();
        if (null != namespace) {
            sb.append("<LOCALINSTANCEPATH><LOCALNAMESPACEPATH>");
            // Empty parts are skipped, so "root/cimv2" and "/root/cimv2" both give two NAMESPACE
            // elements, root then cimv2.
            for (String part : namespace.split("/")) {
                if (!part.isEmpty()) {
                    sb.append("<NAMESPACE NAME=\"").append(escape(part)).append("\"/>");
                }
            }
            sb.append("</LOCALNAMESPACEPATH>");
        }
        sb.append("<INSTANCENAME CLASSNAME=\"").append(escape(path.getObjectName())).append("\">");
        for (CIMProperty<?> key : path.getKeys()) {
            Object v = key.getValue();
            sb.append("<KEYBINDING NAME=\"").append(escape(key.getName())).append("\">");
            // A key that is itself a path nests a full VALUE.REFERENCE, recursing as deep as the
            // keys go.
            if (v instanceof CIMObjectPath) {
                sb.append(referenceXml((CIMObjectPath) v));
            } else {
                // Boolean keys are typed boolean, any Number numeric and all else string; a null
                // key value is written as the text String.valueOf gives for null.
                String valueType = v instanceof Boolean ? "boolean" : v instanceof Number ? "numeric" : "string";
                sb.append("<KEYVALUE VALUETYPE=\"").append(valueType).append("\">").append(escape(String.valueOf(v))).append("</KEYVALUE>");
            }
            sb.append("</KEYBINDING>");
        }
        // LOCALINSTANCEPATH is closed only when it was opened, that is when the path has a
        // namespace.
        sb.append("</INSTANCENAME>").append(null != namespace ? "</LOCALINSTANCEPATH>" : "");
        return sb.append("</VALUE.REFERENCE>").toString();
    }
}
