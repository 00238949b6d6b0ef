/*
 * Runs a line-based administrative console over TCP for a ServiceModule. startServer records the
 * start time, binds a ServerSocket and starts a low-priority thread whose run loop accepts
 * connections and hands each socket to its own daemon ServiceThread. Each ServiceThread reads
 * lines and handles the built-in commands itself; it passes everything else, whether typed after
 * exec or as an unknown first word, to the module's executeCommand. The volatile running flag and
 * the ServerSocket are shared between the accept thread and stopServer. startServer must be called
 * before run or stopServer, because both use the socket it creates.
 */
package tcc.batch.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

import tcc.utils.log.LogService;

public class Server implements Runnable {

    /**
     * Holds -1 only until the constructor runs, which always overwrites it.
     */
    int port = -1;
    /**
     * Supplies the name, version, status, extra command list and command execution for every
     * session; it is never null after construction.
     */
    ServiceModule serviceModule = null;
    /**
     * Volatile so that a stopServer call from another thread is seen by the accept loop, which
     * checks it only between accepts.
     */
    volatile boolean running = true;
    /**
     * Set by startServer; displayUptime measures elapsed time from this instant.
     */
    Date startTime;
    ServerSocket serverSocket = null;

    /**
     * The possible commands.
     */
    public static final String[] COMMANDS = { "?,help\t\t\tThis screen",
            "/\t\t\tRepeat last command",
            "version\t\t\tShow version number",
            "date\t\t\tDisplay current date time",
            "memory\t\t\tDisplay current heap usage",
            "gc\t\t\t\tPerform garbage collection",
            "status\t\t\tPrint server status",
            "uptime\t\t\tHow long this server has been running",
            "shutdown\t\tShutdown server",
            "exec <command> [args]\tExecute a command in the server",
            "quit,exit\t\tEnd this session" };

    /**
     * Creates a new <code>Server</code> instance.
     *
     * @param port
     *            The socket port to listen commands.
     * @param serviceModule
     *            The module responsible by clients commands.
     */
    public Server(int port, ServiceModule serviceModule) {
        this.port = port;
        this.serviceModule = serviceModule;

        // A null module is replaced here, so later calls on serviceModule need no null checks.
        if (serviceModule == null) {
            this.serviceModule = new ServiceModuleAdapter();
        }
    }

    /**
     * Tells the server to start listening on the specified port. The console
     * checks no credentials, so it is bound to the loopback address only.
     *
     * @exception IOException
     *                if the ServerSocket cannot be created.
     */
    public void startServer() throws IOException {
        this.startTime = new Date();
        // Allows a backlog of 50 pending connections; if the port cannot be bound, the IOException
        // is thrown here, before any thread starts.
        this.serverSocket = new ServerSocket(this.port, 50,
                InetAddress.getLoopbackAddress());
        // Accepting runs on its own thread, so startServer returns as soon as the socket is bound.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Implements the <code>run</code> method in Runnable.
     */
    public void run() {
        try {
            Socket socket = null;
            LogService.log(this, "startServer()",
                    "Socket Server is now running (port=" + this.port + ") ...");
            // Each client gets a separate thread, so one slow session does not hold up later
            // connections.
            while (this.running) {
                socket = this.serverSocket.accept();
                ServiceThread socketServerThread = new ServiceThread(socket);
                socketServerThread.start();
            }
        } catch (Exception e) {
            // Also reached when stopServer closes the socket, because a blocked accept then throws
            // a SocketException.
            LogService.err(this, "startServer()",
                    "Socket exception: " + e.getMessage());
        } finally {
            try {
                this.serverSocket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the server.
     */
    public void stopServer() {
        // The flag is cleared before the close, so if an accept completes first, the loop still
        // ends after that one client.
        this.running = false;
        try {
            // Ends a blocked accept at once.
            this.serverSocket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Underlying class responsible by handling clients commands.
     */
    class ServiceThread extends Thread {

        Socket socket = null;

        /**
         * Creates a new <code>ServiceThread</code> instance.
         * 
         * @param socket
         *            The socket which accepted the clients connection.
         */
        ServiceThread(Socket socket) {
            // Daemon, so open sessions do not keep the JVM alive once the non-daemon threads have
            // ended.
            this.setDaemon(true);
            this.setPriority(Thread.MIN_PRIORITY);
            this.socket = socket;
        }

        /**
         * Implements the <code>run</code> method in Runnable.
         */
        public void run() {
            BufferedReader reader = null;
            PrintWriter writer = null;

            try {
                reader = new BufferedReader(new InputStreamReader(
                        this.socket.getInputStream()));
                // The writer has no autoflush, so each response is flushed explicitly after its
                // prompt.
                writer = new PrintWriter(this.socket.getOutputStream());

                // Send initial welcome message...
                writer.println();
                this.showVersion(writer);
                writer.println("\nType \"?\" for help.\n");
                this.showPrompt(writer);
                writer.flush();

                // Interactively accept command lines...
                String mesg = null;
                String lastMesg = null;
                // readLine returns null when the client closes its side, which ends the session.
                while ((mesg = reader.readLine()) != null) {
                    if (mesg == null) {
                        this.showPrompt(writer);
                        writer.flush();
                        continue;
                    }
                    mesg = mesg.trim();
                    if (mesg.length() == 0) {
                        this.showPrompt(writer);
                        writer.flush();
                        continue;
                    }
                    // Replays the whole previous line with its arguments; for example, after "exec
                    // foo a b", typing "/" runs "exec foo a b" again.
                    if (mesg.equals("/")) {
                        mesg = lastMesg;
                        // Nothing to repeat yet
                        if (mesg == null) {
                            this.showPrompt(writer);
                            writer.flush();
                            continue;
                        }
                    }
                    // mesg is non-empty after trim, so nextToken always finds a token.
                    StringTokenizer st = new StringTokenizer(mesg);
                    String command = st.nextToken();
                    if (command.equalsIgnoreCase("status")) {
                        this.showStatus(writer);
                    } else if (command.equalsIgnoreCase("gc")) {
                        this.performGC(writer);
                    } else if (command.equalsIgnoreCase("date")) {
                        this.displayCurrentDatetime(writer);
                    } else if (command.equalsIgnoreCase("uptime")) {
                        this.displayUptime(writer);
                    } else if (command.equalsIgnoreCase("shutdown")) {
                        this.shutdown(writer);
                        // Ends only this session, without a prompt; the shutdown call itself
                        // neither clears running nor closes the server socket.
                        break;
                    } else if (command.equalsIgnoreCase("version")) {
                        this.showVersion(writer);
                    } else if (command.equalsIgnoreCase("exec")) {
                        this.execute(writer, st);
                    } else if (command.equalsIgnoreCase("quit")) {
                        break;
                    } else if (command.equalsIgnoreCase("exit")) {
                        break;
                    } else if (command.equals("?")) {
                        this.showHelp(writer);
                    } else if (command.equalsIgnoreCase("help")) {
                        this.showHelp(writer);
                    } else if (command.equalsIgnoreCase("memory")) {
                        this.showMemory(writer);
                    } else {
                        // A fresh tokenizer restarts at the first token, so an unknown word
                        // becomes the command name and "foo a b" behaves like "exec foo a b".
                        st = new StringTokenizer(mesg);
                        this.execute(writer, st);
                    }
                    this.showPrompt(writer);
                    writer.flush();
                    // Only lines that ran a command are stored, so blank lines, an unmatched "/"
                    // and quit, exit or shutdown leave the previous line in place; after "/", the
                    // replayed line is stored, so repeating "/" keeps replaying it.
                    lastMesg = mesg;
                }
            } catch (Exception e) {
                // Any exception, such as an I/O error on a dropped connection, ends only this
                // session.
                LogService.trace(this, "run()", e,
                        "Unexpected processing error.");
            } finally {
                // Each close is guarded on its own, so a failure in one does not skip the others.
                try {
                    writer.close();
                } catch (Exception e) {
                }
                try {
                    reader.close();
                } catch (Exception e) {
                }
                try {
                    this.socket.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Shows the server prompt.
         * 
         * @param writer
         *            The client output writer.
         */
        void showPrompt(PrintWriter writer) throws IOException {
            // Printed without a newline so input follows on the same line; callers flush
            // afterwards.
            writer.print(Server.this.serviceModule.getName() + "> ");
        }

        /**
         * Shows the server datetime.
         * 
         * @param writer
         *            The client output writer.
         */
        void displayCurrentDatetime(PrintWriter writer) throws IOException {
            writer.println(new Date());
        }

        /**
         * Shows the server status.
         * 
         * @param writer
         *            The client output writer.
         */
        void showStatus(PrintWriter writer) throws IOException {
            writer.println(Server.this.serviceModule.getStatus());
        }

        /**
         * Shuts down the service module.
         * 
         * @param writer
         *            The client output writer.
         */
        void shutdown(PrintWriter writer) throws IOException {
            writer.println("Shutdown request received!");
            // Flushed before calling the module, so the message is sent whatever shutdown does
            // next.
            writer.flush();
            Server.this.serviceModule.shutdown();
        }

        /**
         * Executes the command.
         * 
         * @param writer
         *            The client output writer.
         * @param st
         *            The command line tokenizer.
         */
        void execute(PrintWriter writer, StringTokenizer st) throws IOException {
            // Reached when "exec" is typed with nothing after it.
            if (!st.hasMoreTokens()) {
                writer.println("Usage: exec <command> [args]");
                return;
            }
            String command = st.nextToken();
            // countTokens counts only the tokens after the command name; "exec run x y" gives
            // command "run" and argv {"x","y"}, and with no arguments argv is an empty array, not
            // null.
            int argc = st.countTokens();
            String[] argv = new String[argc];
            for (int i = 0; i < argc; i++) {
                argv[i] = st.nextToken();
            }
            Server.this.serviceModule.executeCommand(writer, command, argv);
        }

        /**
         * Shows the service module version.
         * 
         * @param writer
         *            The client output writer.
         */
        void showVersion(PrintWriter writer) throws IOException {
            writer.println(Server.this.serviceModule.getName() + " version "
                    + Server.this.serviceModule.getVersion());
        }

        /**
         * Shows the available commands.
         * 
         * @param writer
         *            The client output writer.
         */
        void showHelp(PrintWriter writer) throws IOException {
            writer.println();
            writer.println("Standard commands:");
            writer.println();
            for (int i = 0; i < COMMANDS.length; i++) {
                writer.println(COMMANDS[i]);
            }
            // A null list omits the additional section, while an empty array still prints its
            // heading.
            String[] list = Server.this.serviceModule.commandList();
            if (list != null) {
                writer.println();
                writer.println("Additional commands (exec <command>):\n");
                for (int i = 0; i < list.length; i++) {
                    writer.println(list[i]);
                }
            }
            writer.println();
        }

        /**
         * Shows the time elapsed since the server started.
         * 
         * @param writer
         *            The client output writer.
         */
        void displayUptime(PrintWriter writer) throws IOException {
            Date now = new Date();
            // Whole seconds since startServer, with the remainder truncated.
            long elapsed = (now.getTime() - Server.this.startTime.getTime())
                    / 1000;

            // Calculate the time...
            long _minutes = (elapsed / 60);
            // For example, elapsed 93784 s gives _minutes 1563, minutes 3, _hours 26, hours 2 and
            // days 1, printed as "1d 2h 3m"; leftover seconds are dropped.
            long minutes = _minutes % 60;
            long _hours = (_minutes / 60);
            long hours = _hours % 24;
            long days = _hours / 24;

            // Prepare output...
            writer.print("Up since: ");
            writer.print(Server.this.startTime);
            writer.print(" (");
            writer.print(days);
            writer.print("d ");
            writer.print(hours);
            writer.print("h ");
            writer.print(minutes);
            writer.print("m)");

            writer.println();
        }

        /**
         * Shows the memory usage.
         * 
         * @param writer
         *            The client output writer.
         */
        void showMemory(PrintWriter writer) throws IOException {
            Runtime rt = Runtime.getRuntime();
            // Used is total minus free of the heap currently allocated by the JVM, not of its
            // maximum heap size.
            long tm = rt.totalMemory();
            long fm = rt.freeMemory();
            writer.println("Heap memory (bytes): " + (tm - fm) + " used " + fm
                    + " free");
        }

        /**
         * Invokes garbage collection.
         * 
         * @param writer
         *            The client output writer.
         */
        void performGC(PrintWriter writer) throws IOException {
            writer.println("Invoking garbage collection...");
            // System.gc only requests a collection, so "Done." means the call returned, not that
            // memory was freed.
            System.gc();
            writer.println("Done.");
        }

    }
}
