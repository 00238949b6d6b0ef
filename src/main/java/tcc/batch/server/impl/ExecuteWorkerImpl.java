/*
 * Drains an ExclusiveQueue on its own thread and executes each dequeued instruction. run keeps
 * calling dequeue until it returns null or goon is cleared, storing each instruction in
 * currentInstruction so getStatus can show it, and sleeps for interval once nothing is returned.
 * execute uses the fixed instructionExecutor when one was given; otherwise it asks executorFactory
 * for one per instruction. It calls queue.finish afterwards in every case. Any Throwable from
 * dequeue or execution is logged and followed by a sleep before the loop tries again.
 */
package tcc.batch.server.impl;

import tcc.batch.server.CommonServer;
import tcc.batch.server.ExclusiveQueue;
import tcc.batch.server.ExecuteWorker;
import tcc.batch.server.ExecutorFactory;
import tcc.batch.server.Instruction;
import tcc.batch.server.InstructionExecutor;
import tcc.batch.server.ProcessingException;
import tcc.batch.server.WorkerStatus;
import tcc.utils.None;
import tcc.utils.log.LogService;

/**
 * 指令执行作业执行者，执行从互斥队列取出的指令
 *  
 */
public class ExecuteWorkerImpl implements ExecuteWorker, Runnable
{
	private ExecutorFactory executorFactory;
	/**
	 * When non-null, this single executor handles every instruction and the factory is never
	 * consulted.
	 */
	private InstructionExecutor instructionExecutor;
    
    private int index;
	private long interval;
	private CommonServer commonServer;
	private ExclusiveQueue queue;
	private int status;
	private volatile boolean goon;
    /**
     * Holds the instruction being run; if execution throws, it stays set until the next dequeue
     * replaces it.
     */
    private Instruction currentInstruction;
	
	/**
	 * 构造函数
	 * @param commonServer 批处理服务器的实例
	 * @param queue 互斥队列
	 * @param executorFactory 指令执行者生成工厂，executorFactory和instructionExecutor必须至少有一个非null
	 * @param instructionExecutor 指令执行者，同时为该执行者的实例，executorFactory和instructionExecutor必须至少有一个非null
	 * @param interval 作业的执行时间间隔（毫秒），小于1秒按照1秒处理
	 * @param index 本作业在该类型作业中的序号
	 * @see tcc.batch.server.ExecutorFactory
	 */
	public ExecuteWorkerImpl(CommonServer commonServer, ExclusiveQueue queue, ExecutorFactory executorFactory, InstructionExecutor instructionExecutor, long interval, int index)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(queue, "queue");
		// At least one source of executors is needed, because execute turns to the factory only
		// when the executor is null.
		if (executorFactory == null && instructionExecutor == null) 
			throw new NullPointerException("executorFactory and instrucionExecutor can't both be null");
		this.commonServer = commonServer;
		this.queue = queue;
		this.executorFactory = executorFactory;
		this.instructionExecutor = instructionExecutor;
		this.interval = interval < 1000 ? 1000 : interval;
		this.index = index;
		
		status = WorkerStatus.INACTIVE;
	}

	/**
	 * 返回指令执行实例
	 * @see tcc.batch.server.ExecuteWorker#getExecutor()
	 */
	public InstructionExecutor getExecutor() {
		return instructionExecutor;
	}
	
	/**
	 * 返回指令执行者生成工厂
	 * @see tcc.batch.server.ExecuteWorker#getExecutorFactory()
	 */
	public ExecutorFactory getExecutorFactory() {
		return executorFactory;
	}
	
	/**
	 * 返回本作业的执行时间间隔
	 * @see tcc.batch.server.ExecuteWorker#getWorkingInterval()
	 */
	public long getWorkingInterval() 
	{
		return interval;
	}
	
	public String getName()
	{
		return "ExecuteWorker[" + index + "]";
	}
	
	public CommonServer getServer()
	{
		return commonServer;
	}
	
    public String getStatus()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(WorkerStatus.getDescription(status));
		// The instruction's toString is guarded, so a failing toString still leaves the status
		// description in the result.
		if (currentInstruction != null)
		{
			try
			{
				buf.append(", processing ");
		        buf.append(currentInstruction.toString());
			}
			catch (Exception e) {}
		}
		return buf.toString();
	}
	
	public void start()
	{
		goon = true;	
		Thread t = new Thread(this);
		t.start();
	}

	public void run()
	{
		while (goon)
		{
			try
			{
				while (goon && ( (currentInstruction = queue.dequeue() ) != null) )
				{
					status = WorkerStatus.RUNNING;
					execute(currentInstruction);
					currentInstruction = null;
					status = WorkerStatus.IDLE;
				}
				
	            // After a normal drain currentInstruction is null, so the worker sleeps one
	            // interval before polling again.
	            if (currentInstruction == null) 
	            {
					try
					{
						Thread.sleep(interval);
					}
					catch (Exception e)
					{
					}
	            }
			}
			catch (Throwable ee)
			{
				LogService.trace(ee, "Failed to execute instruction");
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
     * 执行指令并更新指令状态
     * @param instruction 指令
     */
    protected void execute(Instruction instruction)
    {
		try
		{
			InstructionExecutor executor = instructionExecutor;
			// Example: with instructionExecutor null, each instruction triggers its own
			// newExecutor call, and a null result becomes a ProcessingException.
			if (executor == null) executor = executorFactory.newExecutor(instruction);
			if (executor == null) throw new ProcessingException("No instruction executor found");
			executor.execute(instruction);
		}
		finally
		{
		    // finish runs even when the executor lookup or the execution throws, so the queue
		    // hears about every dequeued instruction.
		    queue.finish(instruction);
		}
    }
	
	public void stop()
	{
		goon = false;
	}
}
