/*
 * Clears cloud.dir and launches standin.CloudServer as a separate Java process, passing it that
 * directory and a PKCS12 keystore from net.dir. It waits for the server to accept connections
 * before any test runs. The process is destroyed when the run finishes and also by a shutdown
 * hook.
 */
package com.weltelio.dingdong;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.net.Socket;

/**
 * Starts the cloud stand-in as its own process for the whole test run (an HTTPS server inside
 * the test JVM breaks once Robolectric installs Conscrypt). Tests read what it kept under cloud.dir.
 */
public class CloudServerListener extends RunListener {
    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        File dir = new File(System.getProperty("cloud.dir"));
        try (java.util.stream.Stream<java.nio.file.Path> old = java.nio.file.Files.walk(dir.toPath())) {
            // Reverse order deletes children before their folders; the cloud.dir folder itself is
            // removed too.
            old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (java.nio.file.NoSuchFileException e) {
            // first run
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "-cp", "target/classes", "standin.CloudServer",
                dir.getPath(), System.getProperty("net.dir") + "/server.p12", "changeit")
                .inheritIO().start();
        // Kills the server even if the JVM exits without reaching testRunFinished.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls port 5000 for about 10 seconds; if it never opens, the run continues without
        // failing here.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", 5000)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void testRunFinished(Result result) {
        server.destroy();
    }
}
