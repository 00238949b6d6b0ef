package tcc.batch.server;

/**
 * A batch server: a service module that holds client commands and worker groups.
 */
public interface CommonServer extends ServiceModule {
}
