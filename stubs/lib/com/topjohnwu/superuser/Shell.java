/*
 * Stand-in for libsu's com.topjohnwu.superuser.Shell (not served by Maven Central): only the members the
 * project calls. Each job really runs its commands in a plain `sh`; this host has no root manager that
 * grants su, so the shell is libsu's non-root fallback (status NON_ROOT_SHELL, isRoot false). When the JVM
 * itself runs as root (as CI does), that `sh` runs as the unprivileged user nobody (setpriv), so commands
 * that need root (reboot, pm, rm of system files) fail as they would on an unrooted phone and never touch
 * the host.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class Shell implements Closeable {
    public static final int NON_ROOT_SHELL = 0;
    public static final int ROOT_SHELL = 1;
    public static final int FLAG_MOUNT_MASTER = 1 << 1;

    public static boolean enableVerboseLogging = false;

    private static Builder defaultBuilder = Builder.create();
    private static Shell cached;

    public static synchronized void setDefaultBuilder(Builder builder) {
        defaultBuilder = builder;
    }

    /** The main shell, created on first use. */
    public static synchronized Shell getShell() {
        if (cached == null || !cached.isAlive()) cached = defaultBuilder.build();
        return cached;
    }

    /** The main shell if one was already created and is alive, else null. */
    public static synchronized Shell getCachedShell() {
        return cached != null && cached.isAlive() ? cached : null;
    }

    /** A job on the main shell. */
    public static Job cmd(String... commands) {
        return getShell().newJob().add(commands);
    }

    public abstract int getStatus();
    public abstract boolean isAlive();
    public abstract Job newJob();

    public boolean isRoot() {
        return getStatus() >= ROOT_SHELL;
    }

    /** The mount-namespace flag and the root request's timeout only matter to a root shell: none is built here. */
    public static final class Builder {
        public static Builder create() {
            return new Builder();
        }

        public Builder setFlags(int flags) {
            return this;
        }

        public Builder setTimeout(long seconds) {
            return this;
        }

        public Shell build() {
            return new ShShell();
        }
    }

    public abstract static class Result {
        public abstract List<String> getOut();
        public abstract List<String> getErr();
        public abstract int getCode();

        public boolean isSuccess() {
            return getCode() == 0;
        }
    }

    public abstract static class Job {
        public abstract Job add(String... commands);
        public abstract Job to(List<String> out, List<String> err);
        public abstract Result exec();
        public abstract Future<Result> enqueue();

        /** Runs the job in the background, its result unread. */
        public void submit() {
            enqueue();
        }
    }

    /** The non-root `sh` fallback: every job is one `sh -c` run of its commands, in order. */
    private static final class ShShell extends Shell {
        private volatile boolean closed;

        @Override public int getStatus() { return NON_ROOT_SHELL; }
        @Override public boolean isAlive() { return !closed; }
        @Override public void close() { closed = true; }
        @Override public Job newJob() { return new ShJob(this); }
    }

    private static final class ShJob extends Job {
        private final ShShell shell;
        private final List<String> commands = new ArrayList<>();
        private List<String> out;
        private List<String> err;

        ShJob(ShShell shell) { this.shell = shell; }

        @Override public Job add(String... cmds) { commands.addAll(Arrays.asList(cmds)); return this; }
        @Override public Job to(List<String> out, List<String> err) { this.out = out; this.err = err; return this; }
        @Override public Future<Result> enqueue() { return CompletableFuture.supplyAsync(this::exec); }

        @Override public Result exec() {
            List<String> o = out != null ? out : new ArrayList<>();
            List<String> e = err != null ? err : new ArrayList<>();
            int code;
            if (!shell.isAlive()) {
                code = -1;
            } else try {
                List<String> sh = new ArrayList<>(List.of("sh", "-c", String.join("\n", commands)));
                if ("root".equals(System.getProperty("user.name"))) {
                    sh.addAll(0, List.of("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups"));
                }
                Process p = new ProcessBuilder(sh).start();
                p.getOutputStream().close();
                Thread errReader = new Thread(() -> readLines(p.getErrorStream(), e));
                errReader.start();
                readLines(p.getInputStream(), o);
                code = p.waitFor();
                errReader.join();
            } catch (IOException | InterruptedException ex) {
                e.add(String.valueOf(ex.getMessage()));
                code = -1;
            }
            final int exit = code;
            return new Result() {
                @Override public List<String> getOut() { return o; }
                @Override public List<String> getErr() { return e; }
                @Override public int getCode() { return exit; }
            };
        }

        private static void readLines(java.io.InputStream in, List<String> into) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) synchronized (into) { into.add(line); }
            } catch (IOException ignored) {
            }
        }
    }
}
