/*
 * Groups one EnqueueWorker that fills an ExclusiveQueue with the ExecuteWorkers that drain it.
 * managedWorkers holds the enqueue worker in slot 0, followed by the execute workers in the order
 * given. start, stop, getStatus and getWorker all walk that array, so the filler is started and
 * signalled to stop before the executors. The getters for the execute-worker and managed-worker
 * arrays return copies, so callers cannot change the internal arrays.
 */
package tcc.batch.server.impl;

import tcc.batch.server.CommonServer;
import tcc.batch.server.EnqueueWorker;
import tcc.batch.server.ExclusiveQueue;
import tcc.batch.server.ExecuteWorker;
import tcc.batch.server.ManagedWorker;
import tcc.batch.server.QueueWorkerGroup;
import tcc.utils.None;

public class QueueWorkerGroupImpl implements QueueWorkerGroup
{
	private CommonServer commonServer;
	private ExclusiveQueue queue;
    private EnqueueWorker enqueueWorker;
    private ExecuteWorker[] executeWorkers;
    private ManagedWorker[] managedWorkers;
    private int index;
	
	public QueueWorkerGroupImpl(CommonServer commonServer, ExclusiveQueue queue, EnqueueWorker enqueueWorker, ExecuteWorker[] executeWorkers, int index)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(queue, "queue");
		None.notNull(enqueueWorker, "enqueueWorker");
		None.notNull(executeWorkers, "executeWorkers");
		this.commonServer = commonServer;
		this.queue = queue;
		this.enqueueWorker = enqueueWorker;
		int len = executeWorkers.length;
		this.executeWorkers = new ExecuteWorker[len];
		// Example: 3 execute workers give a 4-slot array, with the enqueue worker at 0 and the
		// execute workers at 1 to 3.
		managedWorkers = new ManagedWorker[len + 1];
		managedWorkers[0] = enqueueWorker;
		for (int i=0; i<len; i++)
		{
			this.executeWorkers[i] = executeWorkers[i];
			managedWorkers[i+1] = executeWorkers[i];
		}
		this.index = index;		
	}
	
	public EnqueueWorker getEnqueueWorker() 
	{
		return enqueueWorker;
	}
	public ExecuteWorker[] getExecuteWorkers() 
	{
        int len = executeWorkers.length;
        ExecuteWorker[] ret = new ExecuteWorker[len];
        System.arraycopy(executeWorkers, 0, ret, 0, len);
        return ret;
	}

	public ExclusiveQueue getQueue() {
		return queue;
	}


	public int getType() 
	{
		// Fixed group type 1, while IntermittentWorkerGroupImpl reports 2.
		return 1;
	}
	
	/**
	 * 返回作业实例, 根据其名字
	 * @see tcc.batch.server.WorkerGroup#getWorker(String)
	 */
	public ManagedWorker getWorker(String name) 
	{
		ManagedWorker ret = null;
		int l = managedWorkers.length;
		for (int i=0; i<l; i++)
		{
			// Returns the first match in slot order, or null when no worker has the name.
			if (managedWorkers[i].getName().equals(name)) 
			{
				ret = managedWorkers[i];
				break;
			}
		}
		return ret;
	}
	
	/**
	 * 返回作业实例数组
	 * @see tcc.batch.server.WorkerGroup#getWorkers()
	 */
	public ManagedWorker[] getWorkers() 
	{
        int len = managedWorkers.length;
        ManagedWorker[] ret = new ManagedWorker[len];
        System.arraycopy(managedWorkers, 0, ret, 0, len);
        return ret;
	}
	
	public String getName()
	{
		return "QueueWorkerGroup[" + index + "]";
	}
	
	public CommonServer getServer()
	{
		return commonServer;
	}
	
	public String getStatus()
	{
		StringBuffer buf = new StringBuffer();
		String lineSeperator = System.getProperty("line.separator");
		int l = managedWorkers.length;
		for (int i=0; i<l; i++)
		{
			buf.append(managedWorkers[i].getName());
			buf.append(" -- ");
			buf.append(managedWorkers[i].getStatus());
			buf.append(lineSeperator);
		}
		// A blank line separates the per-worker lines from the queue's own status text.
		buf.append(lineSeperator);
		buf.append("Queue status:").append(lineSeperator);
		buf.append(queue.getStatus());
		
		return buf.toString();
	}
	
	public void start()
	{
		int l = managedWorkers.length;
		for (int i=0; i<l; i++)
		{
			// The enqueue worker is started before any execute worker.
			managedWorkers[i].start();
		}
	}

	public void stop()
	{
		int l = managedWorkers.length;
		for (int i=0; i<l; i++)
		{
			// stop only signals each worker; the workers in this package finish their current pass
			// or sleep before their threads exit.
			managedWorkers[i].stop();
		}
	}

}
