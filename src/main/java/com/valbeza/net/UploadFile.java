/*
 * Sends one local file to a URL as a multipart POST, with the file under a fixed field name and at
 * most one extra form field beside it. After the post, the whole reply is read line by line: the
 * lines are joined into one response string, and the first line holding a title tag decides the
 * result. A title containing "error" marks the upload as failed. The reply text, the title and the
 * last exception stay on the instance for the caller to read after upload returns.
 */
package com.valbeza.net;

import com.valbeza.io.Log;
import com.myjavatools.web.ClientHttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class UploadFile {
    /**
     * The form field name under which the file content is posted.
     */
    private static final String FileParameter = "FILENAME";
    
    /**
     * Static and recreated by each constructor, so all instances share the log of the newest one.
     */
    private static Log log;
    
    /**
     * Not cleared at the start of an upload, so it may hold an exception from an earlier call.
     */
    private Exception lastException = null;
    private String extraParam = null;
    private String extraValue = null;
    
    /**
     * Holds the whole title line when it contains "error"; otherwise only the text between the
     * title tags.
     */
    private String titleResponse = null;
    /**
     * Lines are joined without separators, so the reply's line breaks are lost.
     */
    private String response = null;

    public static void main(String[] args)
    {
        try {
            // upload the file in the first argument to the URL in the second
            String sFile = args[0];
            String sUrl = args[1];
            File f = new File(sFile);
            // main skips empty files, whereas upload itself only checks that the file exists.
            if (f.exists() && f.length() > 0) {
                UploadFile upload = new UploadFile();
                upload.upload(f, sUrl);
            }
            else
                System.out.println("File does not exist: " + f.getPath());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public UploadFile()
    {
        init();
    }
    public boolean upload(String file, String sURI)
    {
        return upload(new File(file), sURI);
    }
    public boolean upload(File file, String sURI)
    {
        boolean rc = false;
        
        // A missing file returns false and only logs it; lastException is not set.
        if (file.exists()) {
            InputStream responseStream = null;
            InputStream fileStream = null;
            try {
                log.write("starting to upload: " + file.getPath());
                log.write("                to: " + sURI);
                
                // creates a new multipart post request
                ClientHttpRequest request = new ClientHttpRequest(sURI);
                
                // set the extra parameter, if any
                if (extraParam != null && extraValue != null) {
                    request.setParameter(extraParam, extraValue);
                    log.write("set extra parameters: " + extraParam + "=" + extraValue);
                }

                // set file to upload
                fileStream = new FileInputStream(file);
                // The file's base name goes out as the part's file name, and the open stream
                // supplies its content.
                request.setParameter(FileParameter, file.getName(), fileStream);
                log.write("set parameters: " + FileParameter + "=" + file.getName());
                
                // send post
                responseStream = request.post();
                log.write("sent post");
                
                // receives a response stream
                rc = getResponse(responseStream);
                log.write("got response: " + rc);
                
                responseStream.close();
                fileStream.close();
            }
            catch (IOException e) {
                rc = false;
                lastException = e;
                log.write(e);
                // Closes whichever streams were opened before the failure; a failed close also
                // leaves the result false.
                try {
                    if (responseStream != null)
                        responseStream.close();
                    if (fileStream != null)
                        fileStream.close();
                }
                catch (IOException ioe) {
                    rc = false;
                    log.write(ioe);
                }
            }
        }
        else {
            log.write("file does not exist: " + file.getName());
        }
        
        return rc;
    }
    /**
     * Passing two nulls turns the extra field off for later uploads.
     */
    public void setExtraParameter(String extraParam, String extraValue)
    {
        this.extraParam = extraParam;
        this.extraValue = extraValue;
        if (this.extraParam == null && this.extraValue == null)
            log.write("no extra param");
        else {
            log.write("extra param: " + this.extraParam);
            log.write("extra value: " + this.extraValue);
        }
    }
    
    public String getTitleResponse()
    {
        return titleResponse;
    }
    public String getResponse()
    {
        return response;
    }
    
    public Exception getLastException()
    {
        return lastException;
    }
    
    /**
     * Returns true unless a title line contains "error" or reading fails. For example,
     * "<TITLE>Upload Done</TITLE>" lowercases to find the tag at 0; the text after it is "Upload
     * Done</TITLE>", and cutting at "</title>" leaves "Upload Done".
     */
    private boolean getResponse(InputStream responseStream)
    {
        boolean ok = true;
        // A fixed English/US locale keeps lowercasing independent of the default locale, so the
        // tag and "error" matches behave the same everywhere.
        Locale usEnglish = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
        try {
            int index = -1;
            // Reset on every call, so the field only holds the latest reply.
            response = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            String line;
            for (line = reader.readLine(); line != null; line = reader.readLine()) {
                String lineLowerCase = line.toLowerCase(usEnglish);
                
                index = lineLowerCase.indexOf("<title>");
                if (index >= 0) {
                    log.write("found title line");
                    // The check looks at the whole line, so "error" anywhere on the title line
                    // counts; once ok is false, later lines cannot set it back.
                    if (lineLowerCase.indexOf("error") >= 0) {
                        titleResponse = line;
                        ok = false;
                        log.write("got an error from host");
                    }
                    else {
                        titleResponse = line.substring(index + "<title>".length());
                        int end = titleResponse.toLowerCase(usEnglish).indexOf("</title>");
                        if (end >= 0)
                            titleResponse = titleResponse.substring(0, end);
                        log.write("response's title: " + titleResponse);
                    }
                }
                   
                response += line;
                log.write(line);
            }
            
            log.write("final response ok: " + ok);
            reader.close();
        }
        catch (Exception e) {
            ok = false;
            lastException = e;
            log.write(e);
        }
        return ok;
    }    

    private static void init()
    {
        log = new Log("upload");
    }
}
