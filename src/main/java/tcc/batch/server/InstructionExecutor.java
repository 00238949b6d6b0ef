package tcc.batch.server;

/**
 * Executes one instruction.
 */
public interface InstructionExecutor {

    public void execute(Instruction instruction);
}
