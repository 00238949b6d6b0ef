package tcc.batch.server;

/**
 * A group of workers that the server starts, stops and reports on together.
 */
public interface WorkerGroup {

    public String getName();

    public String getStatus();

    public void start();

    public void stop();

    public ManagedWorker getWorker(String name);

    public ManagedWorker[] getWorkers();
}
