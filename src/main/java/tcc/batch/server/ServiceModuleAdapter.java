package tcc.batch.server;

import java.io.PrintWriter;

/**
 * The plain module a {@link Server} falls back on when it is given none.
 */
public class ServiceModuleAdapter implements ServiceModule {

    public String getName() {
        return "Server";
    }

    public String getVersion() {
        return "";
    }

    public String getStatus() {
        return "";
    }

    public void shutdown() {
    }

    public void executeCommand(PrintWriter out, String command, String[] argv) {
        out.println("The command is not supported yet: " + command);
    }

    public String[] commandList() {
        return null;
    }
}
