package tcc.batch.server;

/**
 * A queue of instructions that keeps instructions with the same exclusive attribute values from
 * running at the same time.
 */
public interface ExclusiveQueue {

    /**
     * @return true when the instruction waits or is in process.
     */
    public boolean contains(Instruction instruction);

    public void enqueue(Instruction instruction);

    /**
     * @return the first waiting instruction that may run now, or null when none may.
     */
    public Instruction dequeue();

    /**
     * Ends the process of an instruction taken by dequeue.
     */
    public void finish(Instruction instruction);

    public String getStatus();
}
