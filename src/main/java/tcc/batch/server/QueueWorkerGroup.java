package tcc.batch.server;

/**
 * A worker group of an enqueue worker and execute workers around one exclusive queue.
 */
public interface QueueWorkerGroup extends WorkerGroup {
}
