package tcc.utils.log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the maker's utility library, which no registry serves: a log provider that appends
 * message, error and trace lines to their files.
 */
public class Log2File {

    private String[] files = new String[3];

    public void setLogFiles(String messageFile, String errorFile, String traceFile) throws IOException {
        String[] names = { messageFile, errorFile, traceFile };
        for (int i = 0; i < names.length; i++) {
            // Fails here, and not on the first line, when a file can't be written.
            new FileWriter(names[i], true).close();
        }
        files = names;
    }

    /**
     * @param level LogService.MESSAGE, ERROR or TRACE
     */
    synchronized void write(int level, String line) {
        try (Writer writer = new FileWriter(files[level], true)) {
            writer.write(line + System.lineSeparator());
        } catch (IOException e) {
            System.err.println(line);
        }
    }
}
