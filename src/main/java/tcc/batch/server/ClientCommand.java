package tcc.batch.server;

/**
 * A named command that clients run through the console.
 */
public interface ClientCommand {

    public String getName();

    public String getDescription();

    public CommandExecutor getExecutor();
}
