package tcc.batch.server;

/**
 * A unit of work in the queue.
 */
public interface Instruction {

    public Object getAttribute(String name);
}
