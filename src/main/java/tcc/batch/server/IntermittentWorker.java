package tcc.batch.server;

/**
 * Runs its executor every interval inside its time window.
 */
public interface IntermittentWorker extends ManagedWorker {
}
