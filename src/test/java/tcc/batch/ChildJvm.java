package tcc.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM, for the programs that block or end the process.
 */
public class ChildJvm {

    /** Starts main in dir; what it prints goes to dir/out.txt. */
    public static Process start(File dir, String main, String... args) throws Exception {
        List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    public static String output(File dir) throws Exception {
        return Files.readString(new File(dir, "out.txt").toPath());
    }

    public static int exitCode(Process process) throws Exception {
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "the program did not end");
        return process.exitValue();
    }

    /** Polls the condition until it holds; fails after 15 seconds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting: " + what);
            Thread.sleep(50);
        }
    }
}
