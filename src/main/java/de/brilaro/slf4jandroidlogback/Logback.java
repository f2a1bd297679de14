package de.brilaro.slf4jandroidlogback;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.services.services.ServiceCrashDataCollector;

/**
 * The app's log files: a new file "name.N" in the app's "logs" folder per process start, keeping
 * the newest maxFiles. With {@link #forwardPrintln()} everything printed to System.out and
 * System.err also goes into the current file.
 */
public class Logback {

    private final File mDir;
    private final File mCurrent;
    private final String mName;
    private PrintStream mFileStream;

    private Logback(File dir, String name, File current) {
        mDir = dir;
        mName = name;
        mCurrent = current;
    }

    /** Starts a new log file in the app's files folder and removes the oldest beyond maxFiles. */
    public static Logback setup(Context context, String name, int maxFiles) {
        File dir = new File(context.getFilesDir(), "logs");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot create " + dir));
        }
        List<File> old = list(dir, name);
        int next = old.isEmpty() ? 0 : number(old.get(0), name) + 1;
        for (int i = maxFiles - 1; i < old.size(); i++) {
            old.get(i).delete();
        }
        File current = new File(dir, name + "." + next);
        try {
            if (!current.createNewFile() && !current.isFile()) {
                throw new IOException("cannot create " + current);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Logback(dir, name, current);
    }

    private static int number(File f, String name) {
        try {
            return Integer.parseInt(f.getName().substring(name.length() + 1));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** The log files, newest first. */
    private static List<File> list(File dir, String name) {
        File[] files = dir.listFiles((d, n) -> n.startsWith(name + "."));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.removeIf(f -> number(f, name) < 0);
        list.sort((a, b) -> Integer.compare(number(b, name), number(a, name)));
        return list;
    }

    /** Copies System.out and System.err into the current log file as well. */
    public synchronized Logback forwardPrintln() {
        if (mFileStream == null) {
            try {
                mFileStream = new PrintStream(new FileOutputStream(mCurrent, true), true);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setOut(tee(System.out, mFileStream));
            System.setErr(tee(System.err, mFileStream));
        }
        return this;
    }

    private static PrintStream tee(PrintStream a, PrintStream b) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int c) {
                a.write(c);
                b.write(c);
            }

            @Override
            public void write(byte[] buf, int off, int len) {
                a.write(buf, off, len);
                b.write(buf, off, len);
            }

            @Override
            public void flush() {
                a.flush();
                b.flush();
            }
        }, true);
    }

    /** The log files, the current one first. */
    public List<File> getLogs() {
        return list(mDir, mName);
    }

    /** Puts the log files into a crash report. */
    public ServiceCrashDataCollector.DataCollector getDataCollector() {
        return c -> {
            for (File f : getLogs()) {
                c.write(f.getName(), out -> {
                    try (InputStream in = new FileInputStream(f)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        };
    }
}
