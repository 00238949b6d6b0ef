/*
 * Declares four callbacks for implementers: three connection events, and one that receives a
 * ProcessInfo.
 */
package tcc.batch.monitor;

public interface MonitorServiceListener {
  public void connectionEstablished();
  public void connectionTimeout();
  public void connectionLost();
  public void updateProcessInfo(ProcessInfo pinfo);
}
