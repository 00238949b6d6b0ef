package tcc.batch.monitor;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;

/**
 * DNS query agent.
 * Looks for any record in this domain. It it is found - sucess.
 * 
 * 
 */
public class DNSAgent extends MonitorAgent {
	
	String dnsServer, host;
	
	/**
	 * Creates and configures a dns agent. 
	 * @param dnsServer DNS server address
	 * @param host hostname to query
	 */
	public DNSAgent(String dnsServer, String host) {
		// The DNS server is reported as the host of the "dns" process in every propagated status.
		super("dns", dnsServer);
		
		this.dnsServer = dnsServer;
		this.host = host;
		
		// set hibernate at 3 mins
		setHibernate(MonitorAgent.HIBERNATE * 12);
		
	}

	/**
	 * A check succeeds only when the lookup reports SUCCESSFUL and returns at least one record of
	 * any type.
	 */
	public int checkProcessStatus() {
		try {
			Lookup lookup = new Lookup(host);
			Resolver resolver = new SimpleResolver(dnsServer);
		    lookup.setResolver(resolver);
		    // A null cache keeps answers out of the shared default cache, so each check reaches
		    // the server instead of reusing an earlier answer.
		    lookup.setCache( null );
		    Record[] records = lookup.run();
		    
		    // the lookup must succeed with at least one record
		    if(lookup.getResult() != Lookup.SUCCESSFUL || records == null || records.length <= 0) {
		    	return MonitorAgent.FAILURE;
		    }
		    
	    	return MonitorAgent.SUCCESS;
			    
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Any resolver or lookup exception counts as a failed check, and the monitor loop keeps
		// running.
		return MonitorAgent.FAILURE;
		
	}
	
	
	public static void main(String[] argv) {
		
		try {
			
			if(argv.length != 2) {
				System.err.println("Usage: DNSAgent <dnserver> <hostname>");
				System.exit(1);
			}
			
			DNSAgent agent = new DNSAgent(argv[0], argv[1]);
			
			agent.startMonitor();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
