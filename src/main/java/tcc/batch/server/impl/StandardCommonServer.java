/*
 * Collects a batch server's settings, client commands and worker groups, then drives their
 * lifecycle. Callers fill the lists and a Properties table first. managePropertie copies that
 * table into the global PropertyManager, which checkPageManager reads, so it should run before
 * initialize when the page loader key comes from addProperty. initialize builds the client Server
 * on the port and a MonitorAgent named after this server and the local host. startup then starts
 * each worker group, the client server and the monitor, in that order, and shutdown stops the
 * groups and client server and ends the JVM.
 */
package tcc.batch.server.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import tcc.batch.monitor.MonitorAgent;
import tcc.batch.server.ClientCommand;
import tcc.batch.server.CommonServer;
import tcc.batch.server.ProcessingException;
import tcc.batch.server.Server;
import tcc.batch.server.WorkerGroup;
import tcc.utils.None;
import tcc.utils.log.Log2File;
import tcc.utils.log.LogService;
import tcc.utils.property.PropertyManager;
import tcc.webfw.page.PageManager;

public class StandardCommonServer implements CommonServer {
 
 private String name;
 private String version;
 private String description;
 private int port;
 private Properties properties;
 private List<ClientCommand> clientCommands; 
 private List<WorkerGroup> workerGroups;
 private Server clientServer;
 private MonitorAgent monitorAgent;
 
 /**
  * Each flag is set only after its step fully succeeds, so a failed initialize or startup can be
  * called again, while a second call after success throws.
  */
 private boolean initialized;
 private boolean startuped;
 
 public StandardCommonServer(String name, String version, int port, String description) {
  None.notNull(name, "name");
  this.name = name;
  this.version = version; 
  this.port = port;
  this.description = description;
  properties = new Properties();
  clientCommands = new ArrayList<ClientCommand>();
  workerGroups = new ArrayList<WorkerGroup>();
 }
 
 /**
  * The same path is passed for all three of Log2File's targets, and a failure there becomes a
  * ProcessingException before quiet mode is set.
  */
 public void setLogService(String logFile, String logMode) throws ProcessingException {
  LogService.useTimestamp(true);
  Log2File log2File = new Log2File();
  try {
   log2File.setLogFiles(logFile, logFile, logFile);
   LogService.registerProvider(log2File);
  } catch (Exception e) {
   throw new ProcessingException("Failed to set log service", e);
  }
  //Quiet mode only when the log mode is "quiet", otherwise logging is on
  if ("quiet".equalsIgnoreCase(logMode)) {
   LogService.setQuiet(0, true);   
  } else {
    LogService.setQuiet(0, false);
  } 
 }
 
 public  void addProperty(String key, String value) {
  properties.put(key, value);
 } 
 
 public void addClientCommand(ClientCommand clientCommand) {
  None.notNull(clientCommand, "clientCommand"); 
  clientCommands.add(clientCommand);
 } 
 
 public void addWorkerGroup(WorkerGroup workerGroup) {
  None.notNull(workerGroup, "workerGroup"); 
  workerGroups.add(workerGroup);
 } 
 
 /**
  * Round-trips the properties through an in-memory stream: store writes them in properties-file
  * form and PropertyManager.loadProperties reads them back, so later PropertyManager lookups see
  * keys given to addProperty.
  */
 public void managePropertie() {
  ByteArrayOutputStream out = null;
  ByteArrayInputStream in = null;
  try {
   out = new ByteArrayOutputStream();
   properties.store(out, "TCC server properties");
   in = new ByteArrayInputStream(out.toByteArray());
   PropertyManager.loadProperties(in);
  } catch (Exception e) {
   throw new ProcessingException("Failed to write server properties to PropertyManager", e);
  } finally {
   if (out != null) { 
    try { out.close(); } catch (Exception e) { }
   }
   if (in != null) {
    try { in.close(); } catch (Exception e) { }
   }
  }
 }
 
 /**
  * Does nothing unless a page loader class is configured; a PageManager failure here makes
  * initialize return false.
  */
 protected void checkPageManager() {
  if (null != PropertyManager.getString("PageManager.PageLoader.class", null)) {
   try{
    //Make sure that the intializaiton will be done here.
    PageManager.initialize();
   } catch (Exception e) {
    throw new ProcessingException("Failed to initialize PageManager", e);
   }
  }
 } 
 
 /**
  * Returns a new array in registration order, so callers cannot alter the registered list through
  * it.
  */
 public ClientCommand[] getClientCommands() {
  int size = clientCommands.size();
  ClientCommand[] ret = new ClientCommand[size];
  clientCommands.toArray(ret);
  return ret;
 }
 public String getDescription() {
  return description;
 }
 public String getProperty(String name) {
  return properties.getProperty(name);
 }
 public Enumeration getPropertyNames()  {
  return properties.propertyNames();
 } 
 public int getServerPort() {
  return port;
 }
 public WorkerGroup[] getWorkerGroups() { 
  int size = workerGroups.size();
  WorkerGroup[] ret = new WorkerGroup[size];
  workerGroups.toArray(ret);
  return ret;
 }
 /**
  * One line per command, in registration order: name, two tabs, then description.
  */
 public String[] commandList() {
  String sep = "\t\t";
  ClientCommand[] clientCommands = getClientCommands();
  int len = clientCommands.length;
  ClientCommand clientCommand = null;
  String[] ret = new String[len];
  for(int i = 0; i < len; i++) { 
   clientCommand = clientCommands[i];
   ret[i] = clientCommand.getName() + sep + clientCommand.getDescription();
  }
  return ret;
 }
 /**
  * Runs only the first command whose name matches case-insensitively. If its executor throws,
  * found is already true, so only the error line is printed; if no name matches, only the
  * not-supported line is.
  */
 public void executeCommand(PrintWriter out, String command, String[] argv) {
  String lineSeperator = System.getProperty("line.separator");
  boolean found = false;
  try {
   ClientCommand[] clientCommands = getClientCommands(); 
   int l = clientCommands.length;
   for(int i = 0; i < l; i++) { 
    if (clientCommands[i].getName().equalsIgnoreCase(command)) {  
     found = true;
     clientCommands[i].getExecutor().executeCommand(this, out, command, argv); 
     break;
    }
   }
  } catch (Exception e) {
   out.print("An error found when to execute command: " + command + lineSeperator); 
  }
  if (!found) {  
   out.print("The command is not supported yet: " + command + lineSeperator); 
  }
 }

 public String getName() {
  return name;
 }
 /**
  * One block per group: rule line, group name, group status, rule line, blank line; with no groups
  * the result is empty.
  */
 public String getStatus() {
  StringBuffer buf = new StringBuffer();
  String lineSeperator = System.getProperty("line.separator");
  WorkerGroup[] groups = getWorkerGroups();
  int l = groups.length;
  for (int i = 0; i < l; i++) {
   buf.append("========================================================").append(lineSeperator);
   buf.append(groups[i].getName()).append(lineSeperator);
   buf.append(groups[i].getStatus()).append(lineSeperator);
   buf.append("========================================================").append(lineSeperator);
   buf.append(lineSeperator);
  }
  return buf.toString();
 }
 public String getVersion() {
  return this.version;
 }
 
 /**
  * Any failure other than a repeated call is printed and reported as false rather than thrown.
  */
 public boolean initialize() {
  if (initialized) {
   throw new ProcessingException("Initialized already");
  }
  boolean ret = false;
  try {
   checkPageManager();  
   clientServer  = new Server(port, this); 
   monitorAgent = new MonitorAgent(getName(), InetAddress.getLocalHost().getHostName());
   ret = true;
   initialized = true;
  } catch (Exception e) {
   e.printStackTrace();
  } 
  return ret;
 }
 
 /**
  * Relies on initialize having set clientServer and monitorAgent; any failure, including a group
  * failing to start, is wrapped in one ProcessingException.
  */
 public void startup() throws ProcessingException {
  if (startuped) {
   throw new ProcessingException("Startup already");
  }
  try {
   WorkerGroup[] groups = getWorkerGroups();
   int l = groups.length;
   for (int i = 0; i < l; i++) {
    groups[i].start();
   } 
   clientServer.startServer();
   monitorAgent.startMonitor();
   startuped = true;
  } catch (Exception e) {
   throw new ProcessingException("Failed to startup", e);
  }
 } 
  
 /**
  * Never returns normally: it exits with status 0 after stopping everything, or logs and exits
  * with status 1 if any stop call throws.
  */
 public void shutdown() {
  try {
   //Shutdown the managed workers
   WorkerGroup[] groups = getWorkerGroups();
   int l = groups.length;
   for (int i = 0; i < l; i++) {
    groups[i].stop();
   }
   //Shutdown the client server
   clientServer.stopServer();
   System.exit(0);
  } catch (Exception e) {
   LogService.trace(e, "Failed to shutdown \"" + getName() + "\" server"); 
   System.exit(1);
  }  
 }
 
}
