package tcc.batch.example;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Date;

import tcc.batch.server.TimerEntity;
import tcc.batch.server.TimerExecutor;

/**
 * An example timer executor: appends a line with the time and its name to a file.
 */
public class AppendLineExecutor implements TimerExecutor
{
	private String file;
	private String name = "";

	public void setFile(String file)
	{
		this.file = file;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void execute(TimerEntity entity)
	{
		try (Writer writer = new FileWriter(file, true))
		{
			writer.write(new Date() + " " + name + System.lineSeparator());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
