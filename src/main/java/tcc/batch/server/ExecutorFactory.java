package tcc.batch.server;

/**
 * Makes an executor for each instruction.
 */
public interface ExecutorFactory {

    public InstructionExecutor newExecutor(Instruction instruction);
}
