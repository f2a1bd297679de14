package de.brilaro.cewe.applib.core.sources;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A real SMB share for tests: Debian's smbd (package samba), started on the loopback interface
 * with its own configuration and state in a temporary folder, sharing one folder as "photos" to
 * guests (SMB1 enabled for the jcifs client). It takes the SMB port 445, as the app's share ids
 * leave no room for a port, so it needs the rights to bind that port.
 */
public final class Samba implements AutoCloseable {
    private final Process mProcess;
    private final int mPort;
    public final File share;

    public Samba() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("samba").toFile();
        share = new File(dir, "share");
        for (String d : new String[]{"share", "lock", "state", "cache", "private", "pid", "ncalrpc"}) {
            new File(dir, d).mkdirs();
        }
        mPort = 445;
        String p = dir.getAbsolutePath();
        String conf = "[global]\n"
                + "  server role = standalone server\n"
                + "  smb ports = " + mPort + "\n"
                + "  interfaces = lo\n  bind interfaces only = yes\n"
                + "  server min protocol = NT1\n  ntlm auth = yes\n"
                + "  map to guest = Bad User\n  guest account = " + System.getProperty("user.name") + "\n"
                + "  lock directory = " + p + "/lock\n  state directory = " + p + "/state\n"
                + "  cache directory = " + p + "/cache\n  private dir = " + p + "/private\n"
                + "  pid directory = " + p + "/pid\n  ncalrpc dir = " + p + "/ncalrpc\n"
                + "  log file = " + p + "/smbd.log\n"
                + "  disable spoolss = yes\n  load printers = no\n  printcap name = /dev/null\n"
                + "[photos]\n  path = " + share.getAbsolutePath() + "\n  guest ok = yes\n  read only = yes\n";
        // another test's (or process's) smbd holds the port: wait until it is free
        waitForPort(mPort);
        File confFile = new File(dir, "smb.conf");
        Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
        mProcess = new ProcessBuilder("setsid", "/usr/sbin/smbd", "--foreground", "--no-process-group", "-s", confFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), mPort)) {
                return;
            } catch (IOException e) {
                if (!mProcess.isAlive() || System.currentTimeMillis() > end) {
                    throw new IOException("smbd did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits up to two minutes until nothing listens on the loopback port. */
    public static void waitForPort(int port) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return;
            } catch (IOException busy) {
                // in use
            }
        }
    }

    /** the host as the share's login dialog takes it */
    public String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    @Override
    public void close() throws InterruptedException {
        mProcess.destroy();
        mProcess.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    }
}
