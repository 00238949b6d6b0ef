/*
 * Groups a fixed set of IntermittentWorkers and passes start, stop and status requests to each of
 * them in array order. The constructor copies the given array and getIntermittentWorkers returns a
 * new copy, so callers cannot replace the group's members. getWorkers exposes the same members as
 * ManagedWorkers, and getWorker searches them by name.
 */
package tcc.batch.server.impl;

import tcc.batch.server.CommonServer;
import tcc.batch.server.IntermittentWorker;
import tcc.batch.server.IntermittentWorkerGroup;
import tcc.batch.server.ManagedWorker;
import tcc.utils.None;

public class IntermittentWorkerGroupImpl implements IntermittentWorkerGroup
{
	private CommonServer commonServer;
	private IntermittentWorker[] intermittentWorkers;
	private int index;
	
	public IntermittentWorkerGroupImpl(CommonServer commonServer, IntermittentWorker[] intermittentWorkers, int index)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(intermittentWorkers, "intermittentWorkers");
		this.commonServer = commonServer;
		int len = intermittentWorkers.length;
		this.intermittentWorkers = new IntermittentWorker[len];
		// Only the array is copied; the worker objects themselves are shared with the caller.
		System.arraycopy(intermittentWorkers, 0, this.intermittentWorkers, 0, len);
		this.index = index;
	}
	
	/**
	 * 返回工作组类型
	 */
	public int getType() 
	{
		// Fixed group type 2, as opposed to 1 returned by QueueWorkerGroupImpl.
		return 2;
	}
	
	
	public IntermittentWorker[] getIntermittentWorkers() 
	{
        int len = intermittentWorkers.length;
        IntermittentWorker[] ret = new IntermittentWorker[len];
        System.arraycopy(intermittentWorkers, 0, ret, 0, len);
        return ret;
	}
	
	/**
	 * 返回作业实例, 根据其名字
	 * @see tcc.batch.server.WorkerGroup#getWorker(String)
	 */
	public ManagedWorker getWorker(String name) 
	{
		ManagedWorker ret = null;
		ManagedWorker[] managedWorkers = getWorkers();
		int l = managedWorkers.length;
		for (int i=0; i<l; i++)
		{
			// The first worker whose name equals the argument wins, and null is returned when none
			// matches; a null argument never matches because equals is called on the worker's
			// name.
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
		return getIntermittentWorkers();
	}
	
	public String getName()
	{
		return "IntermittentWorkerGroup[" + index + "]";
	}
	
	public CommonServer getServer()
	{
		return commonServer;
	}
	
	public String getStatus()
	{
		StringBuffer buf = new StringBuffer();
		// Each worker gets one line in the form "name -- status", ended with the platform line
		// separator.
		String lineSeperator = System.getProperty("line.separator");
		int l = intermittentWorkers.length;
		for (int i=0; i<l; i++)
		{
			buf.append(intermittentWorkers[i].getName());
			buf.append(" -- ");
			buf.append(intermittentWorkers[i].getStatus());
			buf.append(lineSeperator);
		}
		return buf.toString();
	}
	
	public void start()
	{
		int l = intermittentWorkers.length;
		for (int i=0; i<l; i++)
		{
			intermittentWorkers[i].start();
		}
	}

	public void stop()
	{
		int l = intermittentWorkers.length;
		for (int i=0; i<l; i++)
		{
			intermittentWorkers[i].stop();
		}
	}
}
