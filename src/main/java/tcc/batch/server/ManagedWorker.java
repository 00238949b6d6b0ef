package tcc.batch.server;

/**
 * A worker that the server starts, stops and reports on.
 */
public interface ManagedWorker {

    public String getName();

    public String getStatus();

    public void start();

    public void stop();
}
