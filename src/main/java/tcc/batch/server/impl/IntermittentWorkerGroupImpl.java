package tcc.batch.server.impl;

import tcc.batch.server.CommonServer;
import tcc.batch.server.IntermittentWorker;
import tcc.batch.server.IntermittentWorkerGroup;
import tcc.batch.server.ManagedWorker;
import tcc.utils.None;

/**
 * Groups intermittent workers so they are started, stopped and reported together.
 */
public class IntermittentWorkerGroupImpl implements IntermittentWorkerGroup
{
	private CommonServer commonServer;
	private IntermittentWorker[] IntermittentWorkers;
	private int index;
	
	public IntermittentWorkerGroupImpl(CommonServer commonServer, IntermittentWorker[] IntermittentWorkers, int index)
	{
		None.notNull(commonServer, "commonServer");
		None.notNull(IntermittentWorkers, "IntermittentWorkers");
		this.commonServer = commonServer;
		int len = IntermittentWorkers.length;
		// Copies the array so later changes to the caller's array do not affect the group.
		this.IntermittentWorkers = new IntermittentWorker[len];
		System.arraycopy(IntermittentWorkers, 0, this.IntermittentWorkers, 0, len);
		this.index = index;
	}
	
	/**
	 * 返回工作组类型
	 */
	public int getType() 
	{
		// Type code 2 for this group; the queue group returns 1.
		return 2;
	}
	
	
	public IntermittentWorker[] getIntermittentWorkers() 
	{
        int len = IntermittentWorkers.length;
        // Returns a copy so callers cannot replace workers inside the group.
        IntermittentWorker[] ret = new IntermittentWorker[len];
        System.arraycopy(IntermittentWorkers, 0, ret, 0, len);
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
			// The first worker whose name matches is returned; null when none matches, including
			// when name is null.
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
		String lineSeperator = System.getProperty("line.separator");
		int l = IntermittentWorkers.length;
		// One line per worker: name, " -- ", then its status.
		for (int i=0; i<l; i++)
		{
			buf.append(IntermittentWorkers[i].getName());
			buf.append(" -- ");
			buf.append(IntermittentWorkers[i].getStatus());
			buf.append(lineSeperator);
		}
		return buf.toString();
	}
	
	public void start()
	{
		int l = IntermittentWorkers.length;
		for (int i=0; i<l; i++)
		{
			// Workers are started in array order, each on its own thread.
			IntermittentWorkers[i].start();
		}
	}

	public void stop()
	{
		int l = IntermittentWorkers.length;
		for (int i=0; i<l; i++)
		{
			IntermittentWorkers[i].stop();
		}
	}
}
