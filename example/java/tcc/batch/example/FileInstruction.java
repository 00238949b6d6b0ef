/*
 * Wraps one file as a queue instruction; equality and hash follow the File, so the exclusive
 * queue's contains and finish match instructions for the same path.
 */
package tcc.batch.example;

import java.io.File;

import tcc.batch.server.Instruction;

/**
 * An example instruction: one file. Its attributes are "name" and "extension".
 */
public class FileInstruction implements Instruction
{
	private File file;

	public FileInstruction(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public Object getAttribute(String name)
	{
		String fileName = file.getName();
		if ("name".equals(name)) return fileName;
		// With no dot, lastIndexOf gives -1, so the whole name comes back.
		if ("extension".equals(name)) return fileName.substring(fileName.lastIndexOf('.') + 1);
		return null;
	}

	public boolean equals(Object o)
	{
		return o instanceof FileInstruction && ((FileInstruction) o).file.equals(file);
	}

	public int hashCode()
	{
		return file.hashCode();
	}

	public String toString()
	{
		return file.getName();
	}
}
