/*
 * Records plugin errors to a dated error-log file in the logs folder without making the caller
 * wait for file I/O, and appends action lines to dated files in logs/actions synchronously.
 * logError builds an ErrorEntry on the caller's thread, sets the error flag and puts the entry on
 * an unbounded queue. A single daemon writer thread takes entries, opens or rolls over the day's
 * file as needed and appends each entry with a separator. shutdown stops that thread, writes
 * whatever is left in the queue on the calling thread and then closes the file.
 */
package xyz.sydabex.vmaiopt.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorLogger {
    
    private static final Logger LOGGER = Logger.getLogger(ErrorLogger.class.getName());
    
    private final File dataFolder;
    private final File logsFolder;
    private final File actionsFolder;
    
    private final BlockingQueue<ErrorEntry> errorQueue;
    private final DateTimeFormatter dateFormat;
    private final DateTimeFormatter fileDateFormat;
    
    /**
     * hasErrors is only ever set to true, so once an error is logged it stays set for this
     * instance. running tells the writer loop to finish.
     */
    private volatile boolean hasErrors = false;
    private volatile boolean running = true;
    private volatile FileWriter errorWriter;
    /**
     * Day part of the open file's name. It is set at construction and only changes when the writer
     * is reopened for a new day.
     */
    private volatile String currentLogDate;
    
    private final Thread writerThread;
    
    public ErrorLogger(File dataFolder) {
        this.dataFolder = dataFolder;
        this.logsFolder = new File(dataFolder, "logs");
        this.actionsFolder = new File(logsFolder, "actions");
        this.errorQueue = new LinkedBlockingQueue<>();
        // DateTimeFormatter is immutable, so server threads and the writer thread can share them.
        this.dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        this.fileDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        this.currentLogDate = fileDateFormat.format(LocalDateTime.now());
        
        setupFolders();
        this.writerThread = startAsyncWriter();
    }
    
    private void setupFolders() {
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }
        if (!actionsFolder.exists()) {
            actionsFolder.mkdirs();
        }
    }
    
    /**
     * Opens the writer for currentLogDate when none is open. An open writer is kept unless the day
     * has changed, in which case it is closed and reopened for today. The header is written only
     * for a file that did not exist yet. If opening fails, the writer stays null.
     */
    private void initializeErrorWriter() {
        if (errorWriter != null) {
            String today = fileDateFormat.format(LocalDateTime.now());
            if (today.equals(currentLogDate)) {
                return; // Already have writer for today
            }
            // Date changed, close old writer and open new one
            closeWriter();
            currentLogDate = today;
        }
        
        try {
            // Create/append to daily error log file (error-log-<date>.log)
            File errorFile = new File(logsFolder, "error-log-" + currentLogDate + ".log");
            boolean isNewFile = !errorFile.exists();
            
            errorWriter = new FileWriter(errorFile, true); // append mode
            
            if (isNewFile) {
                errorWriter.write("# vMaiopt Error Log\n");
                errorWriter.write("# Date: " + currentLogDate + "\n");
                errorWriter.write("# ================================\n\n");
                errorWriter.flush();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to initialize error log", e);
        }
    }
    
    private void closeWriter() {
        if (errorWriter != null) {
            try {
                errorWriter.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Error closing log writer", e);
            }
            errorWriter = null;
        }
    }
    
    private Thread startAsyncWriter() {
        Thread thread = new Thread(this::writeLoop, "vMaiopt-ErrorWriter");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
    
    private void writeLoop() {
        // The loop keeps taking entries while running is set or the queue still holds some. take()
        // blocks when the queue is empty, and the interrupt from shutdown ends the loop through
        // the catch below.
        while (running || !errorQueue.isEmpty()) {
            try {
                ErrorEntry entry = errorQueue.take();
                if (errorWriter == null) {
                    initializeErrorWriter();
                }
                writeToFile(entry);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    private void writeToFile(ErrorEntry entry) {
        // With no open writer, for example after opening the file failed, the entry is dropped.
        if (errorWriter == null) return;
        
        try {
            // Check if date changed (for midnight rollover)
            String today = fileDateFormat.format(LocalDateTime.now());
            // Example: an entry taken just after midnight sees today differ from currentLogDate,
            // so the old file is closed and the new day's error-log file is opened before writing.
            if (!today.equals(currentLogDate)) {
                initializeErrorWriter(); // Will create new daily file
            }
            
            errorWriter.write(entry.toString() + "\n");
            errorWriter.write("------------------------------\n");
            errorWriter.flush();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to write to error log", e);
        }
    }
    
    public void logError(String error, Throwable throwable, String context) {
        hasErrors = true;
        
        // The timestamp and the stack trace text are fixed here at call time, not when the writer
        // thread later writes the entry.
        String timestamp = dateFormat.format(LocalDateTime.now());
        String stackTrace = throwable != null ? getStackTrace(throwable) : null;
        
        ErrorEntry entry = new ErrorEntry(timestamp, error, throwable, context, stackTrace);
        // The queue is unbounded, so offer always accepts the entry and the caller never waits for
        // file I/O.
        errorQueue.offer(entry);
        
        LOGGER.severe("[vMaiopt-ERROR] [" + context + "] " + error);
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
    
    public void logError(String error, String context) {
        logError(error, null, context);
    }
    
    /**
     * Runs synchronously on the calling thread and opens and closes the day's actions file for
     * each line. Any IOException is swallowed, so a failed action line leaves no trace.
     */
    public void logAction(String action) {
        try {
            // Create/append to daily action log file (actions-<date>.log)
            String today = fileDateFormat.format(LocalDateTime.now());
            File actionFile = new File(actionsFolder, "actions-" + today + ".log");
            
            try (FileWriter writer = new FileWriter(actionFile, true)) {
                String timestamp = dateFormat.format(LocalDateTime.now());
                writer.write("[" + timestamp + "] " + action + "\n");
            }
        } catch (IOException e) {
            // Silently fail for action logs
        }
    }
    
    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }
    
    /**
     * running is cleared before the interrupt so the loop exits, and join waits at most 5000 ms
     * for the writer thread.
     */
    public void shutdown() {
        running = false;
        writerThread.interrupt();
        
        try {
            writerThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Flush remaining entries
        while (!errorQueue.isEmpty()) {
            ErrorEntry entry = errorQueue.poll();
            if (entry != null) {
                // The writer thread may have been stopped before it opened the day's file.
                if (errorWriter == null) {
                    initializeErrorWriter();
                }
                writeToFile(entry);
            }
        }
        
        // The file is closed only after the drain, so every entry polled above is written first.
        closeWriter();
    }
    
    public boolean hasErrors() {
        return hasErrors;
    }
    
    /**
     * Builds the path from currentLogDate, so it names the file for the day the writer last
     * opened, or for the startup day. The file may not exist yet if nothing has been written.
     */
    public File getCurrentErrorLogFile() {
        if (currentLogDate == null) return null;
        return new File(logsFolder, "error-log-" + currentLogDate + ".log");
    }
    
    public File getLogsFolder() {
        return logsFolder;
    }
    
    public File getActionsFolder() {
        return actionsFolder;
    }
    
    public String getContactInfo() {
        return "Report errors at: support.example/invite";
    }
}
