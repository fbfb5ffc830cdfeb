/*
 * A local HTTP server for tests that answers each path from a queue of canned bodies and counts
 * every request per path. Child JVMs launched by start use it as their HTTP proxy, so requests for
 * any host arrive here and are matched on the URI's path alone. Tests set up replies and
 * environment before start, then watch the child through hits and waitUntil, and close stops the
 * server.
 */
package com.prilelix.contestprinter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Serves the replies given for each path in turn, the last one again and again; counts the
 * requests. Programs started by {@link #start} reach it as their HTTP proxy.
 */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * These are concurrent maps because the handler runs on the server's threads while the test
     * thread reads counts and may add replies.
     */
    private final Map<String, Deque<String>> replies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * This map is read only when start builds the child's environment, so entries added later
     * affect only later starts.
     */
    private final Map<String, String> environment = new HashMap<>();

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url and start read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is counted before the reply lookup, so requests answered with 404 are
            // counted too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Deque<String> queue = replies.get(path);
            // A queue holding more than one body is consumed, and its last body is served on every
            // later request: reply(p, a, b) gives a, b, b, b. A path with no queue, or with an
            // empty one from reply(p), gets a 404.
            String reply = queue == null ? null : queue.size() > 1 ? queue.poll() : queue.peek();
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public TestServer reply(String path, String... bodies) {
        // This replaces any earlier queue for the path and restarts its sequence, while its hit
        // count is kept.
        replies.put(path, new ArrayDeque<>(Arrays.asList(bodies)));
        return this;
    }

    /** Sets an environment variable for the programs started later. */
    public TestServer environment(String name, String value) {
        environment.put(name, value);
        return this;
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts a main class as a user does, with this server as proxy and stubs/ first on PATH. */
    public Process start(File workDir, String mainClass, String... args) throws IOException {
        // The child uses the same java binary and class path as the test; only plain HTTP requests
        // go through the proxy properties.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir)
                .redirectErrorStream(true).redirectOutput(new File(workDir, "out.log"));
        // stubs is resolved against the test's working directory, not the child's.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        // These variables are applied after PATH, so a test can override PATH as well.
        builder.environment().putAll(environment);
        return builder.start();
    }

    /** Waits up to a minute for the condition, then asserts it. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 600 checks 100 ms apart give about a minute; the final check puts the what text in the
        // failure message.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Override
    public void close() {
        // The server stops at once; children started earlier keep running until the test destroys
        // them.
        server.stop(0);
    }
}
