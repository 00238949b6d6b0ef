package tcc.batch.monitor;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Date;

import tcc.utils.log.LogService;

/**
 * Monitors a process and broadcasts the information again when
 * monitored.
 * 
 *
 */
public class MonitorAgent implements Runnable {
	
	/**
	 * SUCCESS and FAILURE are return codes of checkProcessStatus only; the stored status uses
	 * ProcessInfo.UP and ProcessInfo.DOWN.
	 */
	public static final int SUCCESS = 0x0;
	public static final int FAILURE = 0x1;
	
	/**
	 * Milliseconds. Subclasses scale it, e.g. DNSAgent sleeps 12 x 15000 = 180000 ms between
	 * checks.
	 */
	public static final long HIBERNATE = 15 * 1000;  // every 15 seconds 
	
	// process info holder
	protected ProcessInfo processInfo;
	
	// monitor thread
	Thread monitorThread = null;
	
	/**
	 * Constructs a MonitorAgent on a new process, with the local host as the host
	 * otherwise localhost if the client host cannot be determined... 
	 */
	public MonitorAgent(String processName) {
		
		String host = null;
		
		try {
			// If the local name cannot be resolved, "localhost" is used, so ProcessInfo always
			// gets a non-null host.
			host = InetAddress.getLocalHost().getHostName();
		} catch(Exception e) {
			host = "localhost";
		}
		
		this.processInfo = new ProcessInfo(processName, host);
		
	}
	
	/**
	 * Constructs a MonitorAgent on a process and host values.
	 * @param processName name of the process that needs to be monitored
	 * @param host host this process is running on
	 */
	public MonitorAgent(String processName, String host) {
		
		this.processInfo = new ProcessInfo(processName, host);
		
	}

	/**
	 * Starts the monitor thread to periodically check this process and broadcast
	 * status on the network.
	 */
	public void startMonitor() {
		
		monitorThread = new Thread(this);
		monitorThread.start();
		
	}
	
	/**
	 * Monitor thread entry point.
	 * Continuously monitors for a process' status.
	 */
	public void run() {

		// set the start time
		processInfo.setStartTime(new Date().getTime());
		
		// The loop has no exit; the agent checks and reports until the JVM stops.
		while (true) {

			// run until we are killed

			if(checkProcessStatus() == MonitorAgent.SUCCESS) {
				// the process is up
				processIsUp();
				
			} else {
				// the process is down
				processIsDown();
				
			}
			
			// propagate on the network
			propagate();

			// sleep while we wait...
			try {
				// The interval is read on every pass, so setHibernate from another thread takes
				// effect after the current sleep. An interrupt only cuts one sleep short.
				Thread.sleep(processInfo.getHibernate());
			} catch(Exception e) { /* DoNothing */ }
			
		}
		
	}
	
	/**
	 * Overridable method for checking process status.
	 * Override this to implement the implementation specific details
	 * for monitoring the desired process.
	 * 
	 * @return status - SUCCESS or FAILURE
	 */
	public int checkProcessStatus() { return MonitorAgent.SUCCESS; }
	
	
	/**
	 * Send the process status on the network
	 */
	InetAddress bcastAddr = null;
	/**
	 * A socket is opened and closed on every call; only the resolved group address is kept.
	 * Synchronized so concurrent callers do not race on bcastAddr.
	 */
	public synchronized void propagate() {
		
		// send the process data to the multicast address
		processInfo.updateCurrentTime();
		
		MulticastSocket multicastSocket = null;
		try {
			
			// The address is resolved once and reused. The payload is processInfo.toString() in
			// the platform default charset, sent to MONITOR_PORT on that group.
			if(bcastAddr == null) bcastAddr = InetAddress.getByName(MonitorConstants.MULTICAST_ADDRESS);
	
			// Create a multicast socket
			multicastSocket = new MulticastSocket();
			
			// join the multicast group
			multicastSocket.joinGroup(bcastAddr);

			// get a byte[] object of the status report
			byte[] snapshot = processInfo.toString().getBytes(); 

			// Send the list to the network
			DatagramPacket dgram = new DatagramPacket(snapshot, snapshot.length,
					bcastAddr, MonitorConstants.MONITOR_PORT);

			// Send the packets
			multicastSocket.send(dgram);
		
		} catch(Exception e) {
			// Log to default logger
			LogService.trace(this, "propagate()", e, "Failed to send status...");
		} finally {
			try {
				// If resolving or opening failed, the socket is still null; the resulting
				// exception is ignored here.
				multicastSocket.close();
			} catch(Exception e) { /*DoNothing*/ }
		}
		
	}
	
	/**
	 * @return the current status of the monitored process
	 */
	public synchronized int getStatus() {
		
		return processInfo.getStatus();
		
	}
	
	/**
	 * Set the status for the monitored process - Up.
	 */
	public synchronized void processIsUp() {
		// ProcessInfo.STATUS_MSG is indexed by this value when updates are logged.
		processInfo.setStatus(ProcessInfo.UP);		
	}
	
	/**
	 * Set the status for the monitored process - Down.
	 */
	public synchronized void processIsDown() {
		// MonitorNotificationService sends mail only for this value.
		processInfo.setStatus(ProcessInfo.DOWN);	
	}
	
	/**
	 * Set time to sleep between status updates...
	 * @param millisec sleep time in msecs
	 */
	public synchronized void setHibernate(long millisec) {
		processInfo.setHibernate(millisec);
	}
	
	
	/**
	 * @return time between status updates... 
	 */
	public synchronized long getHibernate() {
		return processInfo.getHibernate();
	}
	
	/**
	 * Set user defined message to send in the propagated process status
	 * @param msg the message to send
	 */
	public synchronized void setMessage(String msg) {
		processInfo.setMessage(msg);
	}
	
	
	/**
	 * @return the user defined message publised in propagated status updates
	 */
	public synchronized String getMessage() {
		return processInfo.getMessage();
	}
	
}
