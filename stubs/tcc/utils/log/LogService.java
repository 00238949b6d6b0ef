package tcc.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's utility library, which no registry serves: the static log. Every line
 * goes to each registered provider, or to the console when none is registered.
 */
public class LogService {

    static final int MESSAGE = 0;
    static final int ERROR = 1;
    static final int TRACE = 2;

    private static final String[] LEVELS = { "MSG", "ERR", "TRACE" };
    private static final List<Log2File> providers = new CopyOnWriteArrayList<Log2File>();
    private static final boolean[] quiet = new boolean[3];
    private static volatile boolean timestamp;

    public static void registerProvider(Log2File provider) {
        providers.add(provider);
    }

    public static void useTimestamp(boolean use) {
        timestamp = use;
    }

    /**
     * @param level 0 for messages, 1 for errors, 2 for traces
     */
    public static void setQuiet(int level, boolean silent) {
        quiet[level] = silent;
    }

    public static void log(String msg) {
        write(MESSAGE, null, null, msg, null);
    }

    public static void log(Object source, String method, String msg) {
        write(MESSAGE, source, method, msg, null);
    }

    public static void msg(String msg) {
        write(MESSAGE, null, null, msg, null);
    }

    public static void warn(String msg) {
        write(ERROR, null, null, "WARNING: " + msg, null);
    }

    public static void err(Object source, String method, String msg) {
        write(ERROR, source, method, msg, null);
    }

    public static void trace(Throwable t, String msg) {
        write(TRACE, null, null, msg, t);
    }

    public static void trace(Object source, Throwable t, String msg) {
        write(TRACE, source, null, msg, t);
    }

    public static void trace(Object source, String method, Throwable t, String msg) {
        write(TRACE, source, method, msg, t);
    }

    private static void write(int level, Object source, String method, String msg, Throwable t) {
        if (quiet[level]) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (timestamp) {
            line.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date())).append(' ');
        }
        line.append('[').append(LEVELS[level]).append("] ");
        if (source != null) {
            line.append(source.getClass().getName());
            line.append(method == null ? ": " : "." + method + ": ");
        }
        line.append(msg);
        if (t != null) {
            StringWriter stack = new StringWriter();
            t.printStackTrace(new PrintWriter(stack));
            line.append(System.lineSeparator()).append(stack.toString().trim());
        }
        if (providers.isEmpty()) {
            (level == MESSAGE ? System.out : System.err).println(line);
        }
        for (Log2File provider : providers) {
            provider.write(level, line.toString());
        }
    }
}
