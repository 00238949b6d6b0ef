package tcc.batch.server;

import java.io.PrintWriter;

/**
 * The module that a {@link Server} hands its console commands to.
 */
public interface ServiceModule {

    public String getName();

    public String getVersion();

    public String getStatus();

    public void shutdown();

    public void executeCommand(PrintWriter out, String command, String[] argv);

    /**
     * @return one line per additional command, or null when there are none.
     */
    public String[] commandList();
}
