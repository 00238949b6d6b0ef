/*
 * Groups a fixed set of timer workers under one server and passes start, stop and status requests
 * to them in array order. The worker array is copied on construction and on each read, so
 * membership cannot change after creation.
 */
package tcc.batch.server.impl;

import tcc.batch.server.CommonServer;
import tcc.batch.server.ManagedWorker;
import tcc.batch.server.TimerWorker;
import tcc.batch.server.TimerWorkerGroup;
import tcc.utils.None;

public class TimerWorkerGroupImpl implements TimerWorkerGroup {
 
 private CommonServer commonServer;
 private TimerWorker[] timerWorkers;
 private int index;
 
 public TimerWorkerGroupImpl(CommonServer commonServer, TimerWorker[] timerWorkers, int index) {
  None.notNull(commonServer, "commonServer");
  None.notNull(timerWorkers, "timerWorkers");
  this.commonServer = commonServer;
  int len = timerWorkers.length;
  this.timerWorkers = new TimerWorker[len]; 
  System.arraycopy(timerWorkers, 0, this.timerWorkers, 0, len);
  this.index = index;
 }
  
 public int getType() {
  return 2;
 }

 public TimerWorker[] getTimerWorkers() {
  int len = timerWorkers.length;
  TimerWorker[] ret = new TimerWorker[len];
  System.arraycopy(timerWorkers, 0, ret, 0, len);
  return ret;
 }
 
 /**
  * Linear search by exact, case-sensitive name; returns the first match, or null when no worker
  * has that name.
  */
 public ManagedWorker getWorker(String name) {
  ManagedWorker ret = null;
  ManagedWorker[] managedWorkers = getWorkers();
  int l = managedWorkers.length;
  for (int i = 0; i < l; i++) {
   if (managedWorkers[i].getName().equals(name)) {
    ret = managedWorkers[i];
    break;
   }
  }
  return ret;
 }
 
 public  ManagedWorker[] getWorkers() {
  return getTimerWorkers();
 }
 
 /**
  * The index only labels the group, e.g. index 3 gives TimerWorkerGroup[3].
  */
 public String getName() {
  return "TimerWorkerGroup[" + index + "]" ;
 }
 
 public CommonServer getServer() {
  return commonServer;
 }
 
 /**
  * One line per worker: its name, " -- ", then that worker's own status.
  */
 public String getStatus() {
  StringBuffer buf = new StringBuffer();
  String lineSeperator = System.getProperty("line.separator");
  int l = timerWorkers.length;
  for (int i = 0; i < l; i++) {
   buf.append(timerWorkers[i].getName());
   buf.append(" -- ");
   buf.append(timerWorkers[i].getStatus());
   buf.append(lineSeperator);
  }
  return buf.toString();
 }
 
 public void start() {
  int l = timerWorkers.length;
  for (int i = 0; i < l; i++) {
   timerWorkers[i].start();
  }
 }
 
 public void stop() {
  int l = timerWorkers.length;
  for (int i = 0; i < l; i++) {
   timerWorkers[i].stop();
  }
 } 
 
}
