package tcc.batch.server;

/**
 * Runs its executor when its time scheme matches.
 */
public interface TimerWorker extends ManagedWorker {
}
