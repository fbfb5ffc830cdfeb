package com.prilelix.contestprinter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContestPrinterTest {
    @TempDir
    Path dir;

    @Test
    void printsEachNewPageOnceOnTheDefaultPrinter() throws Exception {
        Files.createSymbolicLink(dir.resolve("arial.ttf"), Paths.get("arial.ttf").toAbsolutePath());
        File printed = new File(System.getProperty("user.home"), "PDF");
        long start = System.currentTimeMillis() / 1000 * 1000;
        String query = "/printEntry/query/TOKEN";
        try (TestServer server = new TestServer()
                .reply(query, "{\"ready\": true, \"printedLink\": \"http://printer.prilelix.com/pages/a.html\", \"partyName\": \"Команда\"}")
                .reply("/pages/a.html", "<html><body><h1>Solution</h1></body></html>")) {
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
                int polls = server.hits(query);
                TestServer.waitUntil("polled twice more", () -> server.hits(query) >= polls + 2);
            } finally {
                process.destroy();
            }
            assertEquals(1, server.hits("/pages/a.html"));
        }
    }

    @Test
    void convertsWithoutADefaultPrinterAndRetriesThePrint() throws Exception {
        Files.createSymbolicLink(dir.resolve("arial.ttf"), Paths.get("arial.ttf").toAbsolutePath());
        // No CUPS server listens on port 1, so the program finds no default printer
        try (TestServer server = new TestServer().environment("CUPS_SERVER", "localhost:1")
                .reply("/printEntry/query/TOKEN", "{\"ready\": true, \"printedLink\": \"http://printer.prilelix.com/pages/a.html\", \"partyName\": \"Team\"}")
                .reply("/pages/a.html", "<html><body><h1>Solution</h1></body></html>")) {
            Process process = server.start(dir.toFile(), "com.prilelix.contestprinter.ContestPrinter", "TOKEN");
            try {
                TestServer.waitUntil("the page converted again", () -> server.hits("/pages/a.html") >= 2);
            } finally {
                process.destroy();
            }
            assertTrue(new File(dir.toFile(), "temp.pdf").exists());
        }
    }
}
