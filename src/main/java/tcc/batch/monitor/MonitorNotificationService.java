/*
 * Sends mail about monitored processes: the constructor creates a MonitorClient, registers itself
 * as its listener and starts it, and the client's reader thread then calls back here. Each
 * connection event and each process reported DOWN produces one mail through the SMTP server on
 * port 25. Mail errors are printed and swallowed, so one failed send does not stop later ones.
 */
package tcc.batch.monitor;

import java.util.Date;
import java.util.Hashtable;

import tcc.utils.transport.SMTPConnect;

/**
 * Generates email messages when a process crashes
 * 
 *
 */
public class MonitorNotificationService implements MonitorServiceListener {
	
	MonitorClient monitorClient;
	
	String smtp;
	String address;
	String fromAddr = "prodteam@monitor.example";
	/**
	 * Keyed by index key; an entry means a DOWN mail was already sent for that process's current
	 * outage.
	 */
	Hashtable notified = new Hashtable();
	 
	public MonitorNotificationService(String server, 
																		int port, 
																		String smtp,
																		String fromAddr,
																		String address) {
	
		monitorClient = new MonitorClient(server, port);
		monitorClient.addMonitorServiceListener(this);
		
		this.smtp = smtp;
		this.address = address;
		this.fromAddr = fromAddr;
		
		// The listener is added before the thread starts, so no event from the first connection is
		// missed.
		monitorClient.startMonitor();
		
	}
	
	/**
	 * Connection to the server has been established...
	 * @see tcc.batch.monitor.MonitorServiceListener#connectionEstablished()
	 */
	public void connectionEstablished()  {
		try {
			SMTPConnect.sendmail(smtp, 
						25, 
						fromAddr, 
						address,
						"Connection Reestablished.",
						(new java.util.Date()).toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connection to the monitor server has timeout 
	 * @see tcc.batch.monitor.MonitorServiceListener#connectionTimeout()
	 */
	public void connectionTimeout()  {
		try {
			SMTPConnect.sendmail(smtp, 
						25, 
						fromAddr, 
						address,
						"Connection Timeout!",
						(new java.util.Date()).toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connection to the monitor server has been lost 
	 * @see tcc.batch.monitor.MonitorServiceListener#connectionLost()
	 */
	public void connectionLost()  {
		try {
			SMTPConnect.sendmail(smtp, 
						25, 
						fromAddr, 
						address,
						"Connection Lost!",
						(new java.util.Date()).toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: updates DOWN, DOWN, UP, DOWN for one process send mail on the first and fourth
	 * only, since UP removes its key.
	 */
	public void updateProcessInfo(ProcessInfo pinfo)  {
		// process is down: notify once until it comes back
		if(pinfo.getStatus() == ProcessInfo.DOWN)
		{
			if(!notified.containsKey(pinfo.getIndexKey()))
			{
				notified.put(pinfo.getIndexKey(), pinfo);
				
				try {
					SMTPConnect.sendmail(smtp, 
							25, 
							fromAddr, 
							address,
							"P:" + pinfo.getProcessName() + " @ " + pinfo.getHost() + " is DOWN!",
							(new java.util.Date()).toString());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
				
		} else {

			// remove from notification queue
			notified.remove(pinfo.getIndexKey());
		}
	}
	
	public static void main(String[] argv)
	{
		if(argv.length != 5) {
			System.err.println("usage: MonitorNotificationService <server> <port> <smtp> <fromAddr> <address>");
			System.exit(-1);
		} else {
			
			// The instance is not kept; the monitor thread started from main is not a daemon, so
			// it keeps the program running.
			new MonitorNotificationService(argv[0], Integer.parseInt(argv[1]), argv[2], argv[3], argv[4]);
			
		}
	}

}
