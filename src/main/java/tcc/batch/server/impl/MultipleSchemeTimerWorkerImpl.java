/*
 * Fires a TimerExecutor whenever one of several TimeSchemes matches the current time. The
 * constructor loads the schemes once. start launches a TimeChecker thread that tests each scheme
 * against a calendar set to now every 60 seconds and starts a new Trigger thread with that
 * scheme's TimerEntity for each match. When the loader's shouldReload returns true, a
 * ReloadTimeSchemeChecker thread also replaces timeSchemes with a new load every
 * loader.getInterval(). Both threads end once goon is cleared, and run itself does nothing.
 */
package tcc.batch.server.impl;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import tcc.batch.server.CommonServer;
import tcc.batch.server.TimeScheme;
import tcc.batch.server.TimeSchemeLoader;
import tcc.batch.server.TimerEntity;
import tcc.batch.server.TimerExecutor;
import tcc.batch.server.TimerWorker;
import tcc.batch.server.WorkerStatus;
import tcc.utils.None;
import tcc.utils.log.LogService;

/**
 * 定时执行作业执行者，定义了多个时间规则的Timer
 *  
 */
public class MultipleSchemeTimerWorkerImpl implements TimerWorker, Runnable
{
	private CommonServer commonServer;
    
    /**
     * Volatile so the checker thread sees list replacements made by the reload thread.
     */
    private volatile List<TimeScheme> timeSchemes;
	private TimerExecutor timerExecutor;
	private TimeSchemeLoader loader;
	private int type;
	private long total;
	private Date last;
	private int status;
	private volatile boolean goon;
	private int index;
	private long interval;
	private GregorianCalendar calendar;
	
	/**
	 * 构造函数
	 * @param commonServer 批处理服务器的实例
	 * @param loader 时间方案加载器
	 * @param timerExecutor 作业执行者
	 * @param type 工作作业类型
	 * @param index 序号
	 * @throws Exception
	 */
	public MultipleSchemeTimerWorkerImpl(CommonServer commonServer, TimeSchemeLoader loader, TimerExecutor timerExecutor, int type, int index) throws Exception
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(loader, "loader");
		None.notNull(timerExecutor, "timerExecutor");
		this.timeSchemes = loader.loadSchemes();
		None.notNull(timeSchemes, "timeSchemes");

		this.commonServer = commonServer;
		this.loader = loader;
		// Fixed one-minute check period; no constructor parameter changes it.
		this.interval = 60000L;
		this.timerExecutor = timerExecutor;
		this.type = type;
		this.index = index;
		calendar = new GregorianCalendar();
		status = WorkerStatus.INACTIVE;
	}
		
	public String getName()
	{
		return "TimerWorker[" + index + "]";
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
		return buf.toString();
	}


	public void start()
	{
		goon = true;
		// The reload thread is started only when the loader asks for it; otherwise the schemes
		// loaded in the constructor are used for good.
		if (loader.shouldReload())
		{
			Thread t = new Thread(new ReloadTimeSchemeChecker());
			t.start();
		}
		Thread t = new Thread(new TimeChecker());	
		t.start();
	}

	public void run()
	{
	}
	
	public void stop()
	{
		goon = false;
	}

	public TimerExecutor getExecutor() {
		return timerExecutor;
	}

	public int getType() {
		return type;
	}
	
	class ReloadTimeSchemeChecker implements Runnable
	{

		public void run() 
		{
			while (goon)
			{
				try
				{				
					// Assigns a new list reference, and a failed load throws before the
					// assignment, so the previous list is kept.
					timeSchemes = loader.loadSchemes();
					try
					{
						Thread.sleep(loader.getInterval());
					}
					catch (Exception e){}
				}
				catch (Exception e)
				{
					LogService.trace(e, "Failed to load time schemes");
				}
			}
		}
	}
	
	/**
	 * 时间检查器
	 *
	 */
	class TimeChecker implements Runnable
	{

		public void run() 
		{
			while (goon)
			{
				// With no schemes, the checker logs a warning and waits one interval before
				// checking again.
				if (None.isEmpty(timeSchemes))
				{
					LogService.warn("No time scheme found");
					try
					{
						Thread.sleep(interval);
					}
					catch (Exception ex)
					{
					}
					continue;
				}
					
				try
				{
                    // One calendar is set to the current time once per pass, so every scheme in
                    // that pass is tested against the same instant.
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    TimeScheme timeScheme = null;
                    int l = timeSchemes.size();
                    for (int i=0; i<l; i++)
                    {
                        timeScheme = timeSchemes.get(i);
                        if (timeScheme.trigger(calendar))
                        {
                            LogService.msg(timeScheme.getScheme() + " is triggered");
                            // 如果时间条件满足，执行任务
                            (new Trigger(timeScheme.getTimerEntity())).start();
                        }
                    }
					try
					{
						Thread.sleep(interval);
					}
					catch (Exception ex)
					{
					}
				}
				catch (Exception ex)
				{
					LogService.trace(ex, "Exception found");
				}
			}
		}
		
	}
	
	/**
	 * 定时任务执行线程
	 *
	 */
	class Trigger extends Thread
	{
		private TimerEntity entity;
		
		public Trigger(TimerEntity timerEntity)
		{
			entity = timerEntity;
		}
		
		public void run()
		{
			try
			{
				// Throwables are caught, so a failing job only logs and ends this thread.
				timerExecutor.execute(entity);
			}
			catch (Throwable ex)
			{
				LogService.trace(ex, "Failed to execute timer job");
			}			
		}
	}
}
