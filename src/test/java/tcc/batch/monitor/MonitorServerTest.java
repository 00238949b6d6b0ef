/*
 * Tests MonitorServer in two ways: a server started once in a child JVM with a one-entry process
 * list and a properties file, read on port 10010 by connecting and collecting the status lines it
 * sends; and MonitorServer objects made in the test, driven through loadProcessList, addClient,
 * propagate and updateProcessStatus. Agents and a StandardCommonServer report to the child server,
 * and DNSAgent is checked against a small DNS responder on port 53. Usage errors are checked by
 * exit code.
 */
package tcc.batch.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

import tcc.batch.ChildJvm;
import tcc.batch.server.impl.StandardCommonServer;

class MonitorServerTest {

    /**
     * Static, so the one server started before all tests shares this folder with every test.
     */
    @TempDir
    static File dir;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // One listed process, listed on somehost, which the server shows before any agent has
        // reported it.
        Files.writeString(new File(dir, "list.txt").toPath(), "listed@somehost\n");
        // Sets maxTimeoutsPerProcess, the field the timeout test sets directly, to 1 for the child
        // server.
        Files.writeString(new File(dir, "monitor.properties").toPath(), "maxTimeoutsPerProcess=1\n");
        server = ChildJvm.start(dir, MonitorServer.class.getName(), "list.txt", "monitor.properties");
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Waiting after destroy lets the child process, and its port, go before the test run ends.
        server.destroy();
        server.waitFor();
    }

    /** @return the status lines that the monitor server sends a client that connects now, by process name; none while it is down */
    static Map<String, ProcessInfo> snapshot() throws Exception {
        Map<String, ProcessInfo> processes = new HashMap<String, ProcessInfo>();
        // Each call opens a new connection; the 300 ms read timeout ends the loop once no more
        // lines come, through the caught exception, and a refused connection leaves the map empty.
        try (Socket socket = new Socket("127.0.0.1", 10010)) {
            socket.setSoTimeout(300);
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (String line; (line = reader.readLine()) != null;) {
                ProcessInfo pinfo = new ProcessInfo(line);
                // A later line for the same name replaces an earlier one.
                processes.put(pinfo.getProcessName(), pinfo);
            }
        } catch (IOException e) {
        }
        return processes;
    }

    static void awaitStatus(String process, int status, String message) throws Exception {
        // Polls fresh snapshots until the process shows that status and message; a null message
        // matches only a missing message.
        ChildJvm.await(process + " " + ProcessInfo.STATUS_MSG[status], () -> {
            ProcessInfo pinfo = snapshot().get(process);
            return pinfo != null && pinfo.getStatus() == status && Objects.equals(message, pinfo.getMessage());
        });
    }

    @Test
    void serverGathersListedProcessesAgentsAndTimeouts() throws Exception {
        awaitStatus("listed", ProcessInfo.NOT_MONITORED, null);
        MonitorAgent up = new MonitorAgent("agentUp");
        up.setHibernate(300);
        up.startMonitor();
        // checkProcessStatus always returns FAILURE, so this agent is expected DOWN with no
        // message.
        MonitorAgent failing = new MonitorAgent("agentFailing") {
            public int checkProcessStatus() {
                return FAILURE;
            }
        };
        failing.startMonitor();
        MonitorAgent silent = new MonitorAgent("agentSilent");
        silent.setHibernate(200);
        // agentSilent reports up once through propagate and is never started, so with its 200 ms
        // hibernate it goes DOWN with "Process timeout".
        silent.processIsUp();
        silent.propagate();
        // The batch server on port 19021 is expected in the monitor as batchServer, UP, once
        // initialized and started.
        StandardCommonServer batch = new StandardCommonServer("batchServer", "1.0", 19021, "test");
        assertTrue(batch.initialize());
        batch.startup();
        awaitStatus("agentUp", ProcessInfo.UP, null);
        awaitStatus("agentFailing", ProcessInfo.DOWN, null);
        awaitStatus("agentSilent", ProcessInfo.DOWN, "Process timeout");
        awaitStatus("batchServer", ProcessInfo.UP, null);
        // Checked again after the other waits, so agentUp has stayed UP past the silent agent's
        // timeout.
        assertEquals(ProcessInfo.UP, snapshot().get("agentUp").getStatus());
    }

    @Test
    void missingProcessListExitsWithStatus2() throws Exception {
        File other = new File(dir, "other");
        other.mkdir();
        // Started in an empty folder with a list file that does not exist, the server exits with
        // status 2.
        assertEquals(2, ChildJvm.exitCode(ChildJvm.start(other, MonitorServer.class.getName(), "no-such-list.txt")));
    }

    @Test
    void processListFileAndTextForm() throws Exception {
        File list = new File(dir, "two.txt");
        // Two process@host lines; getIndexKey joins host and name with '|', host first.
        Files.writeString(list.toPath(), "first@host1\nsecond@host2\n");
        MonitorServer monitor = new MonitorServer();
        monitor.loadProcessList(list.getPath());
        assertEquals(ProcessInfo.NOT_MONITORED, monitor.getProcessInfo("first", "host1").getStatus());
        assertEquals("host2|second", monitor.getProcessInfo("second", "host2").getIndexKey());
        // A name is found only with its own host.
        assertNull(monitor.getProcessInfo("first", "host2"));

        ProcessInfo pinfo = new ProcessInfo("proc", "host");
        pinfo.setStatus(ProcessInfo.DOWN);
        pinfo.setStartTime(5);
        pinfo.updateCurrentTime();
        pinfo.setMessage("a message");
        pinfo.setHibernate(7);
        // The text form must parse back to an equal ProcessInfo with the same text and the same
        // hibernate value.
        ProcessInfo read = new ProcessInfo(pinfo.toString());
        assertEquals(pinfo.toString(), read.toString());
        assertEquals(pinfo, read);
        assertEquals(7, read.getHibernate());
        // An empty message and one holding the separator '|' must both survive the round trip.
        for (String message : new String[] { "", "a|b" }) {
            pinfo.setMessage(message);
            assertEquals(message, new ProcessInfo(pinfo.toString()).getMessage());
        }
    }

    @Test
    void clientThatLeftIsDropped() throws Exception {
        MonitorServer monitor = new MonitorServer();
        monitor.loadProcessList(new File(dir, "list.txt").getPath());
        // Port 0 lets the system pick a free port; the accepted end goes to the monitor and the
        // client end is closed at once.
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
            monitor.addClient(listener.accept());
            client.close();
            // Each propagate writes to every client; polling repeats it until a write to the
            // closed peer fails and the monitor drops that client.
            ChildJvm.await("the client dropped", () -> {
                monitor.propagate();
                return monitor.clientSockets.isEmpty();
            });
        }
    }

    @Test
    void processIsDownAfterMaxTimeoutsOverTwiceItsHibernate() throws Exception {
        MonitorServer monitor = new MonitorServer();
        monitor.maxTimeoutsPerProcess = 2;
        // Starts the monitor's timer, on which the timeout counting in this test relies.
        monitor.timer.start();
        ProcessInfo pinfo = new ProcessInfo("counted", "host");
        pinfo.setStatus(ProcessInfo.UP);
        pinfo.setHibernate(100);
        long start = System.currentTimeMillis();
        monitor.updateProcessStatus(pinfo);
        ChildJvm.await("timeout", () -> monitor.getProcessInfo("counted", "host").getStatus() == ProcessInfo.DOWN);
        // With maxTimeoutsPerProcess 2 and hibernate 100, the process must not go down before 3 ×
        // 2 × 100 = 600 ms have passed.
        assertTrue(System.currentTimeMillis() - start >= 3 * 2 * 100);
        assertEquals("Process timeout", pinfo.getMessage());
    }

    @Test
    void dnsAgentIsUpWhileTheServerAnswersTheName() throws Exception {
        DatagramSocket dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    dns.receive(packet);
                    Message query = new Message(packet.getData());
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    // Only known.test. gets an A record; any other name gets NXDOMAIN.
                    if (query.getQuestion().getName().toString().equals("known.test.")) {
                        answer.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60, InetAddress.getByName("127.0.0.2")), Section.ANSWER);
                    } else {
                        answer.getHeader().setRcode(Rcode.NXDOMAIN);
                    }
                    byte[] wire = answer.toWire();
                    // The reply keeps the query's ID and sets the QR flag, which a DNS resolver
                    // checks to match the reply to its query.
                    dns.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                }
            } catch (Exception e) {
            }
        });
        responder.start();
        assertEquals(MonitorAgent.SUCCESS, new DNSAgent("127.0.0.1", "known.test.").checkProcessStatus());
        assertEquals(MonitorAgent.FAILURE, new DNSAgent("127.0.0.1", "unknown.test.").checkProcessStatus());
        // Closing the socket also ends the responder loop; with no answer the known name now gives
        // FAILURE.
        dns.close();
        assertEquals(MonitorAgent.FAILURE, new DNSAgent("127.0.0.1", "known.test.").checkProcessStatus());
        File usage = new File(dir, "dns");
        usage.mkdir();
        // Run with only one argument, DNSAgent prints its usage and exits with status 1.
        assertEquals(1, ChildJvm.exitCode(ChildJvm.start(usage, DNSAgent.class.getName(), "127.0.0.1")));
        assertTrue(ChildJvm.output(usage).contains("Usage: DNSAgent"));
    }
}
