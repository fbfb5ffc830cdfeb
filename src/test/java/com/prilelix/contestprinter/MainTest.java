/*
 * Runs Main in its PRINT and BALOONS modes as child JVMs against a TestServer, reads what they
 * leave in the working directory, and also calls Main's status parsing directly. In PRINT mode the
 * test feeds one entry path a changing sequence of entries and expects one line in printhtml.log
 * per new link, each with its table footer. In BALOONS mode fresh team summaries are compared with
 * saved.json; the test expects one note per newly solved or lost problem and expects saved.json to
 * be overwritten with the fetched summaries.
 */
package com.prilelix.contestprinter;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MainTest {
    @TempDir
    Path dir;

    /**
     * Lines from printhtml.log in the child's working directory, or an empty list when the file
     * was never written.
     */
    private List<String> printed() throws IOException {
        Path log = dir.resolve("printhtml.log");
        return Files.exists(log) ? Files.readAllLines(log, StandardCharsets.UTF_8) : Arrays.<String>asList();
    }

    private static String entry(String link, Long teamId, String teamName) {
        JsonObject entry = new JsonObject();
        entry.addProperty("ready", true);
        entry.addProperty("printedLink", link);
        // Gson stores a null teamId as JSON null rather than leaving the key out, while a null
        // teamName leaves its key out.
        entry.addProperty("teamId", teamId);
        if (teamName != null) {
            entry.addProperty("teamName", teamName);
        }
        return entry.toString();
    }

    @Test
    void printsEachNewLinkOnceWithItsTableFooter() throws Exception {
        String path = "/printEntry/PRINT_KEY_PLACEHOLDER";
        String first = entry("http://prilelix.com/pages/a.html", 28399L, "say a\\\"b");
        // The last reply repeats, so the hits run: first, not ready, b, c, first, first, first.
        // Waiting for 7 hits means two polls after a's link came back, and a must still appear
        // only once.
        try (TestServer server = new TestServer().reply(path, first, "{\"ready\": false}",
                entry("http://prilelix.com/pages/b.html", 1L, "Strangers"),
                entry("http://prilelix.com/pages/c.html", null, null), first)) {
            Process process = server.start(dir.toFile(), "com.prilelix.contestprinter.Main", "PRINT");
            try {
                TestServer.waitUntil("polled again after the last new link", () -> server.hits(path) >= 7);
            } finally {
                process.destroy();
            }
            // The expected footers put team 28399 at table 2, team 1 at -1 and an entry without a
            // team under a test footer. The name say a\"b appears with each backslash and quote
            // escaped again, as say a\\\"b.
            assertEquals(Arrays.asList(
                    "url=http://prilelix.com/pages/a.html footer=Table #2: say a\\\\\\\"b",
                    "url=http://prilelix.com/pages/b.html footer=Table #-1: Strangers",
                    "url=http://prilelix.com/pages/c.html footer=Printing test"), printed());
        }
    }

    @Test
    void balloonsPrintSolvedAndLostProblemsFromSavedStatus() throws Exception {
        // In the saved status team 28845 had solved A and B. The fresh summaries keep A, drop B
        // and add C, and team 28399 gains D, so exactly three notes are due and A yields none.
        Files.write(dir.resolve("saved.json"), "[{\"teamId\": 28845, \"solvedProblems\": [\"A\", \"B\"], \"handles\": [\"alice\"]}]".getBytes(StandardCharsets.UTF_8));
        String summaries = "[{\"teamId\": 28845, \"solvedProblems\": [\"A\", \"C\"], \"handles\": [\"alice\"]},"
                + " {\"teamId\": 28399, \"solvedProblems\": [\"D\"], \"handles\": [\"bob\", \"carol\"]}]";
        try (TestServer server = new TestServer().reply("/partySummaries/SUMMARY_KEY_PLACEHOLDER", summaries)) {
            Process process = server.start(dir.toFile(), "com.prilelix.contestprinter.Main", "BALOONS");
            try {
                TestServer.waitUntil("saved.json holds the new status", () -> {
                    try {
                        // The fetched response must be written back byte for byte; a file that
                        // cannot be read yet just counts as not done.
                        return new String(Files.readAllBytes(dir.resolve("saved.json")), StandardCharsets.UTF_8).equals(summaries);
                    } catch (IOException e) {
                        return false;
                    }
                });
            } finally {
                process.destroy();
            }
        }
        List<String> printed = printed();
        Set<String> notes = new HashSet<>();
        for (String line : printed) {
            // Each note ends with a time part that varies between runs, so only the text before it
            // is compared.
            notes.add(line.substring(0, line.indexOf(" (время: ")));
        }
        assertEquals(new HashSet<>(Arrays.asList(
                "html=<h1>Стол 1:  alice: Задача C решена (Яблоко)</h1> footer=Стол 1:  alice",
                "html=<h1>Стол 1:  alice: Задача B была взломана (Еловый)</h1> footer=Стол 1:  alice",
                "html=<h1>Стол 2:  bob carol: Задача D решена (Серебро)</h1> footer=Стол 2:  bob carol")), notes);
        // The set would hide a duplicate note, so the line count is checked as well.
        assertEquals(3, printed.size());
    }

    @Test
    void parseStatusNamesTeamsByTable() {
        // Main keeps teamNames as static state that parseStatus fills; initTeams runs first here.
        Main.initTeams();
        Map<Long, Set<String>> status = Main.parseStatus("["
                + "{\"teamId\": 26572, \"solvedProblems\": [\"A\", \"G\"], \"handles\": [\"x\"]},"
                + "{\"teamId\": 5, \"solvedProblems\": [], \"handles\": [\"y\"]},"
                + "{\"solvedProblems\": [\"B\"], \"handles\": [\"first\"]},"
                + "{\"teamId\": null, \"solvedProblems\": [\"C\"], \"handles\": [\"second\"]}]");
        assertEquals(new HashSet<>(Arrays.asList("A", "G")), status.get(26572L));
        assertEquals(new HashSet<String>(), status.get(5L));
        // The entry with no teamId and the one with a null teamId both land on key -1, and the
        // later one wins: its problems are C and its name uses second.
        assertEquals(new HashSet<>(Arrays.asList("C")), status.get(-1L));
        assertEquals("Стол 20:  x", Main.teamNames.get(26572L));
        // Team 5 has no table, so null stands in the table position of its name; the double space
        // after the colon is part of the format.
        assertEquals("Стол null:  y", Main.teamNames.get(5L));
        assertEquals("Стол null:  second", Main.teamNames.get(-1L));
    }
}
