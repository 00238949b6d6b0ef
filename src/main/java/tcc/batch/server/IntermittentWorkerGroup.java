package tcc.batch.server;

/**
 * A worker group of intermittent workers.
 */
public interface IntermittentWorkerGroup extends WorkerGroup {
}
