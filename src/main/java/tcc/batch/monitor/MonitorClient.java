package tcc.batch.monitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tcc.utils.TimeoutEvent;
import tcc.utils.TimeoutListener;
import tcc.utils.TimerControl;
import tcc.utils.log.LogService;

/**
 * This class monitors a set of processes and allows each process to
 * send heartbeat updates of it's status.  These updates are then stored
 * and propagated to population/subscribers of those elements of the set. 
 */
public class MonitorClient implements Runnable, TimeoutListener {
	
	/**
	 * Milliseconds. If no line arrives within 45 s, timeout() fires and listeners receive
	 * connectionTimeout.
	 */
	public static final int CONNECTION_TIMEOUT = 45000;
	
	String serverHost = null;
	int broadcastPort = MonitorConstants.BROADCAST_PORT;

	// monitor thread
	volatile Thread monitorThread = null;
	// its current connection, closed by stopMonitor
	volatile Socket monitorSocket = null;
	
	// set once a process list has been preloaded; only those processes are tracked
	boolean preloadedList = false;
	/**
	 * Keyed by ProcessInfo.getIndexKey(); a newer update for the same key replaces the older
	 * entry.
	 */
	Hashtable processList = new Hashtable();

	// Event listeners, fire state changes to subscribers.
	private Vector listeners = new Vector();
	
	private TimerControl timer = new TimerControl();
	private boolean connectionTimeout = false;
	
	public MonitorClient(String serverHost, int broadcastPort) {
		this.serverHost = serverHost;
		this.broadcastPort = broadcastPort;
		timer.start();
	}
	
	public String getHost() {
		return serverHost;
	}
	
	public int getPort() {
		return broadcastPort;
	}
	
	public void startMonitor() {
		log("monitor started!");
		monitorThread = new Thread(this);
		monitorThread.start();
	}
	
	public void stopMonitor() {
		log("monitor stopped!");
		if(monitorThread != null)
		{
			// Listeners are always told of a timeout here, even if the connection was up, and the
			// connectionTimeout flag is left unchanged. The reader ends as its socket closes, or
			// its sleep is cut short.
			monitorThread.interrupt();
			monitorThread = null;
			try {
				monitorSocket.close();
			} catch(Exception e) {}
			notifyConnectionTimeout();
		}
	}
	
	public void addMonitorServiceListener(MonitorServiceListener l) {
		if(!listeners.contains(l))
			listeners.addElement(l);
	}
	
	public void removeMonitorServiceListener(MonitorServiceListener l)
	{
		listeners.removeElement(l);
	}
	
	public void updateProcessInfo(ProcessInfo pinfo)
	{
		// STATUS_MSG is indexed by status, so a status outside its range throws here before
		// anything is stored.
		log("h:" + pinfo.getHost() + " p:" + pinfo.getProcessName() + " status:" + ProcessInfo.STATUS_MSG[pinfo.getStatus()] + " m:" + pinfo.getMessage());
		if(preloadedList)
		{
			// With a preloaded list, updates for keys not in the list are dropped and never reach
			// listeners.
			if(!processList.containsKey(pinfo.getIndexKey()))
				return;
		}
		
		processList.put(pinfo.getIndexKey(), pinfo);
		
		if(listeners != null && !listeners.isEmpty()) 
		{
			Enumeration en = listeners.elements();
			while(en.hasMoreElements()) {
				MonitorServiceListener l = (MonitorServiceListener) en.nextElement();
				l.updateProcessInfo(pinfo);
			}
		}
	}
	
	public void run()
	{
		while(monitorThread == Thread.currentThread())
		{
			// monitor connection...
			Socket socket = null;
			int timerHandle = 0;
			
			try {
				// broadcastPort is not used for this connection.
				socket = monitorSocket = new Socket(serverHost, MonitorConstants.MONITOR_SERVER_ADMIN_PORT);
			
				BufferedReader reader = 
					new BufferedReader(new InputStreamReader(socket.getInputStream()));
				
				String msg = null;
				
				// Read from the socket
				timerHandle = timer.setTimeout(new Date(new Date().getTime() + CONNECTION_TIMEOUT), this);
				
				while((msg = reader.readLine()) != null && monitorThread == Thread.currentThread()) {
					// got something, reset timeout event if needed...
					timer.removeTimeout(timerHandle);
					// After a timeout or loss, the first line received clears the flag and reports
					// the connection as established again.
					if(connectionTimeout) {
						connectionTimeout = false;
						notifyConnectionEstablished();
					}
					// Empty lines keep the connection alive but carry no status.
					if(msg.length() > 0)
						updateProcessInfo(new ProcessInfo(msg));
						
					timerHandle = timer.setTimeout(new Date(new Date().getTime() + CONNECTION_TIMEOUT), this);	
				}
				
			} catch(Exception e) {
				LogService.trace(this, "run()", e, "Failed to read from socket!");
				
				// The flag makes sure each outage is reported once; if a timeout was already
				// reported, no loss notice follows.
				if(!connectionTimeout && monitorThread == Thread.currentThread())
				{
					// no more heartbeats...
					connectionTimeout = true;
					notifyConnectionLost();
				}
				
			} finally {
				// the timeout belongs to this connection only
				timer.removeTimeout(timerHandle);
				try {
					socket.close();
				} catch(Exception e) {}
			}
			
			try {
				// The client waits 5 s before reconnecting, whether the stream ended normally or
				// failed. A normal end sends no notification.
				Thread.sleep(5000);
			} catch(Exception e) {}
		}
	}
	
	public void timeout(TimeoutEvent evt)
	{
		if(!connectionTimeout)
		{
			// no more heartbeats...
			connectionTimeout = true;
			notifyConnectionTimeout();
		}
	}

	private synchronized void notifyConnectionTimeout() {

		if(listeners != null && !listeners.isEmpty()) {
			Enumeration en = listeners.elements();
			while(en.hasMoreElements()) {
				MonitorServiceListener l = (MonitorServiceListener) en
						.nextElement();
				l.connectionTimeout();
			}
		}
	}
	
	private synchronized void notifyConnectionLost() {

		if(listeners != null && !listeners.isEmpty()) {
			Enumeration en = listeners.elements();
			while(en.hasMoreElements()) {
				MonitorServiceListener l = (MonitorServiceListener) en
						.nextElement();
				l.connectionLost();
			}
		}
		
	}
	
	private synchronized void notifyConnectionEstablished() {

		if(listeners != null && !listeners.isEmpty()) {
			Enumeration en = listeners.elements();
			while(en.hasMoreElements()) {
				MonitorServiceListener l = (MonitorServiceListener) en
						.nextElement();
				l.connectionEstablished();
			}
		}
		
	}
	
	public synchronized boolean isConnected()
	{
		return !connectionTimeout;
	}
	
	public Vector getProcessList()
	{
		// Returns a new Vector holding the current entries; later table updates do not change it.
		Vector v = new Vector();
		Enumeration en = processList.elements();
		
		while(en.hasMoreElements())
			v.addElement(en.nextElement());
		
		return v;
	}
	
	/**
	 * The keys in the list become the only ones accepted afterwards; a duplicate key keeps the
	 * last entry. The reader restarts only if it was running before.
	 */
	public void setProcessList(Vector list)
	{
		// only use those that are in the list...
		boolean wasMonitoring = monitorThread != null;
		stopMonitor();
		
		processList.clear();
		
		Enumeration en = list.elements();
		while(en.hasMoreElements())
		{
			ProcessInfo pinfo = (ProcessInfo) en.nextElement();
			processList.put(pinfo.getIndexKey(), pinfo);
		}

		if(wasMonitoring) startMonitor();
		
		preloadedList = true;
	}
	
	/**
	 * Stops the reader and does not restart it.
	 */
	public void clearProcessList()
	{
		// track every process again
		stopMonitor();
		processList.clear();
		preloadedList = false;
	}
	
	/**
	 * Log some debug message
	 * @param msg message to log
	 */
	public void log(String msg) {
		LogService.log(this, "log()", msg);
	}

	/**
	 * Log some error message
	 * @param msg error message to log
	 */
	public void error(String msg) {
		LogService.err(this, "error()", msg);
	}	
	
}
