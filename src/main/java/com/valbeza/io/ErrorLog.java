package com.valbeza.io;

/**
 * The log shared by all parts of a program for its errors, written to errors.log.
 */
public class ErrorLog extends Log {

    private static ErrorLog errorLog = null;

    private ErrorLog() {
        super("errors");
    }

    /**
     * This is synchronized so that threads asking at the same moment still share one instance.
     */
    public static synchronized ErrorLog getLog() {
        if (errorLog == null)
            errorLog = new ErrorLog();
        return errorLog;
    }
}
