package tcc.batch.server;

/**
 * A worker group of timer workers.
 */
public interface TimerWorkerGroup extends WorkerGroup {
}
