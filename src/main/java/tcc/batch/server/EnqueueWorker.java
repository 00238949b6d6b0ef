package tcc.batch.server;

/**
 * Puts the instructions that its loader finds into the queue.
 */
public interface EnqueueWorker extends ManagedWorker {

    public void setWorkerGroup(WorkerGroup group);

    public InstructionLoader getLoader();

    public long getWorkingInterval();
}
