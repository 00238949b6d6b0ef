/*
 * Holds a command's name, description and CommandExecutor behind the ClientCommand getters; there
 * are no setters, so every getter returns what the constructor stored.
 */
package tcc.batch.server.impl;

import tcc.batch.server.ClientCommand;
import tcc.batch.server.CommandExecutor;
import tcc.utils.None;

public class ClientCommandImpl implements ClientCommand
{
	private String name; 
	private String description;
	private CommandExecutor commandExecutor;
	
	public ClientCommandImpl(String name, String description, CommandExecutor commandExecutor)
	{
		// Name and executor go through None.notNull, but description is not checked and may be
		// null.
		None.notNull(name, "name");
		None.notNull(commandExecutor, "commandExecutor");
		this.name = name;
		this.description = description;
		this.commandExecutor = commandExecutor;
		
	}
	
	public String getDescription() 
	{
		return description;
	}
	public CommandExecutor getExecutor() 
	{
		return commandExecutor;
	}
	public String getName() 
	{
		return name;
	}
	

}
