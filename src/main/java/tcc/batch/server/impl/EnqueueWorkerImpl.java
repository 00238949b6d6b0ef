/*
 * Runs on its own thread and fills an ExclusiveQueue from an InstructionLoader. run resets the
 * loader once and makes one initialLoad pass, then loops while goon holds. Each pass calls load
 * and then update into a shared scratch list, enqueues every instruction the queue does not
 * already contain, and sleeps for interval. The list is cleared in finally after every pass, so
 * nothing carries over between passes. total counts only the instructions actually handed to
 * enqueue, and getStatus reports it.
 */
package tcc.batch.server.impl;

import java.util.ArrayList;
import java.util.List;

import tcc.batch.server.CommonServer;
import tcc.batch.server.EnqueueWorker;
import tcc.batch.server.ExclusiveQueue;
import tcc.batch.server.Instruction;
import tcc.batch.server.InstructionLoader;
import tcc.batch.server.WorkerGroup;
import tcc.batch.server.WorkerStatus;
import tcc.utils.None;
import tcc.utils.log.LogService;

/**
 * 入列作业执行者，把处理指令放入队列
 *  
 */
public class EnqueueWorkerImpl implements EnqueueWorker, Runnable
{
	private InstructionLoader instructionLoader;
    
	/**
	 * Milliseconds slept between passes; it is at least 1000 because the constructor raises
	 * smaller values.
	 */
	private long interval;
	private CommonServer commonServer;
	private ExclusiveQueue queue;
	private int status;
	private volatile boolean goon;
	/**
	 * Scratch list that the loader fills and that is emptied in finally after each pass.
	 */
	private List<Instruction> list;
	private long total;
	
	/**
	 * 构造函数
	 * @param commonServer 批处理服务器的实例
	 * @param queue 互斥队列
	 * @param interval 作业的执行时间间隔（毫秒），小于1秒按照1秒处理
	 * @param instructionLoader 指令加载器
	 */
	public EnqueueWorkerImpl(CommonServer commonServer, ExclusiveQueue queue, long interval, InstructionLoader instructionLoader)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(queue, "queue");
		None.notNull(instructionLoader, "instructionLoader");
		this.commonServer = commonServer;
		this.queue = queue;
		// Example: 200 becomes 1000, while 5000 stays 5000.
		this.interval = interval < 1000 ? 1000 : interval;
		this.instructionLoader = instructionLoader;
		status = WorkerStatus.INACTIVE;
		list = new ArrayList<Instruction>();
	}
	

	/**
	 * 设置工作组实例, 系统调用
	 */
	public void setWorkerGroup(WorkerGroup group)
	{
		if (instructionLoader != null) instructionLoader.setWorkerGroup(group);
	}
	
	
	/**
	 * 返回指令加载器
	 * @see tcc.batch.server.EnqueueWorker#getLoader()
	 */
	public InstructionLoader getLoader() {
		return instructionLoader;
	}
	
	/**
	 * 返回本作业的执行时间间隔
	 * @see tcc.batch.server.EnqueueWorker#getWorkingInterval()
	 */
	public long getWorkingInterval() 
	{
		return interval;
	}
	
	public String getName()
	{
		return "EnqueueWorker";
	}
	
	public CommonServer getServer()
	{
		return commonServer;
	}
	
	public String getStatus()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(WorkerStatus.getDescription(status));
		buf.append(", ").append(total).append(" enqueued totally");
		return buf.toString();
	}
	
	public void start()
	{
		goon = true;
		Thread t = new Thread(this);
		t.start();
	}

	public void stop()
	{
		// Only clears the flag, which the loop reads at its next check after the current pass and
		// sleep finish, so stopping can take up to one interval.
		goon = false;
	}
	
	public void run()
	{		

		try
		{
			// Failures in reset and initialLoad are logged and skipped, so the periodic loop still
			// starts.
			reset();
		}
		catch (Throwable e)
		{
			LogService.trace(this, e, "Failed to do reset, skip.");
		}
		
		try
		{
			initialLoad();
		}
		catch (Throwable t)
		{
			LogService.trace(this, t, "Failed to do initial load, skip.");
		}
		
		while (goon)
		{
			// RUNNING is shown while loading and enqueuing, IDLE while sleeping between passes.
			status = WorkerStatus.RUNNING;
			try
			{
				enqueue();
			}
			catch (Throwable e)
			{
				LogService.trace(e, "Failed to enqueue processing instruction");
			}
			
			try
			{
				status = WorkerStatus.IDLE;
				Thread.sleep(interval);
			}
			catch (Exception e)
			{
			}
		}
	}
	
    /**
     * 重置队列和加载器的状态
     */
    protected void reset()
    {
		// 清理加载器
		try
		{
			instructionLoader.reset();
		}
		catch (Exception e1) 
		{
			LogService.trace(e1, "Failed to reset instruction loader");
		}
    }
    
    /**
     * 初次加载队列
     */
    protected void initialLoad()
    {
    	try
    	{
			instructionLoader.initialLoad(list);
			
			int size = list.size();
			Instruction pi = null;
			for (int i=0; i<size; i++)
			{
				pi = list.get(i);
				// Instructions the queue reports as contained are skipped, so total counts only
				// those passed to enqueue.
				if (! queue.contains(pi))
				{
					queue.enqueue(pi);
					total ++;
				}
			}
    	}
    	finally
    	{
    		list.clear();
    	}
    }
    
    /**
     * 获取指令并放入队列
     *
     */
    protected void enqueue()
    {
		try
		{
			// load fills the list, and update receives the same list before the enqueue loop reads
			// its size.
			instructionLoader.load(list);
			instructionLoader.update(list);
			int size = list.size();
			Instruction pi = null;
			for (int i=0; i<size; i++)
			{
				pi = list.get(i);
				if (! queue.contains(pi))
				{
					queue.enqueue(pi);
					total ++;
				}
			}
		}
		finally
		{
			// Clearing here even when load, update or enqueue throws keeps a failed pass from
			// leaking instructions into the next one.
			list.clear();
		}    
    }
}
