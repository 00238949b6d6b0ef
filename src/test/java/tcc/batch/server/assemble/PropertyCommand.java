package tcc.batch.server.assemble;

import java.io.PrintWriter;

import tcc.batch.server.CommandExecutor;
import tcc.batch.server.CommonServer;
import tcc.batch.server.ProcessingException;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;

/**
 * A client command of the tests: prints a property of PropertyManager and logs a message naming it;
 * throws when there is no such property.
 */
public class PropertyCommand implements CommandExecutor {

    public void executeCommand(CommonServer server, PrintWriter out, String command, String[] args) {
        String value = PropertyManager.getString(args[0], null);
        if (value == null) {
            throw new ProcessingException("No property " + args[0]);
        }
        LogService.log(this, "executeCommand()", "property read: " + args[0]);
        out.println(args[0] + "=" + value);
    }

    public String[] getSupportCommands() {
        return new String[] { "prop" };
    }
}
