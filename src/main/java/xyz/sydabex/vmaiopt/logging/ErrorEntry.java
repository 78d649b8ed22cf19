/*
 * Immutable record of one logged error, built by ErrorLogger.logError and written to the daily
 * error file through toString.
 */
package xyz.sydabex.vmaiopt.logging;

public class ErrorEntry {
    private final String timestamp;
    private final String error;
    private final Throwable throwable;
    private final String context;
    private final String stackTrace;
    
    public ErrorEntry(String timestamp, String error, Throwable throwable, String context, String stackTrace) {
        this.timestamp = timestamp;
        this.error = error;
        this.throwable = throwable;
        this.context = context;
        this.stackTrace = stackTrace;
    }
    
    public String getTimestamp() {
        return timestamp;
    }
    
    public String getError() {
        return error;
    }
    
    public Throwable getThrowable() {
        return throwable;
    }
    
    public String getContext() {
        return context;
    }
    
    public String getStackTrace() {
        return stackTrace;
    }
    
    /**
     * Renders as [timestamp] [context] message, followed on new lines by the stack trace when one
     * was captured. A null throwable leaves just the header line.
     */
    @Override
    public String toString() {
        return "[" + timestamp + "] [" + context + "] " + error + 
               (stackTrace != null ? "\n" + stackTrace : "");
    }
}
