/*
 * Runs logcat on the main buffer as a child process and collects its non-empty output lines into a
 * shared list. Collection stops when the stream ends or Close is called. run is meant to execute
 * on its own thread. Other threads read the list through getLines and use getLastReadTime to see
 * when output last arrived.
 */
package com.garsavio.device;

import com.garsavio.util.ErrorLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatReader implements Runnable
{
    Process process = null;
    BufferedReader reader = null;

    /**
     * Lock on this list while reading it, because run appends to it under the same monitor.
     */
    final List lines = new ArrayList();

    long lastReadTime;
    boolean running;

    public void Close()
    {
        // Clearing running alone only takes effect after the next line is read, so Close also
        // destroys the process and closes the reader.
        running = false;

        if (process != null)
        {
            process.destroy();
            process = null;
        }
        if (reader != null)
        {
            try
            {
                reader.close();
                reader = null;
            }
            catch (IOException e)
            {
                ErrorLog.logException(e);
            }
        }
    }

    public long getLastReadTime()
    {
        return lastReadTime;
    }

    public List getLines()
    {
        return lines;
    }

    @Override
    public void run()
    {
        try
        {
            List processArgs = new ArrayList();
            processArgs.add("logcat");
            processArgs.add("-b");
            processArgs.add("main");

            process = Runtime.getRuntime().exec((String[]) processArgs.toArray(new String[0]));
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

            running = true;
            while (running)
            {
                String sb = reader.readLine();
                if (sb == null) break;

                // Updated for empty lines too, so it tracks any output, not only stored lines.
                lastReadTime = System.currentTimeMillis();
                if (!running) break;
                if (sb.length() == 0) continue;

                synchronized (lines)
                {
                    lines.add(sb);
                }
            }
        }
        catch (Exception e)
        {
            ErrorLog.logException(e);
        }
        finally
        {
            Close();
        }
    }
}
