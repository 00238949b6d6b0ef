/*
 * A test plug-in with four roles. It moves files like its parent executor, but first sleeps while
 * it records which other instructions are in process. It also acts as a factory for such movers,
 * as a timer executor and as a time scheme loader, and it counts each of these events under a
 * string key. Its collections are static, so all instances share them, and so do all tests that
 * run in the same JVM. Counts therefore accumulate from test to test, and each test must read keys
 * of its own.
 */
package tcc.batch.server.assemble;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import tcc.batch.example.MoveFileExecutor;
import tcc.batch.server.ExecutorFactory;
import tcc.batch.server.Instruction;
import tcc.batch.server.InstructionExecutor;
import tcc.batch.server.TimeScheme;
import tcc.batch.server.TimeSchemeLoader;
import tcc.batch.server.TimerEntity;
import tcc.batch.server.TimerExecutor;
import tcc.batch.server.impl.TimeSchemeImpl;

/**
 * Plug-ins of the tests, which count what they do: a slow file mover that records the instructions
 * in process beside each one, its factory, a timer executor and a time scheme loader.
 */
public class Recorder extends MoveFileExecutor implements ExecutorFactory, TimerExecutor, TimeSchemeLoader {

    /**
     * Holds the text of each instruction that is inside execute right now. It is a concurrent set
     * because several worker threads add to it and remove from it.
     */
    static final Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * Holds one "instruction other" entry for each other instruction found running when an
     * instruction starts. It is a copy-on-write list, so tests can iterate over it while workers
     * still append.
     */
    static final List<String> together = new CopyOnWriteArrayList<String>();
    static final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Set through setName and used as the prefix of the keys counted in the timer and loader
     * roles. Executors made by newExecutor never get it, so it stays null for them.
     */
    String name;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reading a key creates it at zero, so a key that was never added reads as 0 instead of
     * failing.
     */
    static int count(String key) {
        return counts.computeIfAbsent(key, k -> new AtomicInteger()).get();
    }

    static void add(String key) {
        counts.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * The instruction registers itself before it scans the set, and it stays registered through
     * the 700 ms sleep. Any instruction that starts inside that window sees it and records the
     * pair. For example, if a.x is sleeping when c.y starts, the entry "c.y a.x" is added. The
     * instruction leaves the set before the file move, so the move itself is never counted as
     * overlap.
     */
    public void execute(Instruction instruction) {
        running.add(instruction.toString());
        for (String other : running) {
            if (!other.equals(instruction.toString())) {
                together.add(instruction + " " + other);
            }
        }
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
        }
        running.remove(instruction.toString());
        super.execute(instruction);
    }

    /**
     * Each call is counted under "made". The new executor gets this one's doneFolder but no name.
     */
    public InstructionExecutor newExecutor(Instruction instruction) {
        add("made");
        Recorder executor = new Recorder();
        executor.doneFolder = doneFolder;
        return executor;
    }

    /**
     * Counts under name, a space and the entity's text; a null entity gives keys such as "sync
     * null".
     */
    public void execute(TimerEntity entity) {
        add(name + " " + entity);
    }

    /**
     * Counts each load under name plus " loads". It returns one scheme that matches every minute,
     * whose entity reads "entity of " plus this loader's name.
     */
    public List<TimeScheme> loadSchemes() {
        add(name + " loads");
        return List.of(new TimeSchemeImpl("* * * * *", new TimerEntity() {
            public String toString() {
                return "entity of " + name;
            }
        }));
    }

    /**
     * Asks for reloading at each 200 ms interval. The timer test relies on this when it waits for
     * at least three loads.
     */
    public boolean shouldReload() {
        return true;
    }

    public long getInterval() {
        return 200;
    }
}
