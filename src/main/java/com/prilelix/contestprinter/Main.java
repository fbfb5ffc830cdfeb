/*
 * Runs one of two endless polling loops, chosen by the first argument. With BALOONS it fetches
 * per-team solved problem sets every five seconds and compares them with the previous round. For
 * each problem that appears or disappears it prints a short note through printhtml.exe, and it
 * saves the round to saved.json, which is reloaded on start. Otherwise it fetches print entries
 * and prints each new link with a footer naming the team's table. Both modes call initTeams first,
 * since parseStatus and mainPrint read table numbers, and getNextLink passes results to mainPrint
 * through the printedLink, teamId and teamName fields.
 */
package com.prilelix.contestprinter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Main {
    private static final String BASE_URL = "http://prilelix.com";
    private static final long CONTEST_ID = 826;
    static final boolean NO_PRINT = false;

    /**
     * Reads the whole response body as text in the platform default charset, one character at a
     * time, with a one-minute read timeout. Any failure, including an HTTP error status, comes
     * back as a RuntimeException naming the URL.
     */
    public static String callUrl(String urlString) {
        System.out.println("call URL: " + urlString);
        StringBuilder sb = new StringBuilder();
        URLConnection urlConn = null;
        InputStreamReader in = null;
        try {
            URL url = new URL(urlString);
            urlConn = url.openConnection();
            if (urlConn != null) {
                urlConn.setReadTimeout(60 * 1000);
            }
            if (urlConn != null && urlConn.getInputStream() != null) {
                in = new InputStreamReader(urlConn.getInputStream(),
                        Charset.defaultCharset());
                BufferedReader bufferedReader = new BufferedReader(in);
                if (bufferedReader != null) {
                    int cp;
                    while ((cp = bufferedReader.read()) != -1) {
                        sb.append((char) cp);
                    }
                    bufferedReader.close();
                }
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("Exception while calling URL:" + urlString, e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        return sb.toString();

    }

    public static boolean printUrl(String url, String footer) throws IOException, InterruptedException {
        System.out.println("Printing " + url);
        System.out.println("Footer: " + footer);
        Process process = Runtime.getRuntime().exec(new String[]{
                "printhtml.exe", "url=" + escapeQuotes(url), "footer=" + escapeQuotes(footer)});
        return process.waitFor() == 0;
    }

    /**
     * Puts a backslash before every double quote and doubles the backslashes directly before it,
     * which is the rule Windows command lines use to unescape quotes. For example, say "hi"
     * becomes say \"hi\", and a\"b with one backslash becomes a\\\"b with three.
     */
    private static String escapeQuotes(String value) {
        StringBuilder sb = new StringBuilder();
        int backslashes = 0;
        for (char c : value.toCharArray()) {
            if (c == '\\') {
                backslashes++;
            } else {
                if (c == '"') {
                    for (int i = 0; i <= backslashes; i++) {
                        sb.append('\\');
                    }
                }
                backslashes = 0;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static String printedLink = null;
    private static Long teamId = null;
    private static String teamName = null;
    private static Set<String> printedEntryLinks = new HashSet<>();

    /**
     * Leaves printedLink null unless a ready reply brings a link not seen before in this run; a
     * repeated link is logged and cleared, so mainPrint receives each link once. Missing ready or
     * printedLink fields throw, and mainPrint catches that.
     */
    public static void getNextLink(String queryUrl) {
        printedLink = null;

        String json = callUrl(queryUrl);
        System.out.println("Got json: " + json);
        JsonObject response = new JsonParser().parse(json).getAsJsonObject();
        if (response.get("ready").getAsBoolean()) {
            printedLink = response.get("printedLink").getAsString();
            JsonElement teamIdElement = response.get("teamId");
            // teamId and teamName keep their values from the last ready reply and are overwritten
            // only when the server sends a new entry; an absent or JSON null field reads as null.
            teamId = teamIdElement == null || teamIdElement.isJsonNull() ? null : teamIdElement.getAsLong();
            JsonElement teamNameElement = response.get("teamName");
            teamName = teamNameElement == null || teamNameElement.isJsonNull() ? null : teamNameElement.getAsString();
            if (printedEntryLinks.contains(printedLink)) {
                System.out.println("Skipped printing of " + printedLink);
                printedLink = null;
            } else {
                printedEntryLinks.add(printedLink);
            }
        }

    }

    /**
     * Maps team id to its set of solved problem letters and, as a side effect, fills teamNames.
     * Entries without teamId, or with a JSON null one, share key -1, so a later one replaces an
     * earlier one.
     */
    static Map<Long, Set<String>> parseStatus(String jsonString) {
        JsonArray json = new JsonParser().parse(jsonString).getAsJsonArray();
        System.out.println("Got json: " + json);
        Map<Long, Set<String>> status = new HashMap<>();
        for (JsonElement jsonElement : json) {
            final long teamId;
            if (jsonElement.getAsJsonObject().get("teamId") == null || jsonElement.getAsJsonObject().get("teamId").isJsonNull()) {
                teamId = -1;
            } else {
                teamId = jsonElement.getAsJsonObject().get("teamId").getAsLong();
            }
            JsonArray solvedProblemsArray = jsonElement.getAsJsonObject().get("solvedProblems").getAsJsonArray();
            // A duplicate teamId starts a fresh set here, so only the last entry's problems are
            // kept for that id.
            status.put(teamId, new HashSet<String>());
            for (JsonElement solvedProblem : solvedProblemsArray) {
                status.get(teamId).add(solvedProblem.getAsString());
            }

            // The label starts with the table from tableNumber, so initTeams must have run first.
            // An id not listed there, including -1, puts the text null in place of the table; each
            // handle is then appended after a space.
            String teamName = "Стол " + tableNumber.get(teamId) + ": ";
            for (JsonElement handle : jsonElement.getAsJsonObject().get("handles").getAsJsonArray()) {
                teamName += " " + handle.getAsString();
            }
            teamNames.put(teamId, teamName);

        }
        return status;
    }

    /**
     * Holds the last round's raw summary reply, so a restart compares against what was already
     * announced instead of announcing every solved problem again.
     */
    static File statusFile = new File("saved.json");
    /**
     * Set only by getStatus, so writeStatus saves whichever reply getStatus fetched last and must
     * not run before any getStatus call.
     */
    static String jsonString;

    static Map<Long, Set<String>> readStatus() throws IOException {
        return parseStatus(FileUtils.readFileToString(statusFile));
    }

    static void writeStatus() throws IOException {
        FileUtils.write(statusFile, jsonString);

    }

    /**
     * Retries once a second until a reply both arrives and parses, so it never returns null and
     * blocks for as long as the server fails.
     */
    static Map<Long, Set<String>> getStatus(String url) throws InterruptedException {
        while (true) {
            try {
                jsonString = callUrl(url);
                return parseStatus(jsonString);
            } catch (Exception e) {
                System.out.println("Could not get status");
                e.printStackTrace();
                Thread.sleep(1000);
            }
        }
    }

    static Map<Long, Integer> tableNumber = new HashMap<>();
    static Map<Long, String> teamNames = new HashMap<>();
    /**
     * Label per problem letter, added in parentheses to each balloon note; a letter outside A to G
     * shows as null.
     */
    static Map<String, String> colors = new HashMap<>();

    static {
        colors.put("A", "Зеленый");
        colors.put("B", "Еловый");
        colors.put("C", "Яблоко");
        colors.put("D", "Серебро");
        colors.put("E", "Голубой");
        colors.put("F", "Шампань");
        colors.put("G", "Другой зеленый");
    }

    /**
     * Takes the team label from teamNames, filled by parseStatus, and prints the note as an h1
     * heading with a footer holding the label and the current time. It repeats with one-second
     * pauses until printhtml.exe exits with 0, treating an exception from starting or waiting for
     * the process like a non-zero exit.
     */
    static void sendPrint(Long teamId, String problem, String status) throws InterruptedException {
        boolean success = false;
        while (!success) {
            String teamName = teamNames.get(teamId);

            String text = teamName + ": Задача " + problem + " " + status + " (" + colors.get(problem) + ")";
            String footer = teamName + " (время: " + Calendar.getInstance().getTime().toString() + ")";
            System.out.println("Printing \"" + text + "\"");
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{
                        "printhtml.exe", "html=" + escapeQuotes("<h1>" + text + "</h1>"), "footer=" + escapeQuotes(footer)});
                if (process.waitFor() == 0) {
                    success = true;
                }
            } catch (IOException | InterruptedException e) {
            }
            if (!success) {
                System.out.println("PRINT FAILED!");
                Thread.sleep(1000);
            }

        }

    }

    static void initTeams() {
        long[] teamIds = {
                28845, 28399, 27304, 27193, 26353, 28339, 27883, 26267, 26854, 27879, 27609, 28799, 26344, 28839, 27399,
                29567, 26919, 27717, 29133, 26572
        };


        System.out.println("Total teams = " + teamIds.length);

        // Table numbers follow the order of the ids above, starting at 1
        for (int i = 0; i < teamIds.length; i++) {
            tableNumber.put(teamIds[i], i + 1);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if ("BALOONS".equals(args[0])) {
            mainBaloons();
        } else {
            mainPrint();
        }
    }

    public static void mainBaloons() throws InterruptedException, IOException {
        initTeams();
        String queryUrl = BASE_URL + "/partySummaries/SUMMARY_KEY_PLACEHOLDER?contestId=" + CONTEST_ID;

        Map<Long, Set<String>> status;
        // A saved file takes precedence over a fresh fetch, so notes printed before a restart are
        // not repeated.
        if (statusFile.exists()) {
            System.out.println("Loading saved status");
            status = readStatus();
        } else {
            status = getStatus(queryUrl);
        }
        while (true) {
            Map<Long, Set<String>> newStatus = getStatus(queryUrl);
            // The union of old and new ids means a team that vanishes from the reply still has its
            // problems reported as gone, and a new team has every solved problem announced.
            Set<Long> allTeamIds = new HashSet<>();
            for (Long teamId : status.keySet()) {
                allTeamIds.add(teamId);
            }
            for (Long teamId : newStatus.keySet()) {
                allTeamIds.add(teamId);
            }
            for (Long teamId : allTeamIds) {
                Set<String> problems = status.get(teamId);
                if (problems == null) {
                    problems = new HashSet<>();
                }
                Set<String> newProblems = newStatus.get(teamId);
                if (newProblems == null) {
                    newProblems = new HashSet<>();
                }
                // Compares sets both ways: with old {A, B} and new {B, C}, C is printed with the
                // first status text and A with the second, while B prints nothing.
                for (String newProblem : newProblems) {
                    if (!problems.contains(newProblem)) {
                        sendPrint(teamId, newProblem, "решена");
                    }
                }

                for (String problem : problems) {
                    if (!newProblems.contains(problem)) {
                        sendPrint(teamId, problem, "была взломана");
                    }
                }

            }
            status = newStatus;
            writeStatus();
            Thread.sleep(5000);

        }

    }

    public static void mainPrint() throws IOException, InterruptedException {
        String queryUrl = BASE_URL + "/printEntry/PRINT_KEY_PLACEHOLDER?contestId=" + CONTEST_ID;
        initTeams();
        while (true) {
            printedLink = null;
            try {
                // Appending System.nanoTime() gives every query URL a distinct last parameter, for
                // example ...?contestId=826&123456789.
                getNextLink(queryUrl + "&" + System.nanoTime());
            } catch (Exception e) {
                System.out.println("WARN! Could not get next link!");
            }
            if (printedLink == null) {
                Thread.sleep(1000);
            } else {
                // The footer stays at the test text while no ready reply has carried a team id. A
                // team id missing from tableNumber prints as table -1.
                String footer = "Printing test";
                if (teamId != null) {
                    Integer table = tableNumber.get(teamId);
                    if (table == null) {
                        table = -1;
                    }
                    footer = "Table #" + table + ": " + teamName;
                }
                // Retries the same link every second until printUrl returns true, so later entries
                // wait behind a failing one.
                while (true) {
                    try {
                        if (printUrl(printedLink, footer)) {
                            break;
                        }
                    } catch (Exception e) {
                        System.out.println("WARN! Could not print " + printedLink);
                    }
                    System.out.println("Could not print " + printedLink);
                    Thread.sleep(1000);
                }
            }
        }
    }
}
