/*
 * Carries out a FileInstruction by moving its file, under the same name, into a done folder that
 * setDoneFolder creates; an I/O failure reaches the caller as an unchecked exception.
 */
package tcc.batch.example;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import tcc.batch.server.Instruction;
import tcc.batch.server.InstructionExecutor;

/**
 * An example instruction executor: moves the file of each instruction to the done folder.
 */
public class MoveFileExecutor implements InstructionExecutor
{
	protected File doneFolder;

	public void setDoneFolder(String doneFolder)
	{
		this.doneFolder = new File(doneFolder);
		this.doneFolder.mkdirs();
	}

	public void execute(Instruction instruction)
	{
		File file = ((FileInstruction) instruction).getFile();
		try
		{
			// Files.move without options throws if the done folder already holds a file of that
			// name, and that exception is wrapped below.
			Files.move(file.toPath(), new File(doneFolder, file.getName()).toPath());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
