package tcc.batch.monitor;

import java.util.Date;
import java.util.Objects;

/**
 * <p>Title: Technology Community (TechComm): framework - Monitor Server </p>
 *
 * <p>Description: The class just contains runtime information of the process.</p>
 *
 */
public class ProcessInfo {
  public static final int NOT_MONITORED =  0;
  public static final int DOWN =           1;
  public static final int UP =             2;

  public static final long NO_TIME_INFO    = -1L;

  public final static String[] STATUS_MSG = {
                               "Not monitored", "DOWN", "UP" };

  protected String      processName  = null;
  protected String      host         = null;
  protected int         status       = NOT_MONITORED;
  protected long        startTime    = NO_TIME_INFO;
  protected long        currentTime  = 0;
  protected String      message      = null; // a buffer for status message
  protected long     hibernate    = MonitorAgent.HIBERNATE; // milliseconds.

  public ProcessInfo() {
  }

  public ProcessInfo(String text) {
    setFromString(text);
  }

    /**
     * Constructor can be used for creating a monitor object for process.
     *
     * @param processName the process name
     * @param host the machine hostname
     */
  public ProcessInfo(String processName, String host) {
    this.processName = processName;
    this.host = host;
  }

    /**
     * Readonly value of the process name.
     *
     * @return process name
     */
  public String getProcessName() { return this.processName; }

    /**
     * readonly value of the host name.
     *
     * @return host name
     */
  public String getHost() { return this.host; }

    /**
     * The timestamp from the agent to mark the starting time of the process.
     * If process has not started yet then the status should be NOT_MONITORED
     * <br><b>SYNCHRONIZED</b>
     *
     * @param startTime the startTime to set
     */
  public synchronized void setStartTime(long startTime) {
    this.startTime = startTime;
  }

    /**
     * Set by the agent when send. This is the start time that identifies when
     * the process started. the status should be <b>NOT_MONITORED</b> if process
     * did not start yet. <b>NO_TIME_INFO</b> should be returned when time
     * information is explicitly unknown.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return long
     */
  public synchronized long getStartTime() { return startTime; }

    /**
     * Set current timestamp to currentTime. This should be updated every time
     * a status is changed.
     * <br><b>SYNCHRONIZED</b>
     */
  public synchronized void updateCurrentTime() {
    currentTime = (new java.util.Date()).getTime();
  }

    /**
     * The timestamp owned by the monitor agent to mark when an agent communicate
     * with monitor server.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return currentTime
     */
  public synchronized long getCurrentTime() {
    return currentTime;
  }

    /**
     * monitor can set error message and agent can send a progress message.
     * <br><b>SYNCHRONIZED</b>
     *
     * @param msg String
     */
  public synchronized void setMessage(String msg) {
    this.message = msg;
  }

    /**
     * get the status or progress message.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return String message
     */
  public synchronized String getMessage() {
    return this.message;
  }

    /**
     * Sets the status of the process.
     * <br><b>SYNCHRONIZED</b>
     *
     * @param status int
     */
  public synchronized void setStatus(int status) {
    this.status = status;
  }

    /**
     * a status of the process that this object is representing.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return int
     */
  public synchronized int getStatus() {
    return status;
  }

    /**
     * The next time the server will check the status of the process. The
     * time in millisecond.
     * <br><b>SYNCHRONIZED</b>
     *
     * @param millisec long in milliseconds.
     */
  public synchronized void setHibernate(long millisec) {
    this.hibernate = millisec;
  }

    /**
     * The time in millisecond when the server will check the status again.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return millisecond time
     */
  public synchronized long getHibernate() {
    return hibernate;
  }

    /**
     * Represent the process info object in a string format using | (bar)
     * separator between field attributes. Autonomous method call for returning
     * object representation to a network. Producer and receiver are using same
     * class.
     * <br><b>SYNCHRONIZED</b>
     *
     * @return String
     */
  public synchronized String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(this.processName).append("|");
    buf.append(this.host).append("|");
    buf.append(this.status).append("|");
    buf.append(this.startTime).append("|");
    buf.append(this.currentTime).append("|");
    buf.append(this.message).append("|");
    buf.append(this.hibernate);
    return buf.toString();
  }

    /**
     * Create a process info using a string format using | (bar) separator between
     * field attributes. Autonomous method call for returning object representation
     * to a network. Producer and receiver are using same class.
     * <br><b>SYNCHRONIZED</b>
     *
     * @param text String
     */
  public synchronized void setFromString(String text) {
    if (text == null) return;
    // Empty fields are kept, and the message runs up to the last bar, so it may hold bars.
    String[] st = text.trim().split("\\|", 6);
    this.processName = st[0];
    this.host = st[1];
    this.status = Integer.parseInt(st[2]);
    this.startTime = Long.parseLong(st[3]);
    this.currentTime = Long.parseLong(st[4]);
    int last = st[5].lastIndexOf('|');
    this.message = st[5].substring(0, last);
    // toString writes a null message as "null"
    if (this.message.equals("null")) this.message = null;
    this.hibernate = Long.parseLong(st[5].substring(last + 1));
  }

  public boolean equals(Object o) {
    if (!(o instanceof ProcessInfo)) return false;
    ProcessInfo pinfo = (ProcessInfo) o;
    return (Objects.equals(pinfo.getHost(), getHost()) &&
            Objects.equals(pinfo.getProcessName(), getProcessName()));
  }

  public int hashCode() {
    return getIndexKey().hashCode();
  }

  public String getIndexKey() {
    return getHost() + "|" + getProcessName();
  }

}
