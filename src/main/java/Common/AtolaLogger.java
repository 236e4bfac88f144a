/*
 * Writes each log call as one line on standard error: a local timestamp, a level word (LOG, INFO,
 * WARNING, ERROR, CRITICAL or UNEXPECTED), then the message or a throwable's stack trace. The
 * class is static only and cannot be instantiated.
 */
package Common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Log: one line per call on the standard error, with time and level.
 */
public final class AtolaLogger
{
    /**
     * Gives a local date and time down to milliseconds, with no time zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private AtolaLogger()
    {
    }

    public static void Write(String message)
    {
        Log("LOG", message);
    }

    public static void Write(Throwable e)
    {
        Log("LOG", StackTrace(e));
    }

    /**
     * Formats transfer messages as, for example, "Read LBA 100, count 8: " followed by the
     * message; isRead false gives "Write".
     */
    public static void Write(boolean isRead, long lba, int lbCount, String message)
    {
        Log("LOG", (isRead ? "Read" : "Write") + " LBA " + lba + ", count " + lbCount + ": " + message);
    }

    public static void WriteInfo(String message)
    {
        Log("INFO", message);
    }

    public static void WriteWarning(String message)
    {
        Log("WARNING", message);
    }

    public static void WriteWarning(Throwable e)
    {
        Log("WARNING", StackTrace(e));
    }

    public static void WriteError(String message)
    {
        Log("ERROR", message);
    }

    public static void WriteError(Throwable e)
    {
        Log("ERROR", StackTrace(e));
    }

    public static void WriteCritical(String message)
    {
        Log("CRITICAL", message);
    }

    public static void WriteCritical(Throwable e)
    {
        Log("CRITICAL", StackTrace(e));
    }

    public static void WriteUnexpected(Throwable e)
    {
        Log("UNEXPECTED", StackTrace(e));
    }

    private static void Log(String level, String message)
    {
        // Each call builds a single string and prints it with one println.
        System.err.println(LocalDateTime.now().format(TIME_FORMAT) + " " + level + " " + message);
    }

    private static String StackTrace(Throwable e)
    {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        // Trimming drops the trailing line break of printStackTrace, so println does not add a
        // blank line after the trace.
        return writer.toString().trim();
    }
}
