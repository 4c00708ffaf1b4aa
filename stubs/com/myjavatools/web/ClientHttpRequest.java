/*
 * Small replacement for myjavatools' ClientHttpRequest, which no registry serves: it sends a
 * multipart/form-data POST of the parameters set, through java.net's HttpURLConnection.
 */
package com.myjavatools.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientHttpRequest {

    private final HttpURLConnection connection;
    private final String boundary = "----" + Long.toHexString(System.nanoTime());
    /**
     * Parts build up in memory and reach the connection only in post(). The library writes each
     * part to the connection as it is set.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
    }

    public void setParameter(String name, String value) throws IOException {
        writePartHeader("form-data; name=\"" + name + "\"", null);
        write(value);
        write("\r\n");
    }

    public void setParameter(String name, String filename, InputStream data) throws IOException {
        // This stub always sends application/octet-stream. The library first guesses the type from
        // the filename.
        writePartHeader("form-data; name=\"" + name + "\"; filename=\"" + filename + "\"",
                "application/octet-stream");
        byte[] buffer = new byte[4096];
        for (int n = data.read(buffer); n >= 0; n = data.read(buffer))
            body.write(buffer, 0, n);
        write("\r\n");
    }

    /**
     * Sends the request and returns the server's answer.
     */
    public InputStream post() throws IOException {
        write("--" + boundary + "--\r\n");
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setFixedLengthStreamingMode(body.size());
        OutputStream out = connection.getOutputStream();
        body.writeTo(out);
        out.close();
        return connection.getInputStream();
    }

    private void writePartHeader(String disposition, String contentType) throws IOException {
        write("--" + boundary + "\r\n");
        write("Content-Disposition: " + disposition + "\r\n");
        if (contentType != null)
            write("Content-Type: " + contentType + "\r\n");
        write("\r\n");
    }

    private void write(String s) throws IOException {
        body.write(s.getBytes("UTF-8"));
    }
}
