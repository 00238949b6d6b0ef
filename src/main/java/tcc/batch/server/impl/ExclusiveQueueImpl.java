package tcc.batch.server.impl;

import java.util.ArrayList;
import java.util.List;

import tcc.batch.server.ExclusiveQueue;
import tcc.batch.server.Instruction;

/**
 * First in, first out queue of instructions. With exclusive enabled, an instruction is handed out
 * only while no instruction in process has the same value of any exclusive attribute.
 */
public class ExclusiveQueueImpl implements ExclusiveQueue
{
	private List<Instruction> waiting;
	private List<Instruction> inProcess = new ArrayList<Instruction>();
	private long finished;
	private boolean exclusiveEnabled;
	private String[] exclusiveAttributes;

	public ExclusiveQueueImpl(int initialCapacity, boolean exclusiveEnabled, String[] exclusiveAttributes)
	{
		waiting = new ArrayList<Instruction>(initialCapacity);
		this.exclusiveEnabled = exclusiveEnabled;
		this.exclusiveAttributes = exclusiveAttributes;
	}

	public synchronized boolean contains(Instruction instruction)
	{
		return waiting.contains(instruction) || inProcess.contains(instruction);
	}

	public synchronized void enqueue(Instruction instruction)
	{
		waiting.add(instruction);
	}

	public synchronized Instruction dequeue()
	{
		for (int i = 0; i < waiting.size(); i++)
		{
			Instruction instruction = waiting.get(i);
			if (!exclusiveEnabled || !conflicts(instruction))
			{
				waiting.remove(i);
				inProcess.add(instruction);
				return instruction;
			}
		}
		return null;
	}

	/**
	 * @return true when an instruction in process has the same value of an exclusive attribute
	 */
	private boolean conflicts(Instruction instruction)
	{
		for (String name : exclusiveAttributes)
		{
			Object value = instruction.getAttribute(name);
			for (Instruction running : inProcess)
			{
				if (value != null && value.equals(running.getAttribute(name))) return true;
			}
		}
		return false;
	}

	public synchronized void finish(Instruction instruction)
	{
		if (inProcess.remove(instruction)) finished++;
	}

	public synchronized String getStatus()
	{
		return waiting.size() + " waiting, " + inProcess.size() + " in process, " + finished + " finished";
	}
}
