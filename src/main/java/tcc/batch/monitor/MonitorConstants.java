/*
 * Shared network settings: agents multicast status to MULTICAST_ADDRESS on MONITOR_PORT, and
 * clients connect to MONITOR_SERVER_ADMIN_PORT.
 */
package tcc.batch.monitor;

/**
 * Constants definitions for the Monitoring Framework
 * 
 *
 */
public class MonitorConstants {
	
	public static final String MULTICAST_ADDRESS = "226.0.0.10";
	public static final int MONITOR_PORT = 9998;
	public static final int BROADCAST_PORT = 9997;
	
	public static final int MONITOR_SERVER_ADMIN_PORT = 10010;

}
