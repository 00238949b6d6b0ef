package tcc.batch.monitor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import tcc.utils.TimeoutEvent;
import tcc.utils.TimeoutListener;
import tcc.utils.TimerControl;
import tcc.utils.log.Log2File;
import tcc.utils.log.LogService;

/**
 * <p>Title: Technology Community (TechComm): framework - Monitor Server </p>
 *
 * <p>Description: A monitor server listens for monitor agents, which monitor
 * application processes and reports their status to the monitor server, and
 * sends the processes' status out to listening monitor client applications </p>
 *
 * <p>The operation algorithm used here is not very efficient in terms of
 * memory use and performance because of its simplicity.</p>
 *
 */
public class MonitorServer implements Runnable, TimeoutListener {

    /**
     *  Wake up every 10 seconds to propagate process statuses
     */
    public static final long SUSPEND_TIME = 10000;

    int maxTimeoutsPerProcess = 1;

    int broadcastPort;

    /**
     * This hashtable is for quick process status updates, using the
     * key: <server name>|<process name>
     */
    Hashtable processList = new Hashtable();

    String processListFile;

    /**
     * To keep track of timeouts by using the processinfo list
     */
    Hashtable processTimeout = new Hashtable();

    /**
     * To facilitate fast lookup of timeout event is expired
     */
    Hashtable processTimeoutByID = new Hashtable();

    /**
     * The count of timeouts for each process.
     */
    Hashtable timeoutCounts = new Hashtable();

    /**
     * Using timer to control timeout
     */
    TimerControl timer = new TimerControl();

    Vector clientSockets = new Vector();

    public MonitorServer() {

        // Creates log2file and serve as the log instance for this
        Log2File log2File = new Log2File();
        String logfile = "monitor.log";
        try {
            log2File.setLogFiles(logfile, logfile, logfile);
            LogService.registerProvider(log2File);
            LogService.useTimestamp(true);
        }
        catch (Exception e) {
            // When problem to log, to log it...
            LogService.trace(this, "<init>", e, "Cannot create log file.");
        }
    }

    /**
     * Starts the monitor agent listener thread.
     *
     * @param monitorPort int
     * @throws Exception
     */
    public void startAgentListener(int monitorPort) throws Exception {
        LogService.log(this, "startAgentListener()", "Starting monitor agent listener...");
        // start the timer.
        timer.start();
        Thread thread = new MonitorAgentListener(monitorPort);
        thread.setDaemon(false);
        thread.start();
        LogService.log(this, "startAgentListener()", "Agent monitor started!");
    }

    /**
     * Starts the client broadcast thread.
     *
     * @throws Exception
     */
    public void startBroadcastThread(int broadcastPort) throws Exception {
        LogService.log(this, "startBroadcastThread()", "Starting status broadcast thread...");
        this.broadcastPort = broadcastPort;
        Thread thread = new Thread(this);
        thread.setDaemon(false);
        thread.start();
        LogService.log(this, "startBroadcastThread()", "Client broadcast thread started!");
    }

    /**
     * Load the settings from property file.
     *
     * @throws Exception
     */
    public void loadProperties(String filename) throws Exception {
        InputStream inputStream = null;
        Properties properties = null;

        inputStream = new FileInputStream(filename);
        properties = new Properties();
        try {
            properties.load(inputStream);
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {
                LogService.trace(this, "loadProperties()", e, "Failed to close the inputstream.");
            }
        }

        try {
            Integer maxTimeout = new Integer(properties.getProperty("maxTimeoutsPerProcess"));
            maxTimeoutsPerProcess = maxTimeout.intValue();
            LogService.log(this, "loadProperties()", "maxTimeoutsPerProcess=" + maxTimeoutsPerProcess);
        }
        catch (Exception e) {
            maxTimeoutsPerProcess = 1;
            LogService.trace(this, "loadProperties()", e, "Failed to get the max timeout per process, use: " +
                             "maxTimeoutsPerProcess=#, defaulting to 1.");
        }
    }


    /**
     * Load process list from the given file.
     *
     * @param filename String
     * @throws IOException
     */
    public void loadProcessList(String filename) throws java.io.IOException {
        processList.clear();

        processListFile = filename;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(filename));
            String buf = null;
            while ( (buf = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(buf, "@");
                ProcessInfo pinfo = new ProcessInfo(st.nextToken(), st.nextToken());
                processList.put(pinfo.getIndexKey(), pinfo);
            }
        }
        catch (Exception e) {
            throw new java.io.IOException(e.toString());
        }
        finally {
            try {
                reader.close();
            }
            catch (Exception e) {}
        }

    }

    public void reloadProcessList() {
        LogService.log(this, "reloadProcessList()", "Attempt to reload process list");
        try {
            loadProcessList(this.processListFile);
        }
        catch (Exception e) {
            LogService.trace(this, "reloadProcessList()", e, "failed to reload process list.");
            return;
        }
        LogService.log(this, "reloadProcessList()", "Process list reloaded.");
    }

    private String createKey(String processName, String serverName) {
        return serverName + "|" + processName;
    }

    /**
     * Get information for the specific process.
     *
     * @param serverName String
     * @param processName String
     * @return ProcessInfo
     */
    public synchronized ProcessInfo getProcessInfo(String processName, String serverName) {
        return (ProcessInfo) processList.get(createKey(processName, serverName));
    }

    /**
     * Update status of a process
     *
     * @param processInfo ProcessInfo
     */
    public synchronized void updateProcessStatus(ProcessInfo processInfo) {
        if (processInfo != null) {
            processList.put(processInfo.getIndexKey(), processInfo);

            // Does existing timeout ID exists?
            Integer serialNumber = (Integer) processTimeout.get(processInfo.getIndexKey());
            if (serialNumber != null) {
                processTimeoutByID.remove(serialNumber);
                timer.removeTimeout(serialNumber.intValue());
            }

            // Reset the timeout count
            timeoutCounts.remove(processInfo.getIndexKey());

            // Use hibernate time to set timeout for starting. Set 2x to be safe,
            // when timeout occurs, the status will changed to error.
            serialNumber = new Integer(timer.setTimeout(processInfo.getHibernate() * 2, this, false));
            processTimeout.put(processInfo.getIndexKey(), serialNumber);
            processTimeoutByID.put(serialNumber, processInfo);

            LogService.log("Current Status: " + processInfo.toString());
        }
    }

    /**
     * Return the server name, hostname or IP.
     *
     * @param address InetAddress
     */
    public static String getServerName(InetAddress address) {
        if (address != null) {
            String name = address.getHostName();
            if (name == null) {
                name = address.getHostAddress();
            }
            return name;
        }
        return null;
    }

    DatagramSocket udp = null;

    /**
     * To propagate process status after every 10 seconds to the client.
     */
    public void run() {
        try {
            // Open a udp connection
            udp = new DatagramSocket();

            while (true) {
                Thread.sleep(SUSPEND_TIME); // wake up every 10 seconds
                propagate();

            }

        }
        catch (Exception e) {
            LogService.trace(this, "run()", e, "Error encountered while broadcasting statuses.  Broadcast thread halted!");
        }
    }

    /**
     * Send process status to all clients monitoring it
     **/
    protected void propagate() {

        try {
            // a copy, as a broken client is removed from the list while it is walked
            Enumeration en = ( (Vector) clientSockets.clone()).elements();
            while (en.hasMoreElements()) {
                Socket socket = (Socket) en.nextElement();
                propagate(socket);
            }
        }
        catch (Exception e) {
            LogService.trace(this, "propagate()", e, "Failed to broadcast status to clients.");
        }
    }

    /**
     * Propagate status to one client
     * @param socket Socket
     */
    protected void propagate(Socket socket) {
        try {
            PrintWriter writer = new PrintWriter(socket.getOutputStream());
            Enumeration en = processList.elements();
            while (en.hasMoreElements()) {
                ProcessInfo pinfo = (ProcessInfo) en.nextElement();
                String line = pinfo.toString();
                writer.println(line);
            }
            writer.flush();
            // PrintWriter keeps write errors to itself
            if (writer.checkError()) {
                throw new IOException("Failed to write to the client");
            }
        }
        catch (Exception e) {
            try {
                socket.close();
            }
            catch (Exception se) {}
            clientSockets.removeElement(socket);
        }
    }

    /**
     * Add a client to the monitoring client list
     * @param socket Socket
     */
    public synchronized void addClient(Socket socket) {
        clientSockets.addElement(socket);
        propagate(socket);
    }

    /**
     * This is called by the timer when a timeout event expired. Compare the
     * timeout count of the process with maxTimeoutsPerProcess to check if this
     * process should be given a status error or rerun the timer.
     *
     * @param evt TimeoutEvent
     */
    public synchronized void timeout(TimeoutEvent evt) {
        Integer serialNumber = new Integer(evt.getSerialNumber());
        ProcessInfo pinfo = (ProcessInfo) processTimeoutByID.get(serialNumber);
        if (pinfo != null) {
            int count = 0;
            try {
                count = ((Integer) timeoutCounts.get(pinfo.getIndexKey())).intValue();
            }
            catch (Exception e) {
                count = 0; // No timeout yet.
            }
            // Max timeouts reached?
            if (count >= maxTimeoutsPerProcess) {
                // Mark it as timeout
                processTimeoutByID.remove(serialNumber);
                processTimeout.remove(pinfo);
                pinfo.setStatus(ProcessInfo.DOWN);
                pinfo.setMessage("Process timeout");
                updateProcessStatus(pinfo);
            }
            else {
                // Rerun the timer
                count++;
                timeoutCounts.put(pinfo.getIndexKey(), new Integer(count));
                processTimeoutByID.remove(serialNumber);
                timer.removeTimeout(serialNumber.intValue());
                serialNumber = new Integer(timer.setTimeout(pinfo.getHibernate() * 2, this, false));
                processTimeout.put(pinfo.getIndexKey(), serialNumber);
                processTimeoutByID.put(serialNumber, pinfo);
            }
        }
    }

    /**
     * Entry point
     *
     * @param argv String[]
     */
    public static void main(String[] argv) {
        int monitorPort = MonitorConstants.MONITOR_PORT;
        int broadcastPort = MonitorConstants.BROADCAST_PORT;

        LogService.msg("Initialize Monitor Server ...");
        MonitorServer monitor = new MonitorServer();
        LogService.msg("Monitor Server Initialized");

        LogService.msg("Load process list ...");
        try {
            monitor.loadProcessList(argv[0]);
        }
        catch (Exception e) {
            LogService.trace(e, "Failed to load process list!");
            System.exit(2);
        }
        LogService.msg("List loaded!");

        LogService.msg("Load properties ...");
        try {
            monitor.loadProperties(argv[1]);
            LogService.msg("Properties loaded!");
        }
        catch (Exception e) {
            LogService.trace(e, "No properties set, using defaults!");
        }

        LogService.msg("Starting monitoring services...");
        try {
            monitor.startAgentListener(monitorPort);
            monitor.startBroadcastThread(broadcastPort);
        }
        catch (Exception e) {
            LogService.trace(e, "Failed to start servers... Exiting...");
            System.exit(1);
        }

        LogService.msg("Start client connection socket server...");
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(MonitorConstants.MONITOR_SERVER_ADMIN_PORT);
            Socket socket = null;
            while (true) {
                socket = serverSocket.accept();
                monitor.addClient(socket);
            }
        }
        catch (Exception e) {
            LogService.trace(e, "Error processing client connections.");
        }
    }

/**
 *  This thread will constantly listen to process statuses by joining and listening to
 *  messages from the multicast group 226.0.0.10.  This thread will parse the process
 *  status string into a ProcessInfo object and update the process status in the
 *  server, to be propagated again to the clients
 */
    class MonitorAgentListener extends Thread {
        MulticastSocket socket = null;
        public MonitorAgentListener(int port) throws Exception {
            InetAddress group = InetAddress.getByName(MonitorConstants.MULTICAST_ADDRESS);
            socket = new MulticastSocket(port);
            socket.joinGroup(group);
        }

        public void run() {
            String received;
            while (true) {
                try {
                     byte[] buf = new byte[4096];
                     DatagramPacket packet = new DatagramPacket(buf, buf.length);
                     socket.receive(packet);
                     received = new String(packet.getData(), 0, packet.getLength());
                     process(received, MonitorServer.getServerName(packet.getAddress()));
                }
                catch (Exception e) {
                    LogService.trace(this, "run()", e, "Failed to receive packet.");
                }
            }
        }

        public void process(String msg, String serverName) {
            ProcessInfo pinfo = new ProcessInfo(msg);
            if (pinfo.getStatus() != ProcessInfo.NOT_MONITORED) {
                LogService.log(msg);
            }
            MonitorServer.this.updateProcessStatus(pinfo);
        }
    }
}
