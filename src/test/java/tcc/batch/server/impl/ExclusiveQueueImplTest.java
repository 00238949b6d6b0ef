/*
 * The Instructions here are lambdas whose only attribute is "group". One test shows that an
 * instruction stays contained while it waits or is in process, and leaves only on finish. The
 * other shows that with exclusivity on "group", dequeue passes over an instruction whose value is
 * already in process.
 */
package tcc.batch.server.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tcc.batch.server.Instruction;

class ExclusiveQueueImplTest {

    /**
     * Each call makes a distinct object, so assertSame can tell apart instructions with equal
     * group values.
     */
    static Instruction instruction(String group) {
        return name -> "group".equals(name) ? group : null;
    }

    @Test
    void containsWhileWaitingOrInProcessUntilFinished() {
        // Capacity 2 with exclusivity off and no attributes, so equal groups are no obstacle.
        ExclusiveQueueImpl queue = new ExclusiveQueueImpl(2, false, new String[0]);
        Instruction a = instruction("x"), b = instruction("x");
        assertNull(queue.dequeue());
        queue.enqueue(a);
        queue.enqueue(b);
        assertTrue(queue.contains(a));
        assertSame(a, queue.dequeue());
        assertTrue(queue.contains(a));
        assertSame(b, queue.dequeue());
        assertEquals("0 waiting, 2 in process, 0 finished", queue.getStatus());
        queue.finish(a);
        assertFalse(queue.contains(a));
        assertEquals("0 waiting, 1 in process, 1 finished", queue.getStatus());
    }

    @Test
    void exclusiveAttributeKeepsSameValuesApart() {
        ExclusiveQueueImpl queue = new ExclusiveQueueImpl(4, true, new String[] { "group" });
        Instruction x1 = instruction("x"), x2 = instruction("x"), y = instruction("y"), none = instruction(null);
        queue.enqueue(x1);
        queue.enqueue(x2);
        queue.enqueue(y);
        assertSame(x1, queue.dequeue());
        assertSame(y, queue.dequeue());
        // x2 is held back because x1 is in process with the same value x.
        assertNull(queue.dequeue());
        queue.enqueue(none);
        // A null group value is not held back, even with x1 and y in process.
        assertSame(none, queue.dequeue());
        assertEquals("1 waiting, 3 in process, 0 finished", queue.getStatus());
        queue.finish(x1);
        // Finishing x1 frees the value x, so the waiting x2 can now leave.
        assertSame(x2, queue.dequeue());
    }
}
