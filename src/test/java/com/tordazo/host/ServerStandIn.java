package com.tordazo.host;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the game server stand-in (stubs/server) on 127.0.0.1 before any test or run, and points the
 * app at it through its settings (lifeline.server, lifeline.messagemanager), which the app reads once
 * at start. With -Doffline=true nothing is started and the settings point at a port where nothing listens.
 */
public class ServerStandIn extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        System.setProperty("lifeline.server", url);
        System.setProperty("lifeline.messagemanager", url + "messagemanager/v1/destinations");
        if (Boolean.getBoolean("offline")) return;
        new File("target").mkdirs();
        final Process server = new ProcessBuilder("java", "stubs/server/Server.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the server stand-in did not start, see target/server.log");
    }
}
