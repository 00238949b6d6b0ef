package tcc.batch.server;

import java.util.List;

/**
 * Finds the instructions that the enqueue worker puts into the queue.
 */
public interface InstructionLoader {

    public void setWorkerGroup(WorkerGroup group);

    public void reset();

    public void initialLoad(List<Instruction> list);

    public void load(List<Instruction> list);

    public void update(List<Instruction> list);
}
