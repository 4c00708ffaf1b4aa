/*
 * Checks whether a URL answers by sending one POST through WebFile when an instance is
 * constructed; the outcome is then read with isOk, getResultCode and getFinalStatus. The proxy
 * host, port and credentials are static, so they must be set with setProxy and setProxyCredentials
 * before construction, and they apply to every later ping. Progress and errors go to a log named
 * "ping".
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * String url = "http://www.example.com/";
 * PingHost pingHost = new PingHost(url);
 * if (pingHost.isOk() == false) {
 *     System.out.println("Error ping host: " + url);
 *     System.out.println("  status: " + pingHost.getFinalStatus());
 *     System.out.println("  result code: " + pingHost.getResultCode());
 * }
 * else {
 *     System.out.println("pinged host ok: " + url);
 * }
 */

public class PingHost {
    
    private boolean ok;
    
    /**
     * Static but recreated by every constructor call through init, so all instances write through
     * the newest one.
     */
    private static Log log;
    private int resultCode;
    /**
     * Stays null when the ping succeeds or when a non-URL exception occurs, so getFinalStatus can
     * return null.
     */
    private String status = null;
    private static String proxyHost = null;
    /**
     * -1 means no port; usingProxy treats it as no proxy even when a host is set.
     */
    private static int proxyPort = -1;
    private static String proxyUsername = null;
    private static String proxyPassword = null;

    /**
     * Pings the URL given as the first argument.
     */
    public static void main(String[] args)
    {
        try {
            // just ping a given URL
            String url = args[0];
            // The result is not read; main only writes its progress to the log.
            new PingHost(url);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public PingHost(String sURI)
    {
        // Must run first because it creates the log the following lines write to.
        init();
        try {
            log.write("starting to ping: " + sURI);
            URL url = new URL(sURI);

            // setup our url connection
            WebFile webFile = new WebFile();
            webFile.setLogErrors(false);
            
            // if we are using a proxy
            if (usingProxy()) {
                webFile.setProxyHost(proxyHost);
                webFile.setProxyPort(proxyPort);
                log.write("set proxy with " + proxyHost + " : " + proxyPort);
            }
            
            // if needed to authenticating with the proxy
            if (proxyAuthenticating()) {
                webFile.setProxyUsername(proxyUsername);
                webFile.setProxyPassword(proxyPassword);
                log.write("set proxy authorization with " + proxyUsername + " : ********");
            }

            // use HTTP POST
            webFile.setHttpMethod("POST");
            log.write("set http method: POST");
            
            webFile.getPage(url.toString());
            
            // Read before isOk so the HTTP code is kept even for a failed page.
            resultCode = webFile.getHttpReturnCode();
            ok = webFile.isOk();
            log.write("got ok: " + ok);
            
            if (ok == false) {
                setErrorStatus(webFile.getStatus());
            }
        }
        catch (MalformedURLException mue) {
            ok = false;
            status = "No protocol for " + sURI;
            log.write(status);
            log.write(mue);
        }
        catch (Exception e) {
            // resultCode keeps its default of 0 if the exception came before it was set.
            ok = false;
            log.write(e);
        }
    }
    public boolean isOk()
    {
        return ok;
    }
    public String getFinalStatus()
    {
        // Turns a status of "Ok" into an empty string and stores it, so later calls also return
        // "".
        if ("Ok".equals(status))
            status = "";
        
        return status;
    }
    public int getResultCode()
    {
        return resultCode;
    }
    
    public static void setProxy(String host, int port)
    {
        proxyHost = host;
        proxyPort = port;
    }
    public static void setProxyCredentials(String username, String password)
    {
        proxyUsername = username;
        proxyPassword = password;
    }
    
    private boolean usingProxy()
    {
        // A proxy is used only when the host is non-empty and a port has been set.
        return proxyHost != null && proxyHost.length() > 0 && proxyPort != -1;
    }
    private boolean proxyAuthenticating()
    {
        // Credentials are passed only when both the user name and the password are non-empty.
        return proxyUsername != null && proxyUsername.length() > 0 && proxyPassword != null && proxyPassword.length() > 0;
    }
    /**
     * Keeps the text after the first ": " when there is any; for example "Error: Not Found"
     * becomes "Not Found", while "Error: " stays unchanged.
     */
    private void setErrorStatus(String source)
    {
        status = source;
        log.write(status);
        String SEPARATOR = ": ";
        int colon = status.indexOf(SEPARATOR);
        if (colon >= 0) {
            String part = status.substring(colon + SEPARATOR.length());
            if (part.length() > 0)
                status = part;
        }
    }
    private void init()
    {
        ok = false;
        
        log = new Log("ping");
    }
}
