/*
 * Runs ContestPrinter as a separate JVM against a TestServer that serves one ready print entry and
 * its HTML page, then checks the run from outside. The first test waits for a fresh PDF in ~/PDF
 * and counts page fetches to show the entry is printed once while polling goes on. The second
 * points CUPS at a port with no server and expects the page to be converted again, with temp.pdf
 * left in the working directory.
 */
package com.prilelix.contestprinter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContestPrinterTest {
    private static final String QUERY = "/printEntry/query/TOKEN";

    @TempDir
    Path dir;

    /** Links arial.ttf into the working directory and serves one ready entry and its page. */
    private TestServer serveOnePage() throws IOException {
        // The child runs in the temp directory, so arial.ttf is linked in from the test's own
        // working directory.
        Files.createSymbolicLink(dir.resolve("arial.ttf"), Paths.get("arial.ttf").toAbsolutePath());
        return new TestServer()
                .reply(QUERY, "{\"ready\": true, \"printedLink\": \"http://printer.prilelix.com/pages/a.html\", \"partyName\": \"Команда\"}")
                .reply("/pages/a.html", "<html><body><h1>Solution</h1></body></html>");
    }

    @Test
    void printsEachNewPageOnceOnTheDefaultPrinter() throws Exception {
        File printed = new File(System.getProperty("user.home"), "PDF");
        // Rounded down to a whole second so that a file whose modification time is stored at
        // one-second precision still counts: 12345750 becomes 12345000.
        long start = System.currentTimeMillis() / 1000 * 1000;
        try (TestServer server = serveOnePage()) {
            Process process = server.start(dir.toFile(), "com.prilelix.contestprinter.ContestPrinter", "TOKEN");
            try {
                TestServer.waitUntil("a new PDF in " + printed, () -> {
                    File[] files = printed.listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (files[i].lastModified() >= start && files[i].length() > 0) {
                            return true;
                        }
                    }
                    return false;
                });
                // Two more polls after the PDF appears give the program the chance to print again,
                // so the single page fetch asserted below means the entry was not repeated.
                int polls = server.hits(QUERY);
                TestServer.waitUntil("polled twice more", () -> server.hits(QUERY) >= polls + 2);
            } finally {
                process.destroy();
            }
            assertEquals(1, server.hits("/pages/a.html"));
        }
    }

    @Test
    void convertsWithoutADefaultPrinterAndRetriesThePrint() throws Exception {
        // No CUPS server listens on port 1, so the program finds no default printer
        try (TestServer server = serveOnePage().environment("CUPS_SERVER", "localhost:1")) {
            Process process = server.start(dir.toFile(), "com.prilelix.contestprinter.ContestPrinter", "TOKEN");
            try {
                // A second fetch of the page shows the conversion ran again after printing could
                // not happen.
                TestServer.waitUntil("the page converted again", () -> server.hits("/pages/a.html") >= 2);
            } finally {
                process.destroy();
            }
            assertTrue(new File(dir.toFile(), "temp.pdf").exists());
        }
    }
}
