/*
 * Stand-in for the ffmpeg library's runner (obfuscated as b.c.a.a.g in the app). It hands each
 * command on to the ffmpeg found on the PATH, one command at a time, with standard input closed,
 * and reports to the handler on the main looper.
 */
package b.c.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import b.c.a.a.t.a_2;

public class g {

    private static g instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Process process;

    public static synchronized g a(Context context) {
        if (instance == null) {
            instance = new g();
        }
        return instance;
    }

    /** Runs ffmpeg with these arguments; throws a_2 while another command still runs. */
    public synchronized void a(String[] args, f handler) throws a_2 {
        if (b()) {
            throw new a_2("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(args));
        Process started;
        try {
            started = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        } catch (IOException e) {
            mainHandler.post(() -> {
                handler.o();
                handler.b(String.valueOf(e.getMessage()));
                handler.a();
            });
            return;
        }
        process = started;
        mainHandler.post(handler::o);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exit;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    String current = line;
                    mainHandler.post(() -> handler.d(current));
                }
                exit = started.waitFor();
            } catch (IOException | InterruptedException e) {
                exit = -1;
            }
            final boolean success = exit == 0;
            synchronized (g.this) {
                if (process == started) {
                    process = null;
                }
            }
            mainHandler.post(() -> {
                if (success) {
                    handler.c(output.toString());
                } else {
                    handler.b(output.toString());
                }
                handler.a();
            });
        }, "ffmpeg").start();
    }

    /** A command is running. */
    public synchronized boolean b() {
        return process != null && process.isAlive();
    }

    /** Kills the running command. */
    public synchronized void c() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
