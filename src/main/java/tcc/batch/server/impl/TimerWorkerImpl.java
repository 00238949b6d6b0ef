package tcc.batch.server.impl;

import java.util.Date;
import java.util.GregorianCalendar;

import tcc.batch.server.CommonServer;
import tcc.batch.server.TimeScheme;
import tcc.batch.server.TimerExecutor;
import tcc.batch.server.TimerWorker;
import tcc.batch.server.WorkerStatus;
import tcc.utils.None;
import tcc.utils.log.LogService;

/**
 * Polls the time scheme on its own thread every interval. Each trigger runs the executor on a new
 * thread.
 */
public class TimerWorkerImpl implements TimerWorker, Runnable {
 
 private CommonServer commonServer;
 private TimeScheme timeScheme;
 private TimerExecutor timerExecutor;
 private GregorianCalendar calendar;
 private int type;
 private long total;
 private Date last;
 /**
  * Cleared by the polling thread when it starts a job, set by the job thread when it ends.
  */
 private volatile boolean finished;
 private int status;
 private volatile boolean goon;
 private int index;
 
 public TimerWorkerImpl(CommonServer commonServer, TimeScheme timeScheme, TimerExecutor timerExecutor, int type, int index) {
  None.notNull(commonServer, "commonServer");
  None.notNull(timeScheme,  "timeScheme");
  None.notNull(timerExecutor,  "timerExecutor");
  this.commonServer = commonServer;
  this.timeScheme = timeScheme;
  this.timerExecutor = timerExecutor;
  this.type = type;
  this.index = index;
  calendar = new GregorianCalendar();
  status = WorkerStatus.INACTIVE;
 }
 
 public String getName() {
  return "TimerWorker[" + index + "]" ;
 }
 
 public CommonServer getServer() {
  return commonServer;
 }
 
 public String getStatus() {
  StringBuffer buf = new StringBuffer();
  buf.append(WorkerStatus.getDescription(status));
  buf.append(", total trigger: ").append(total);
  buf.append(", latest trigger at: ").append(last);
  if (finished) {
   buf.append(", finished already");
  } else {
   buf.append(", not finished yet");
  }
  return buf.toString();
 }
 
 /**
  * Each call starts another polling thread. stop only clears goon, so the loop ends after its
  * current sleep, up to one interval later.
  */
 public void start() {
  goon = true;
  Thread t = new Thread(this);
  t.start();
 } 
 
 public void stop() {
  goon = false;
 }
 
 public void run() {
  // Starts as true so the first trigger of a single-type worker is not blocked.
  finished = true;
  while(goon) {
   try {
    //first set the status to health
    status = WorkerStatus.RUNNING;
    //Get the current time and trigger if neccessary
    calendar.setTimeInMillis(System.currentTimeMillis());
	if (timeScheme.trigger(calendar)) {
     //If the worker is on single type, then check the latest job
     //has finished or not, when it is finished, then to start a new job.
     //Otherwise, always trigger the new job. 
     if (type == 2 || (type == 1 && finished)) {
      trigger();
     }
    }
    Thread.sleep(timeScheme.getInterval());
   } catch(Throwable ee) {
    LogService.trace(ee, "Failed to execute timer job");
    //Exception happen here, need to report the fail status
    status = WorkerStatus.IDLE;
    try {
     // Sleeps after a failure too, so that repeated errors do not spin the loop.
     Thread.sleep(timeScheme.getInterval());
    } catch (Exception e) { }
   }
  } 
 }
 
 protected void trigger() {
  // Counts triggers, not completions. last records the trigger time.
  total++;
  last = new Date(); 
  finished = false;
  Runnable r = new Runnable() {
  	public void run() {
	   try {
	    //Perform timer job here
	    
	    timerExecutor.execute(timeScheme.getTimerEntity());

	    finished = true;
	   } catch(Throwable ex) {
	    finished = true;
	    LogService.trace(ex, "Failed to execute timer job");
	   }
  	}
  };
  Thread t = new Thread(r);
  t.start();
 }
 
 public TimerExecutor getExecutor() {
  return timerExecutor;
 }
 
 public TimeScheme getTimeScheme() {
  return this.timeScheme;
 }
 
 public int getType() {
  return this.type;
 }
 
}
