/*
 * Polls a print-entry query endpoint keyed by an access token and prints each new linked page
 * through PrintUtil, without end. getNext fetches one JSON reply through Main.callUrl and records
 * every link it returns in printedEntries, so a link the server repeats is printed at most once
 * per run. main waits a second after a failed or empty query, and retries a failed print of the
 * same entry until it succeeds, so entries print in arrival order and none is dropped.
 */
package com.prilelix.contestprinter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class ContestPrinter {
    private static final String baseUrl = "http://printer.prilelix.com";
    private static final Set<String> printedEntries = new HashSet<>();
    private static String token;

    /**
     * Returns null both when the reply is not ready and when the link was already printed. A reply
     * lacking ready, printedLink or partyName throws instead, which main reports and treats like
     * null.
     */
    private static PrintEntry getNext() {

        String queryUrl = baseUrl + "/printEntry/query/" + token;
        String json = Main.callUrl(queryUrl);
        System.out.println("Got json: " + json);
        JsonObject response = new JsonParser().parse(json).getAsJsonObject();
        if (response.get("ready").getAsBoolean()) {
            String printedLink = response.get("printedLink").getAsString();
            if (printedEntries.contains(printedLink)) {
                System.out.println("Skipped printing of " + printedLink);
            } else {
                printedEntries.add(printedLink);
                return new PrintEntry(printedLink, response.get("partyName").getAsString());
            }
        }
        return null;
    }

    private static void print(PrintEntry printEntry) throws PrintUtil.PrintException {
        PrintUtil.printUrl(printEntry.url, printEntry.footer);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Provide access token:");
            token = new Scanner(System.in).next();
        } else {
            token = args[0];
        }
        while (true) {
            PrintEntry printEntry = null;
            try {
                printEntry = getNext();
            } catch (Exception ignored) {
                System.out.println("Could not query print entry");
            }
            if (printEntry == null) {
                Thread.sleep(1000);
            } else {
                while (true) {
                    try {
                        print(printEntry);
                        break;
                    } catch (Exception ignored) {
                        System.out.println("WARN! Could not print " + printEntry);
                        Thread.sleep(1000);
                    }
                }
            }
        }
    }

    private static final class PrintEntry {
        String url;
        String footer;

        public PrintEntry(String url, String footer) {
            this.url = url;
            this.footer = footer;
        }
    }


}
