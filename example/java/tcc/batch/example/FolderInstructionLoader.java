/*
 * Turns each regular file of one folder into a FileInstruction, sorted by path, and appends them
 * to the caller's list; initialLoad and load do the same scan, and the other hooks do nothing.
 */
package tcc.batch.example;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import tcc.batch.server.Instruction;
import tcc.batch.server.InstructionLoader;
import tcc.batch.server.WorkerGroup;

/**
 * An example instruction loader: each file in the folder is an instruction, in name order.
 */
public class FolderInstructionLoader implements InstructionLoader
{
	private File folder;

	public void setFolder(String folder)
	{
		this.folder = new File(folder);
		// Creating the folder here means listFiles sees a directory and returns an array rather
		// than null when the folder was absent.
		this.folder.mkdirs();
	}

	public void setWorkerGroup(WorkerGroup group)
	{
	}

	public void reset()
	{
	}

	public void initialLoad(List<Instruction> list)
	{
		load(list);
	}

	public void load(List<Instruction> list)
	{
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		for (File file : files)
		{
			list.add(new FileInstruction(file));
		}
	}

	public void update(List<Instruction> list)
	{
	}
}
