/*
 * Runs a TimerExecutor repeatedly on its own thread while the current time lies inside an optional
 * start and end window. run calls process and then sleeps interval. process triggers the executor
 * when now is after startTime and before endTime, treating null bounds as open. It marks the
 * worker INACTIVE before the window and clears goon once endTime has passed, which ends the
 * thread. trigger counts calls in total, records last, and tracks finished around the executor
 * call for getStatus.
 */
package tcc.batch.server.impl;

import java.util.Date;

import tcc.batch.server.CommonServer;
import tcc.batch.server.IntermittentWorker;
import tcc.batch.server.TimerExecutor;
import tcc.batch.server.WorkerStatus;
import tcc.utils.None;
import tcc.utils.log.LogService;

/**
 * 定时执行作业作业执行者，在设定时间间歇执行一次
 *  
 */
public class IntermittentWorkerImpl implements IntermittentWorker, Runnable
{
	private CommonServer commonServer;
    
    private Date startTime;
    private Date endTime;
	private long interval;
	private TimerExecutor timerExecutor;
	private long total;
	private Date last;
	/**
	 * False only while the executor call is in progress; it is set true again whether the call
	 * returns or throws.
	 */
	private boolean finished;
	private int status;
	private volatile boolean goon;
	private int index;
	
	/**
	 * 构造函数
	 * @param commonServer 批处理服务器的实例
	 * @param startTime 允许执行开始时间，为null不设定此值
	 * @param endTime 允许执行结束时间，为null不设定此值
	 * @param interval 执行检查时间间歇(毫秒)，该值小于1秒按照1秒处理
	 * @param timerExecutor 作业执行者
	 * @param index 序号
	 */
	public IntermittentWorkerImpl(CommonServer commonServer, Date startTime, Date endTime, long interval, TimerExecutor timerExecutor, int index)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(timerExecutor, "timerExecutor");
		this.commonServer = commonServer;
		this.startTime = startTime;
		this.endTime = endTime;
		this.timerExecutor = timerExecutor;
		// Example: 500 ms becomes 1000 ms.
		this.interval = interval < 1000 ? 1000 : interval;
		this.index = index;
	}
		
	public String getName()
	{
		return "IntermittentWorker[" + index + "]";
	}
	
	public CommonServer getServer()
	{
		return commonServer;
	}
	
    public String getStatus()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(WorkerStatus.getDescription(status));
		buf.append(", total trigger: ").append(total);
		buf.append(", latest trigger at: ").append(last);
		if (finished)
		{
			buf.append(", finished already");
		}
		else
		{
			buf.append(", not finished yet");
		}
		return buf.toString();
	}

	public Date getEndTime() {
		return endTime;
	}


	public TimerExecutor getExecutor() {
		return timerExecutor;
	}

	
	public Date getStartTime() {
		return startTime;
	}

	public long getWorkingInterval() {
		return interval;
	}

	public void start()
	{
		goon = true;	
		Thread t = new Thread(this);
		t.start();
	}

	public void stop()
	{
		goon = false;
	}
	
	public void run()
	{		
		while (goon)
		{
			try
			{
				status = WorkerStatus.RUNNING;
				process();
				Thread.sleep(interval);
			}
			catch (Throwable ee)
			{
				LogService.trace(ee, "Failed to execute timer job");
				status = WorkerStatus.IDLE;
				try
				{
					Thread.sleep(interval);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
    
	/**
	 * 处理
	 *
	 */
	protected void process()
	{
		Date now = new Date();
		// Example: with startTime 08:00 and endTime null, a check at 09:00 triggers, while one at
		// 07:00 only changes status. A time equal to either bound matches none of the three
		// branches, so that check changes nothing.
		if ((startTime == null || now.after(startTime))     // 在执行时间段范围内， 执行一次
				&& (endTime == null || now.before(endTime)))
		{
			trigger();
		}
		else if (startTime != null && now.before(startTime))   // 还未开始
		{
			status = WorkerStatus.INACTIVE;
		}
		else if (endTime != null && now.after(endTime))   // 已经结束
		{
			status = WorkerStatus.INACTIVE;
			// Clearing goon here ends run after the sleep that follows, and the worker does not
			// restart by itself.
			goon = false;
		}
	}
    
	protected void trigger() 
	{
		total ++;
		last = new Date();
		try
		{
			finished = false;
			// The executor always receives null from this worker.
			timerExecutor.execute(null);
			finished = true;
		}
		catch (Throwable ex)
		{
			finished = true;
			LogService.trace(ex, "Failed to execute timer job");
		}
	}
}
