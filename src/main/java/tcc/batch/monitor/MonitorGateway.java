package tcc.batch.monitor;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import tcc.utils.log.Log2File;
import tcc.utils.log.LogService;

/**
 * MonitorGateway connects to a monitor server and relays process status
 * to clients connecting on its own port.
 * 
 *
 */
public class MonitorGateway extends MonitorClient {
	
	ServerSocket clientConnectSocket;
	Vector clients = new Vector();
	

	public MonitorGateway(String host, int port) {
		super(host, port);
	}
	
	public void connect() throws Exception {
		
		// connect to the monitor server
		LogService.log(this, "connect()", "Connecting to monitor server...");
		this.startMonitor();
		
		// accept clients
		LogService.log(this, "connect()", "Opening client connection socket service.");
		// Clients are accepted on the same port number passed to the constructor as broadcastPort.
		clientConnectSocket = new ServerSocket(getPort());
		
		// Blocks accepting clients forever; connect() returns only if accept throws.
		while(true) {
			// we're running...
			Socket socket = clientConnectSocket.accept();
			addClient(socket);
		}
		
	}
	
	public void disconnect() {
		stopMonitor();
		try {
			clientConnectSocket.close();
		} catch(Exception e) {}
		Enumeration en = clients.elements();
		while(en.hasMoreElements()) {
			try {
				((Socket) en.nextElement()).close();
			} catch(Exception e) {}
		}
		clients.removeAllElements();
	}
	
	protected synchronized void addClient(Socket socket) {
		try {
			LogService.log(this, "addClient()", "Accepted client from " + socket.getInetAddress().getHostAddress());
		} catch(Exception e) {}
		
		// addClient and propagate(String) share the object lock, so no update is written between
		// registering the client and sending its snapshot.
		clients.addElement(socket);
		
		// immidiately send current status to the client...
		StringBuffer buf = new StringBuffer();
		// Lines are joined with "\n" and println ends the last one, so the client reads one
		// ProcessInfo per line. An empty list sends one empty line, which MonitorClient skips.
		Vector plist = this.getProcessList();
		Enumeration en = plist.elements();
		while(en.hasMoreElements()) {
			ProcessInfo pinfo = (ProcessInfo) en.nextElement();
			buf.append(pinfo.toString());
			// delimit
			if(en.hasMoreElements())
				buf.append("\n");
		}
		
		try {
			propagate(buf.toString(), socket);
		} catch(Exception e) { 
			// remove the broken sockets....
			clients.removeElement(socket);	
		}
	}
	
	/**
	 * Keeps the update as the parent does, then relays it to the clients.
	 */
	public void updateProcessInfo(ProcessInfo pinfo)
	{
		super.updateProcessInfo(pinfo);
		propagate(pinfo.toString());
	}
	
	public synchronized void propagate(String msg) {
		// a copy, as a broken client is removed from the list while it is walked
		Enumeration en = ((Vector) clients.clone()).elements();
		
		while(en.hasMoreElements()) {

			// try to send this to all the clients
			try {
				propagate(msg, (Socket) en.nextElement());
			} catch(Exception e) {
				// just skip the broken ones...
			}
			
		}
	}
	
	protected void propagate(String msg, Socket socket) throws IOException {
		
		try {

			// Each message gets a new PrintWriter in the platform default charset; flush pushes it
			// out at once.
			PrintWriter writer = new PrintWriter(socket.getOutputStream());
			writer.println(msg);
			writer.flush();
			// PrintWriter keeps write errors to itself
			if(writer.checkError()) throw new IOException("Failed to write to the client");
			
		} catch(Exception e) {
			// remove the broken sockets....
			clients.removeElement(socket);
			socket.close();
			// Only the original message survives in the rethrown exception.
			throw new IOException(e.getMessage());
		}
	}
	
	public static void main(String[] argv) {
		if(argv.length != 2) {
			usage();
			System.exit(1);
		}
		
		String host = argv[0];
		String port = argv[1];
		
		// Initialize the logger
		Log2File log2File = new Log2File();
		// The same file receives all three log outputs.
		String logfile = "monitor.log";
		try {
			log2File.setLogFiles(logfile, logfile, logfile);
			LogService.registerProvider(log2File);
			LogService.useTimestamp(true);
		} catch(Exception e) {
			LogService.trace(e, "Cannot create log file.");
		}
		
		MonitorGateway gateway = new MonitorGateway(host, Integer.parseInt(port));
		
		try {
			gateway.connect();
		} catch(Exception e) {
			LogService.trace(e, "Cannot connect to external monitor server.");
		}
		
	}
	
	public static void usage() {
		System.out.println("MonitorGateway <server> <port>");
	}

}
