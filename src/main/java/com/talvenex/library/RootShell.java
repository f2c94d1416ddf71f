/*
 * Runs shell commands through a su process kept open across calls. Each runCommand writes the
 * command and then an echo of a marker. It reads stdout up to that marker to get the command's
 * output, and it drains whatever stderr has ready at that moment. closeShell sends exit, waits for
 * the process and closes all three streams.
 */
package com.talvenex.library;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class RootShell {
    private Process process;
    private DataOutputStream stdin;
    private DataInputStream stdout;
    private DataInputStream stderr;
    private boolean debug;

    private static final String END_OF_OUTPUT = "++cmd+end++";

    public RootShell(Context ctx) throws IOException {
        this(ctx, true);
    }

    /**
     * If the app's files directory holds a file named su, its path is passed to su -c; otherwise
     * plain su is started.
     */
    public RootShell(Context ctx, boolean debug) throws IOException {
        File bin = new File(ctx.getFilesDir(), "su");
        if (bin.exists()) {
            String binPath = bin.getAbsolutePath();
            this.process = Runtime.getRuntime().exec(new String[] { "su", "-c", binPath });
        } else {
            this.process = Runtime.getRuntime().exec("su");
        }

        this.stdin = new DataOutputStream(process.getOutputStream());
        this.stdout = new DataInputStream(process.getInputStream());
        this.stderr = new DataInputStream(process.getErrorStream());
        this.debug = debug;
    }

    /**
     * Returns the su process's exit value; an interrupted wait surfaces here as
     * InterruptedException.
     */
    public int closeShell() throws IOException, InterruptedException {
        this.runCommand("exit");
        stdin.flush();

        process.waitFor();
        stdout.close();
        stderr.close();
        stdin.close();

        return process.exitValue();
    }

    public String runCommand(String cmd) throws IOException {
        stdin.writeBytes(cmd);
        stdin.writeBytes("\n");
        if (process != null) {
            stdin.flush();

            // Any command merely containing "exit", such as "echo exit", is treated as ending the
            // shell. It waits for the process and returns "" without reading output.
            if (cmd.contains("exit")) {
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        if (debug) TalvenexLog.warning("ROOT", cmd);

        if (cmd.contains("exit"))
            return "";

        StringBuilder result = null;
        // Append end of output command, so that we may read exactly until the delimitter because
        // read() blocks while nothing is sent
        stdin.writeBytes("echo " + END_OF_OUTPUT + "\n");
        stdin.flush();

        if (stderr != null) {
            result = new StringBuilder();
            // available() counts only bytes already buffered, so stderr written after this point
            // is left for a later call.
            while (stderr.available() > 0)
                result.append((char) stderr.read());
            if (debug) if (result.toString().length() > 0) TalvenexLog.warning("ROOT err", result.toString());
        }

        if (stdout != null) {
            result = new StringBuilder();
            // Blocks until the marker and newline arrive. Each byte becomes one char, so
            // multi-byte output is not decoded. A shell that ends before the marker is an error.
            while (result.indexOf(END_OF_OUTPUT + "\n") == -1) {
                int c = stdout.read();
                if (c == -1)
                    throw new IOException("shell ended before " + END_OF_OUTPUT);
                result.append((char) c);
            }

            // Drops the marker and its newline; e.g. output "ok\n++cmd+end++\n" becomes "ok\n".
            result.setLength(result.length() - (END_OF_OUTPUT.length() + 1));

            if (debug) if (result.toString().length() > 0) TalvenexLog.warning("ROOT out", result.toString());
        }

        // The stdout builder replaces the stderr one, so only stdout text is returned.
        return result != null ? result.toString() : "";
    }
}
