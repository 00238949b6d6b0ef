/*
 * Command handler that toggles console message logging. showmessage and hidemessage, matched
 * without regard to case, call LogService.setQuiet(0, ...) and print a confirmation, and any other
 * command raises ProcessingException. commonServer and args are not used.
 */
package tcc.batch.server.impl;

import java.io.PrintWriter;

import tcc.batch.server.CommandExecutor;
import tcc.batch.server.CommonServer;
import tcc.batch.server.ProcessingException;
import tcc.utils.log.LogService;

/**
 * 日志控制器， 用来控制打印到控制台的信息输出
 */
public class LoggerController implements CommandExecutor
{
	/**
	 * 执行命令
	 * @see tcc.batch.server.CommandExecutor#executeCommand(CommonServer, PrintWriter, String, String[])
	 */
	public void executeCommand(CommonServer commonServer, PrintWriter printWriter, String command, String[] args) throws ProcessingException
	{
		if ("showmessage".equalsIgnoreCase(command))
		{
			LogService.setQuiet(0, false);
			printWriter.println("Message log turned on");
		}
		else if ("hidemessage".equalsIgnoreCase(command))
		{
			LogService.setQuiet(0, true);
			printWriter.println("Message log turned off");
		}
		else
		{
			throw new ProcessingException("Unsupported Command");
		}
	}
	
	/**
	 * 返回支持的命令：showmessage, hidemessage
	 * @see tcc.batch.server.CommandExecutor#getSupportCommands()
	 */
	public String[] getSupportCommands()
	{
		// These must match the names that executeCommand accepts; their order only affects
		// listing.
		String[] result = {"hidemessage", "showmessage"};
		return result;
	}

}
