package tcc.batch.server;

/**
 * What a time scheme hands to its timer executor.
 */
public interface TimerEntity {
}
