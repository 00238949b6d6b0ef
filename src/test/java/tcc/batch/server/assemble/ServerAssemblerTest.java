/*
 * Each server is written out as an XML config in its own folder under a temporary directory,
 * together with its log file, and runs in a child JVM. The tests then talk to it through Console,
 * the socket client. One server on port 19001 starts before all tests and serves the first two.
 * Other tests start their own servers on other ports, so they can run beside it, or they run a
 * Server inside this JVM. The checks cover the standard console commands, configured client
 * commands, switching the message log, the quiet log mode, shutdown and its exit code,
 * loopback-only listening, and a start that fails.
 */
package tcc.batch.server.assemble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tcc.batch.ChildJvm;
import tcc.batch.server.Server;
import tcc.batch.server.impl.LoggerController;

class ServerAssemblerTest {

    @TempDir
    static File dir;
    static Process main;

    /**
     * greeting is the property that prop reads back. A loadable page loader class is given because
     * the last test shows that an unloadable one stops the start.
     */
    static final String PROPERTIES = "<properties><property name='greeting' value='hello'/>"
            + "<property name='PageManager.PageLoader.class' value='java.lang.Object'/></properties>";
    /**
     * Registers three client commands; help lists each one with the description "Run " plus its
     * name.
     */
    static final String COMMANDS = "<client-commands>" + command("showmessage", LoggerController.class)
            + command("hidemessage", LoggerController.class) + command("prop", PropertyCommand.class) + "</client-commands>";

    /**
     * For example, command("prop", PropertyCommand.class) gives
     * <client-command><name>prop</name><description>Run prop</description> followed by the
     * executor's full class name.
     */
    static String command(String name, Class<?> executor) {
        return "<client-command><name>" + name + "</name><description>Run " + name + "</description><command-executor>"
                + executor.getName() + "</command-executor></client-command>";
    }

    /** Writes the configuration of server name to dir/name/name.xml. */
    static File config(File dir, String name, int port, String body) throws Exception {
        // For the name "main" this is dir/main/main.xml; mkdirs creates the per-server folder
        // first.
        File file = new File(dir, name + "/" + name + ".xml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "<ccserver><name>" + name + "</name><version>1.0</version><port>" + port
                + "</port><description>test</description>" + body + "</ccserver>");
        return file;
    }

    /** Starts server name in a child JVM, logging to dir/name/name.log in the given mode. */
    static Process start(String name, int port, String logMode, String body) throws Exception {
        // The log goes to the same folder as the config, so log(name) reads dir/name/name.log.
        String log = "<log-service><log-file-path>" + new File(dir, name) + "</log-file-path><log-file-name>" + name
                + ".log</log-file-name><log-mode>" + logMode + "</log-mode></log-service>";
        File file = config(dir, name, port, log + body);
        // ServerAssembler runs as the child's main class with the config path as its argument. The
        // config's folder is the child's folder, and ChildJvm.output reads the child's output from
        // there later.
        return ChildJvm.start(file.getParentFile(), ServerAssembler.class.getName(), file.getPath());
    }

    static String log(String name) throws Exception {
        return Files.readString(new File(dir, name + "/" + name + ".log").toPath());
    }

    @BeforeAll
    static void startMain() throws Exception {
        main = start("main", 19001, "normal", PROPERTIES + COMMANDS);
    }

    @AfterAll
    static void stopMain() {
        // Ends the child without the shutdown command, since no test sends shutdown to main.
        main.destroy();
    }

    @Test
    void consoleAnswersTheStandardCommands() throws Exception {
        try (Console console = new Console(19001, "main")) {
            assertTrue(console.welcome.contains("main version 1.0"), console.welcome);
            String help = console.send("?");
            assertTrue(help.contains("Standard commands") && help.contains("shutdown\t\tShutdown server"), help);
            assertTrue(help.contains("Additional commands") && help.contains("prop\t\tRun prop"), help);
            // "help" must answer with the same text as "?", just as "/" answers like "version".
            assertEquals(help, console.send("help"));
            assertEquals("main version 1.0\n", console.send("version"));
            assertEquals("main version 1.0\n", console.send("/"));
            // parse throws if the answer is not in this pattern, and that fails the test.
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(console.send("date").trim());
            assertTrue(console.send("memory").startsWith("Heap memory (bytes): "));
            assertTrue(console.send("gc").contains("Done."));
            assertTrue(console.send("uptime").startsWith("Up since: "));
            // With no worker groups configured, status answers only a newline.
            assertEquals("\n", console.send("status"));
            // quit gives no text before the connection closes, so read returns what it got up to
            // the end of the stream.
            assertEquals("", console.send("quit"));
        }
        // A second session after quit shows the server keeps accepting connections.
        try (Console console = new Console(19001, "main")) {
            assertEquals("main version 1.0\n", console.send("version"));
        }
    }

    @Test
    void clientCommandsReachTheirExecutorsAndSwitchTheMessageLog() throws Exception {
        try (Console console = new Console(19001, "main")) {
            // Later asserts look at the log, so this first waits until the log holds the server's
            // start message.
            ChildJvm.await("the server's message in its log", () -> log("main").contains("Socket Server is now running (port=19001)"));
            // Client commands run both with the exec prefix and by bare name.
            assertEquals("Message log turned off\n", console.send("exec hidemessage"));
            assertEquals("greeting=hello\n", console.send("exec prop greeting"));
            // With the message log off, the command's own log message must not be written.
            assertFalse(log("main").contains("property read: greeting"));
            assertEquals("Message log turned on\n", console.send("showmessage"));
            assertEquals("greeting=hello\n", console.send("prop greeting"));
            assertTrue(log("main").contains("property read: greeting"));
            // The ProcessingException for a missing property becomes this answer, and the session
            // stays usable for the next command.
            assertEquals("An error found when to execute command: prop\n", console.send("exec prop nosuch"));
            assertEquals("The command is not supported yet: frobnicate\n", console.send("frobnicate"));
        }
    }

    @Test
    void quietLogModeAndShutdown() throws Exception {
        Process quiet = start("quiet", 19002, "quiet", PROPERTIES + COMMANDS);
        try (Console console = new Console(19002, "quiet")) {
            console.send("prop greeting");
            // In quiet mode neither the start message nor command messages reach the log until
            // showmessage.
            assertFalse(log("quiet").contains("Socket Server") || log("quiet").contains("property read"));
            console.send("showmessage");
            console.send("prop greeting");
            assertTrue(log("quiet").contains("property read: greeting"));
            assertTrue(console.send("shutdown").contains("Shutdown request received!"));
        }
        // exitCode waits for the child to end, and a shutdown must end it with 0.
        assertEquals(0, ChildJvm.exitCode(quiet));
    }

    @Test
    void consoleListensOnTheLoopbackOnlyAndStopsAtOnce() throws Exception {
        // Runs inside this JVM with a null second argument, so only the console is in play.
        Server server = new Server(19004, null);
        server.startServer();
        // Console's loopback connection must succeed; the retries also cover the start.
        new Console(19004, "Server").close();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    // Every non-loopback IPv4 address of this host must refuse the port.
                    assertThrows(IOException.class, () -> new Socket(address, 19004), address.toString());
                }
            }
        }
        server.stopServer();
        // The port can be bound again only after stopServer has released it; await keeps retrying
        // the bind.
        ChildJvm.await("the port closed", () -> {
            try (ServerSocket again = new ServerSocket(19004, 50, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    void pageLoaderThatCannotBeLoadedStopsTheStart() throws Exception {
        Process process = start("nopage", 19003, "normal",
                "<properties><property name='PageManager.PageLoader.class' value='no.such.Loader'/></properties>");
        // An unloadable page loader class must make the child exit with 1 and report the failure
        // in its output.
        assertEquals(1, ChildJvm.exitCode(process));
        assertTrue(ChildJvm.output(new File(dir, "nopage")).contains("Failed to initialize PageManager"));
    }
}
