/*
 * Tests MonitorClient, MonitorGateway and MonitorNotificationService against a fake monitor
 * server: a ServerSocket on port 10010 whose accept thread collects every connection, so the test
 * can write status lines to all connected clients or reset them. A listener records each callback
 * as a string in events, so assertions compare the exact order of updates, timeouts, reconnections
 * and losses. Programs that print usage and exit run in a child JVM so their exit codes can be
 * checked.
 */
package tcc.batch.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import tcc.batch.ChildJvm;
import tcc.utils.TimeoutEvent;

/**
 * MonitorClient and the programs built on it, against a monitor server of the test on port 10010.
 */
class MonitorClientsTest {

    /**
     * Status lines in the text form ProcessInfo parses; the two p1 lines update one process, and
     * P2_UP names a second process.
     */
    static final String P1_UP = "p1|h|2|1|2|null|15000", P1_DOWN = "p1|h|1|1|3|null|15000", P2_UP = "p2|h|2|1|2|null|15000";

    @TempDir
    File dir;
    ServerSocket monitor;
    /**
     * Both lists are written from threads other than the test's, so copy-on-write lists let the
     * test read and iterate them without locking.
     */
    final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    final List<String> events = new CopyOnWriteArrayList<String>();

    @BeforeEach
    void startMonitor() throws Exception {
        monitor = new ServerSocket(10010);
        // The accept loop ends when stopMonitor closes the socket and accept throws.
        new Thread(() -> {
            try {
                while (true) {
                    clients.add(monitor.accept());
                }
            } catch (Exception e) {
            }
        }).start();
    }

    @AfterEach
    void stopMonitor() throws Exception {
        monitor.close();
        drop();
    }

    /** Sends the lines to every client connected now. */
    void send(String... lines) throws Exception {
        // Only clients already in the list get the lines; a client connecting later misses them,
        // which is why tests await the connection first.
        for (Socket client : clients) {
            PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
            for (String line : lines) {
                writer.println(line);
            }
        }
    }

    /** Resets each connection. */
    void drop() throws Exception {
        for (Socket client : clients) {
            // Linger zero makes close send a TCP reset rather than a normal close, so the client
            // sees the connection drop abruptly.
            client.setSoLinger(true, 0);
            client.close();
        }
        clients.clear();
    }

    MonitorServiceListener recorder() {
        return new MonitorServiceListener() {
            public void connectionEstablished() { events.add("established"); }
            public void connectionTimeout() { events.add("timeout"); }
            public void connectionLost() { events.add("lost"); }
            // ProcessInfo.toString is recorded so events compare directly with the raw lines sent.
            public void updateProcessInfo(ProcessInfo pinfo) { events.add(pinfo.toString()); }
        };
    }

    @Test
    void clientKeepsAnEntryAProcessAndTellsItsListeners() throws Exception {
        MonitorClient client = new MonitorClient("127.0.0.1", 0);
        client.addMonitorServiceListener(recorder());
        client.startMonitor();
        ChildJvm.await("connection", () -> clients.size() == 1);
        // The empty line gives no event: exactly three events are awaited and compared.
        send(P1_UP, "", P1_DOWN, P2_UP);
        ChildJvm.await("updates", () -> events.size() == 3);
        assertEquals(List.of(P1_UP, P1_DOWN, P2_UP), events);
        // P1_DOWN replaces p1's entry instead of adding one, so two processes are kept.
        assertEquals(2, client.getProcessList().size());
        assertTrue(client.isConnected());
        // Two timeout calls yield a single "timeout" event, as the check on the next events shows.
        client.timeout(new TimeoutEvent(1));
        client.timeout(new TimeoutEvent(2));
        assertFalse(client.isConnected());
        // A line arriving after the timeout brings an "established" event before its update.
        send(P2_UP);
        ChildJvm.await("established", () -> events.size() == 6);
        assertEquals(List.of("timeout", "established", P2_UP), events.subList(3, 6));
        drop();
        // The reset from drop is reported as "lost".
        ChildJvm.await("lost", () -> events.contains("lost"));
        assertFalse(client.isConnected());
        // Taken when the drop is seen, so the wait below spans the old connection's whole timeout
        // window.
        long dropped = System.currentTimeMillis();
        // The client reconnects on its own; no call from the test starts it.
        ChildJvm.await("reconnection", () -> clients.size() == 1);
        send(P1_UP);
        ChildJvm.await("established again", () -> events.lastIndexOf("established") > 5);
        // the old connection's timeout must not fire on the new one, which stays alive
        while (System.currentTimeMillis() < dropped + MonitorClient.CONNECTION_TIMEOUT + 1000) {
            // An empty line each second keeps the new connection active until one second past
            // CONNECTION_TIMEOUT after the drop.
            send("");
            Thread.sleep(1000);
        }
        // Only events from the reconnection onward are checked for a timeout.
        assertFalse(events.subList(6, events.size()).contains("timeout"), events.toString());
        assertTrue(client.isConnected());
        client.stopMonitor();
    }

    @Test
    void settingTheListRestartsTheReaderOnANewConnection() throws Exception {
        MonitorClient client = new MonitorClient("127.0.0.1", 0);
        client.addMonitorServiceListener(recorder());
        client.startMonitor();
        ChildJvm.await("connection", () -> clients.size() == 1);
        // Setting the list while connected ends the current connection, which the fake server
        // reads as end of stream, and the client opens a second one.
        client.setProcessList(new Vector<ProcessInfo>(List.of(new ProcessInfo("p1", "h"))));
        // The two-second bound makes a connection left open fail the read with a timeout instead
        // of hanging the test.
        clients.get(0).setSoTimeout(2000);
        assertEquals(-1, clients.get(0).getInputStream().read());
        ChildJvm.await("new connection", () -> clients.size() == 2);
        send(P1_UP);
        ChildJvm.await("update", () -> events.contains(P1_UP));
        Thread.sleep(300);
        // The old connection's end is reported as one "timeout", not "lost", then the update from
        // the new one; the pause gives any stray event time to appear.
        assertEquals(List.of("timeout", P1_UP), events);
        client.stopMonitor();
    }

    @Test
    void preloadedListKeepsOnlyTheListedProcesses() {
        // No startMonitor here: updates are fed straight to updateProcessInfo, so no socket is
        // used.
        MonitorClient client = new MonitorClient("127.0.0.1", 0);
        client.addMonitorServiceListener(recorder());
        client.setProcessList(new Vector<ProcessInfo>(List.of(new ProcessInfo("p1", "h"))));
        // With a preset list, p2 is not listed and is dropped without an event, while p1 is
        // updated.
        client.updateProcessInfo(new ProcessInfo(P2_UP));
        client.updateProcessInfo(new ProcessInfo(P1_DOWN));
        assertEquals(List.of(P1_DOWN), events);
        assertEquals(1, client.getProcessList().size());
        // After clearing, the list no longer filters, so p2 now reaches the listener.
        client.clearProcessList();
        client.updateProcessInfo(new ProcessInfo(P2_UP));
        assertEquals(List.of(P1_DOWN, P2_UP), events);
    }

    @Test
    void gatewayRelaysEachLineAndSendsItsTableToANewClient() throws Exception {
        // The gateway reads from the fake monitor server and serves its own clients on port 19031;
        // connect runs on its own thread so the test can go on.
        MonitorGateway gateway = new MonitorGateway("127.0.0.1", 19031);
        new Thread(() -> {
            try {
                gateway.connect();
            } catch (Exception e) {
            }
        }).start();
        ChildJvm.await("connection", () -> clients.size() == 1);
        send(P1_UP);
        // Waits until p1 is in the gateway's table and clientConnectSocket is set, so the next
        // connection is accepted.
        ChildJvm.await("kept", () -> gateway.getProcessList().size() == 1 && gateway.clientConnectSocket != null);
        try (Socket socket = new Socket("127.0.0.1", 19031)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // A new client first gets the gateway's current table, here only P1_UP, then each
            // relayed line such as P2_UP.
            assertEquals(P1_UP, reader.readLine());
            send(P2_UP);
            assertEquals(P2_UP, reader.readLine());
        }
        // Sending goes on after the client closed, since the first write to a closed peer need not
        // fail; the gateway then removes that client.
        ChildJvm.await("the client that left dropped", () -> {
            send(P2_UP);
            return gateway.clients.isEmpty();
        });
        gateway.disconnect();
        // Run with only one argument, the gateway prints its usage and exits with status 1.
        Process usage = ChildJvm.start(dir, MonitorGateway.class.getName(), "127.0.0.1");
        assertEquals(1, ChildJvm.exitCode(usage));
        assertTrue(ChildJvm.output(dir).contains("MonitorGateway <server> <port>"));
    }

    @Test
    void notificationServiceMailsOncePerOutage() throws Exception {
        // An in-process GreenMail SMTP server on port 25 receives the notification mails.
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            MonitorNotificationService service = new MonitorNotificationService("127.0.0.1", 10010, "127.0.0.1", "monitor@test", "ops@test");
            ChildJvm.await("connection", () -> clients.size() == 1);
            // Two P1_DOWN lines in a row give one mail; the second DOWN mail comes only after
            // P1_UP and another P1_DOWN, hence one mail per outage.
            send(P1_DOWN, P1_DOWN, P2_UP);
            ChildJvm.await("p2", () -> service.monitorClient.getProcessList().size() == 2);
            send(P1_UP, P1_DOWN);
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            // A forced timeout, a line that reestablishes the link and a reset connection add
            // three connection mails, five in all.
            service.monitorClient.timeout(new TimeoutEvent(1));
            send(P2_UP);
            drop();
            assertTrue(smtp.waitForIncomingEmail(15000, 5));
            List<String> subjects = new Vector<String>();
            for (MimeMessage message : smtp.getReceivedMessages()) {
                subjects.add(message.getSubject());
                assertEquals("ops@test", message.getAllRecipients()[0].toString());
            }
            // Subjects arrive in event order, each mail addressed to the single recipient given to
            // the service.
            assertEquals(List.of("P:p1 @ h is DOWN!", "P:p1 @ h is DOWN!", "Connection Timeout!", "Connection Reestablished.",
                    "Connection Lost!"), subjects);
            service.monitorClient.stopMonitor();
        } finally {
            smtp.stop();
        }
        // With no arguments the service prints its usage and exits with status 255.
        assertEquals(255, ChildJvm.exitCode(ChildJvm.start(dir, MonitorNotificationService.class.getName())));
        assertTrue(ChildJvm.output(dir).contains("usage: MonitorNotificationService"));
    }
}
