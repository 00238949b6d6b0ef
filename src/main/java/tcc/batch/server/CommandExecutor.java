/*
 * Contract for running one client command and for naming the commands it supports.
 */
package tcc.batch.server;

import java.io.PrintWriter;

/**
 * Carries out a client command.
 */
public interface CommandExecutor {

    public void executeCommand(CommonServer commonServer, PrintWriter printWriter, String command, String[] args) throws ProcessingException;

    public String[] getSupportCommands();
}
