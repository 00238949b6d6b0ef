package tcc.batch.server;

/**
 * Executes the instructions taken from the queue.
 */
public interface ExecuteWorker extends ManagedWorker {

    public InstructionExecutor getExecutor();

    public ExecutorFactory getExecutorFactory();

    public long getWorkingInterval();
}
