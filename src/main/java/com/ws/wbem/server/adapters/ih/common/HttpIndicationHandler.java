/*
 * Delivers indications over HTTP POST for the subclasses, which supply the protocol number,
 * headers, body and success test. getDestinationObject turns a destination string into a URL, or
 * null when it is not http or https, and deliverIndication opens the connection, applies the TLS
 * settings for https, writes the body, reads the reply and maps the outcome to a DeliveryStatus.
 * start registers the handler under its protocol after the base start and a TLS refresh. As a
 * provider, reads go to the repository, changes and queries are refused, and StopService and
 * StartService stop and restart the adapter.
 */
package com.ws.wbem.server.adapters.ih.common;

import com.ws.wbem.client.adapter.common.TLSInfo;
import com.ws.wbem.jserver.services.ObjectManagerAdapterService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.net.ssl.HttpsURLConnection;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.MethodProvider;
import javax.wbem.provider.ProviderHandle;
import javax.wbem.provider.PullInstanceProvider;

import org.wbemservices.wbem.repository.PSRlogImpl;

/**
 * The base of the handler adapters that POST an indication to an http or https listener. It is
 * also the provider of its adapter class: the instances are read from the repository and the
 * StopService and StartService methods stop and start the adapter.
 */
public abstract class HttpIndicationHandler extends IndicationHandler implements PullInstanceProvider, MethodProvider {

    /**
     * Both method names are matched regardless of case in invokeMethod.
     */
    private static final String MN_STARTSERVICE = "StartService";
    private static final String MN_STOPSERVICE = "StopService";

    /** The listener destination Protocol this adapter serves: 2 for CIM-XML, 4 for WS-Management. */
    protected abstract int getProtocol();

    /** The request body that carries the indication to the destination. */
    protected abstract String buildMessage(CIMInstance indication, URL destination);

    /** The HTTP request headers of every message. */
    protected abstract Map<String, String> getHeaders();

    /** Whether the listener's reply means the indication was accepted. */
    protected boolean isSuccess(int code, String body) {
        // Any 2xx status counts as accepted unless a subclass adds checks on the body.
        return code >= 200 && code < 300;
    }

    @Override
    public void initialize(ProviderHandle handle) {
        super.initialize(handle);
        // the TLS settings are read through the handle shared by every provider
        mHandle = handle;
    }

    @Override
    public void close() {
        shutdown();
    }

    @Override
    public void start(CIMInstance indicationHandler) {
        // Order matters: the base start runs first, then the TLS settings used for https
        // deliveries are refreshed, and only then is the handler registered under its protocol.
        super.start(indicationHandler);
        refreshTLSInfo();
        ObjectManagerAdapterService.register(getProtocol(), this);
    }

    @Override
    protected Object getDestinationObject(String destination) {
        // Both a malformed string and a URL of another scheme, such as ftp, fall through to the
        // log and a null result.
        try {
            URL url = new URL(destination);
            if ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol())) {
                return url;
            }
        } catch (MalformedURLException e) {
            // logged below
        }
        mLogger.log(Level.SEVERE, "Indication destination {0} is not an http or https URL", destination);
        return null;
    }

    @Override
    protected DeliveryStatus deliverIndication(Object destinationObject, CIMInstance indication) {
        // A null destination object, as returned for a rejected destination, ends here with ERROR
        // and no connection attempt.
        if (!(destinationObject instanceof URL)) {
            return DeliveryStatus.ERROR;
        }
        URL url = (URL) destinationObject;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                // The field is read once into a local, so the null check and configure see the
                // same settings even if the field is replaced meanwhile.
                TLSInfo tlsInfo = mTLSInfo;
                if (null == tlsInfo) {
                    mLogger.log(Level.SEVERE, "No TLS settings to deliver an indication to {0}", url);
                    return DeliveryStatus.ERROR;
                }
                tlsInfo.configure((HttpsURLConnection) connection);
            }
            // The body is encoded once so the fixed-length mode below gets its size in bytes, not
            // characters: a two-byte character like é counts twice.
            byte[] message = buildMessage(indication, url).getBytes(StandardCharsets.UTF_8);
            connection.setConnectTimeout(mClientTimeout);
            connection.setReadTimeout(mClientTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming sends the exact Content-Length; the bytes written must match
            // message.length.
            connection.setFixedLengthStreamingMode(message.length);
            for (Map.Entry<String, String> header : getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message);
            }
            int code = connection.getResponseCode();
            String body = "";
            // Statuses below 400 are read from the input stream, others from the error stream,
            // which can be null and then leaves the body empty.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (null != in) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            // Outcomes: an accepted reply is SUCCESSFUL; a refused reply or an IOException falls
            // through to UNSUCCESSFUL; a non-URL destination, missing TLS settings or a TLS setup
            // failure is ERROR.
            if (isSuccess(code, body)) {
                return DeliveryStatus.SUCCESSFUL;
            }
            mLogger.log(Level.WARNING, "Listener {0} refused an indication with reply {1}: {2}", new Object[] { url, code, body });
        } catch (IOException e) {
            mLogger.log(Level.WARNING, "Could not deliver an indication to {0}: {1}", new Object[] { url, e });
        } catch (GeneralSecurityException e) {
            mLogger.log(Level.SEVERE, "Could not set up TLS to deliver an indication to {0}: {1}", new Object[] { url, e });
            return DeliveryStatus.ERROR;
        } finally {
            if (null != connection) {
                // The finally block disconnects on every path, including the early return when TLS
                // settings are missing.
                connection.disconnect();
            }
        }
        return DeliveryStatus.UNSUCCESSFUL;
    }

    /** The text with the five XML special characters escaped. */
    protected static String escape(String text) {
        // The ampersand is replaced first; otherwise the ampersands of the entities added later
        // would be escaped again, turning "a<b" into "a&amp;lt;b" instead of "a&lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException {
        // Reads of the adapter's instances are served by the repository, not built here.
        return PSRlogImpl.getRepository().getInstance(path, propertyList);
    }

    @Override
    public CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList, String filterQueryLanguage,
            String filterQuery, boolean continueOnError) throws WBEMException {
        return PSRlogImpl.getRepository().enumerateInstances(path, propertyList, filterQueryLanguage, filterQuery, continueOnError);
    }

    @Override
    public CIMObjectPath createInstance(CIMInstance instance) throws WBEMException {
        // Instances cannot be created, modified, deleted or queried through this provider; each
        // such call throws CIM_ERR_NOT_SUPPORTED.
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public void deleteInstance(CIMObjectPath path) throws WBEMException {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public CloseableIterator<CIMInstance> execQuery(CIMObjectPath path, String queryLanguage, String query) throws WBEMException {
        throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
    }

    @Override
    public Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] in, CIMArgument<?>[] out) throws WBEMException {
        if (MN_STOPSERVICE.equalsIgnoreCase(methodName)) {
            stop();
        } else if (MN_STARTSERVICE.equalsIgnoreCase(methodName)) {
            // StartService re-reads the instance at the given path from the repository and starts
            // the adapter with it, which also refreshes TLS and re-registers.
            start(getInstance(path, null));
        } else {
            throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_AVAILABLE, methodName);
        }
        // Both supported methods return 0; any other name throws CIM_ERR_METHOD_NOT_AVAILABLE with
        // the name.
        return new UnsignedInteger32(0);
    }
}
