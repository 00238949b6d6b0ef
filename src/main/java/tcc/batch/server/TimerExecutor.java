package tcc.batch.server;

/**
 * The job of a timer or intermittent worker.
 */
public interface TimerExecutor {

    public void execute(TimerEntity entity);
}
