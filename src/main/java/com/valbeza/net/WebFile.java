/*
 * Makes one HTTP request per getPage call with HttpURLConnection, either direct or through an HTTP
 * proxy with optional Basic proxy credentials. After each call, the response code and a "code:
 * reason" status string are kept for the caller to read. The setters only store values and must be
 * called before getPage. Every request and failure goes to the class's own log. Failures also go
 * to the shared error log unless that is turned off.
 */
package com.valbeza.net;

import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;
import com.valbeza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Gets a page over HTTP, directly or through a proxy, and keeps the server's answer.
 */
public class WebFile {

    /**
     * A single log shared by every WebFile instance.
     */
    private static final Log log = new Log("webfile");

    private boolean logErrors = true;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String httpMethod = "GET";

    /**
     * Stays -1 until a request has been made, and is set back to -1 when a request fails.
     */
    private int httpReturnCode = -1;
    private String status = null;

    /**
     * False keeps this WebFile's failures out of the shared error log.
     */
    public void setLogErrors(boolean logErrors) {
        this.logErrors = logErrors;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Requests the page and returns its content, or null if the request failed. The answer's code
     * and status are kept either way.
     */
    public String getPage(String url) {
        String page = null;
        try {
            HttpURLConnection connection;
            // The proxy port is used exactly as set. InetSocketAddress rejects the default -1,
            // which lands in the catch below.
            if (proxyHost != null)
                connection = (HttpURLConnection) new URL(url).openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            else
                connection = (HttpURLConnection) new URL(url).openConnection();
            // The header value is "Basic " followed by the Base64 of "user:password" in UTF-8. For
            // example, user "a" with password "b" gives "Basic YTpi".
            if (proxyUsername != null && proxyPassword != null)
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.toString((proxyUsername + ":" + proxyPassword).getBytes("UTF-8")));
            connection.setRequestMethod(httpMethod);
            // A POST is sent with an empty body by opening the output stream and closing it again.
            if ("POST".equals(httpMethod)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // This call sends the request and waits for the response.
            httpReturnCode = connection.getResponseCode();
            status = httpReturnCode + ": " + connection.getResponseMessage();
            log.write(httpMethod + " " + url + " " + status);
            // Only a 2xx response has its body read. A 404, for example, returns null but leaves
            // the status as "404: Not Found".
            if (isOk())
                page = read(connection.getInputStream());
        } catch (Exception e) {
            // The status then holds the exception's text, as in "-1:
            // java.net.UnknownHostException: host".
            httpReturnCode = -1;
            status = httpReturnCode + ": " + e;
            log.write(e);
            if (logErrors)
                ErrorLog.getLog().write(e);
        }
        return page;
    }

    public int getHttpReturnCode() {
        return httpReturnCode;
    }

    /**
     * True for a 2xx answer.
     */
    public boolean isOk() {
        return httpReturnCode >= 200 && httpReturnCode < 300;
    }

    /**
     * The answer as "code: reason", for example "404: Not Found".
     */
    public String getStatus() {
        return status;
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8, whatever charset the server declares.
     */
    private String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
            content.write(buffer, 0, n);
        in.close();
        return content.toString("UTF-8");
    }
}
