/*
 * Config fragments are built by string helpers, with Recorder as the loader, executor and timer
 * plug-in. Most servers are assembled inside this JVM through ServerAssembler.assemble, initialize
 * and startup, so the static counts and pairs in Recorder are visible to the asserts. Those
 * servers are kept in a list so that their worker groups are stopped after all tests. Two tests
 * instead run a child JVM to check status, shutdown and a start that fails. Recorder's state is
 * shared between tests, so each test counts under distinct names.
 */
package tcc.batch.server.assemble;

import static org.junit.jupiter.api.Assertions.*;
import static tcc.batch.server.assemble.Recorder.count;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.batch.ChildJvm;
import tcc.batch.example.FolderInstructionLoader;
import tcc.batch.server.WorkerGroup;
import tcc.batch.server.impl.StandardCommonServer;

class WorkerGroupsTest {

    @TempDir
    static File dir;
    /**
     * Holds only servers started inside this JVM; child JVMs end on shutdown or a failed start.
     */
    static final List<StandardCommonServer> servers = new ArrayList<StandardCommonServer>();

    /**
     * For example, param("name", "sync") gives
     * <init-param><param-name>name</param-name><param-value>sync</param-value></init-param>.
     */
    static String param(String name, Object value) {
        return "<init-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></init-param>";
    }

    /**
     * For example, plugin("timer-executor", C, p) gives
     * <timer-executor><timer-executor-class>C</timer-executor-class>p</timer-executor>.
     */
    static String plugin(String element, String className, String params) {
        return "<" + element + "><" + element + "-class>" + className + "</" + element + "-class>" + params + "</" + element + ">";
    }

    /**
     * Creates dir/name holding the given empty files for the folder loader. Recorder moves them to
     * dir/name-done. The element name picks the executor's role, either instruction-executor or
     * executor-factory. exclusive turns on the rule that the "extension" attribute keeps apart,
     * and three execute workers run at once.
     */
    static String queueGroup(String name, String executor, boolean exclusive, String... files) throws Exception {
        File in = new File(dir, name);
        in.mkdirs();
        for (String file : files) {
            new File(in, file).createNewFile();
        }
        return "<worker-group type='queue'><instruction-queue><initial-capacity>10</initial-capacity><exclusive-enabled>" + exclusive
                + "</exclusive-enabled><exclusive-attributes><exclusive-attribute>extension</exclusive-attribute></exclusive-attributes>"
                + "</instruction-queue><enqueue-worker><working-interval>1000</working-interval>"
                + plugin("instruction-loader", FolderInstructionLoader.class.getName(), param("folder", in)) + "</enqueue-worker>"
                + "<execute-workers><worker-count>3</worker-count><working-interval>1000</working-interval>"
                + plugin(executor, Recorder.class.getName(), param("doneFolder", in + "-done")) + "</execute-workers></worker-group>";
    }

    static String timerWorker(String type, String scheme, String executorClass, String name) {
        return "<timer-worker type='" + type + "'>" + scheme + plugin("timer-executor", executorClass, param("name", name)) + "</timer-worker>";
    }

    /**
     * Both ends are formatted with StandardNames.PATTERN; the worker checks every 1000 ms.
     */
    static String intermGroup(long start, long end, String name) {
        SimpleDateFormat format = new SimpleDateFormat(StandardNames.PATTERN);
        return "<worker-group type='interm'><interm-worker><start-time>" + format.format(new Date(start)) + "</start-time><end-time>"
                + format.format(new Date(end)) + "</end-time><working-interval>1000</working-interval>"
                + plugin("timer-executor", Recorder.class.getName(), param("name", name)) + "</interm-worker></worker-group>";
    }

    static void start(String name, int port, String groups) throws Exception {
        StandardCommonServer server = ServerAssembler.assemble(ServerAssemblerTest.config(dir, name, port, groups));
        servers.add(server);
        // initialize must succeed before startup is called.
        assertTrue(server.initialize());
        server.startup();
    }

    @AfterAll
    static void stopGroups() {
        // Stops every group of every in-JVM server so that its worker threads do not outlive the
        // tests.
        for (StandardCommonServer server : servers) {
            for (WorkerGroup group : server.getWorkerGroups()) {
                group.stop();
            }
        }
    }

    @Test
    void queueGroupsRunEachInstructionOnceAndKeepExclusiveValuesApart() throws Exception {
        // In the exclusive group, a.x and b.x share the extension x, so they must not run
        // together, while c.y may run beside either one. The factory group has no exclusivity and
        // two files, so two executors are made.
        start("queues", 19011, queueGroup("shared", "instruction-executor", true, "a.x", "b.x", "c.y")
                + queueGroup("factory", "executor-factory", false, "d.z", "e.z"));
        try (Console console = new Console(19011, "queues")) {
            // Polls status until the two queues report 3 and 2 finished.
            ChildJvm.await("all instructions finished", () -> {
                String status = console.send("status");
                return status.contains("0 waiting, 0 in process, 3 finished") && status.contains("0 waiting, 0 in process, 2 finished");
            });
            String status = console.send("status");
            assertTrue(status.contains("QueueWorkerGroup[1]") && status.contains("ExecuteWorker[3] -- "), status);
            assertTrue(status.contains("3 enqueued totally") && status.contains("2 enqueued totally"), status);
        }
        // Each file must arrive in its done folder once.
        assertEquals(3, new File(dir, "shared-done").list().length);
        assertEquals(2, new File(dir, "factory-done").list().length);
        // "made" is counted only by the factory group, one executor per instruction.
        assertEquals(2, count("made"));
        for (String pair : Recorder.together) {
            // No recorded pair may join two .x instructions.
            assertFalse(pair.matches(".\\.x .\\.x"), pair);
        }
        // At least one pair of c.y with an .x must exist, which shows the workers did run in
        // parallel.
        assertTrue(Recorder.together.stream().anyMatch(pair -> pair.matches("(c\\.y .\\.x)|(.\\.x c\\.y)")), Recorder.together.toString());
    }

    @Test
    void timerGroupRunsSyncAsyncAndLoadedSchemes() throws Exception {
        String recorder = Recorder.class.getName();
        // Three timer workers run here. The sync and async ones have a fixed every-minute scheme.
        // The third, named multi, takes its schemes from a Recorder loader named "loader".
        start("timers", 19012, "<worker-group type='timer'>" + timerWorker("sync", "<time-scheme>* * * * *</time-scheme>", recorder, "sync")
                + timerWorker("async", "<time-scheme>* * * * *</time-scheme>", recorder, "async")
                + timerWorker("sync", "<scheme-loader-class>" + recorder + "</scheme-loader-class>" + param("name", "loader"), recorder, "multi")
                + "</worker-group>");
        // Fixed schemes have no entity, so their keys end in "null". The loaded scheme's entity
        // gives "multi entity of loader", and the reloads raise "loader loads" to three or more.
        ChildJvm.await("each timer worker ran", () -> count("sync null") == 1 && count("async null") == 1
                && count("multi entity of loader") == 1 && count("loader loads") >= 3);
    }

    @Test
    void intermittentGroupRunsOnlyInsideItsWindow() throws Exception {
        // The window runs from 2000 to 4000 ms after now, and the worker checks every 1000 ms.
        long now = System.currentTimeMillis();
        start("interm", 19013, intermGroup(now + 2000, now + 4000, "interm"));
        Thread.sleep(800);
        // At 800 ms the window has not opened yet, so nothing may have run.
        assertEquals(0, count("interm null"));
        Thread.sleep(now + 5500 - System.currentTimeMillis());
        int runs = count("interm null");
        // By now + 5500 the window has closed, and a two-second window at one run per second
        // allows one to three runs.
        assertTrue(runs >= 1 && runs <= 3, "runs: " + runs);
        Thread.sleep(1500);
        // A further 1500 ms after the window must not add any run.
        assertEquals(runs, count("interm null"));
    }

    @Test
    void statusShowsEachKindOfGroupAndShutdownStopsThem() throws Exception {
        // The queue group has no files. The timer scheme "0 0 1 1 *" matches only midnight on the
        // first of January. The intermittent window starts and ends at 0 and is long past. Status
        // numbers the groups in config order: queue 1, timer 2, intermittent 3.
        File config = ServerAssemblerTest.config(dir, "all", 19014, queueGroup("all", "instruction-executor", false)
                + "<worker-group type='timer'>" + timerWorker("async", "<time-scheme>0 0 1 1 *</time-scheme>", Recorder.class.getName(), "x")
                + "</worker-group>" + intermGroup(0, 0, "y"));
        // Runs in a child JVM so the exit code after shutdown can be checked.
        Process process = ChildJvm.start(config.getParentFile(), ServerAssembler.class.getName(), config.getPath());
        try (Console console = new Console(19014, "all")) {
            String status = console.send("status");
            for (String line : new String[] { "QueueWorkerGroup[1]", "EnqueueWorker -- ", "Queue status:", "TimerWorkerGroup[2]",
                    "TimerWorker[1] -- ", "IntermittentWorkerGroup[3]", "IntermittentWorker[1] -- " }) {
                assertTrue(status.contains(line), status);
            }
            console.send("shutdown");
        }
        assertEquals(0, ChildJvm.exitCode(process));
    }

    @Test
    void pluginClassThatDoesNotExistStopsTheStart() throws Exception {
        // The timer executor class does not exist. The child must exit with 1 and name the
        // ClassNotFoundException in its output.
        File config = ServerAssemblerTest.config(dir, "missing", 19015,
                "<worker-group type='timer'>" + timerWorker("sync", "<time-scheme>* * * * *</time-scheme>", "no.such.Executor", "z") + "</worker-group>");
        Process process = ChildJvm.start(config.getParentFile(), ServerAssembler.class.getName(), config.getPath());
        assertEquals(1, ChildJvm.exitCode(process));
        assertTrue(ChildJvm.output(config.getParentFile()).contains("ClassNotFoundException: no.such.Executor"));
    }
}
