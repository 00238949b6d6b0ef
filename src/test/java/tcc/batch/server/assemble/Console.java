package tcc.batch.server.assemble;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * A client of the batch server's console, as telnet would be.
 */
class Console implements Closeable {

    final Socket socket;
    final BufferedReader in;
    final PrintWriter out;
    final String prompt;
    final String welcome;

    /** Connects, retrying while the server starts, and reads the welcome text. */
    Console(int port, String name) throws Exception {
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i > 150) throw e;
                Thread.sleep(100);
            }
        }
        socket = s;
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream(), true);
        prompt = name + "> ";
        welcome = read();
    }

    /** Sends one line and returns what the server answers before its next prompt. */
    String send(String line) throws IOException {
        out.println(line);
        return read();
    }

    /** @return the text up to the prompt, or up to the end when the session closes. */
    String read() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c; !endsWithPrompt(text) && (c = in.read()) != -1;) {
            text.append((char) c);
        }
        return endsWithPrompt(text) ? text.substring(0, text.length() - prompt.length()) : text.toString();
    }

    private boolean endsWithPrompt(StringBuilder text) {
        return text.length() >= prompt.length() && text.substring(text.length() - prompt.length()).equals(prompt);
    }

    public void close() throws IOException {
        socket.close();
    }
}
