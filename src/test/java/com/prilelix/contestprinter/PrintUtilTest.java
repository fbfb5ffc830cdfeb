/*
 * Checks PrintUtil directly: convertUrlToPdf must stamp a page counter and the footer on every
 * page of a multi-page PDF, and printPdf must not leave the file open.
 */
package com.prilelix.contestprinter;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrintUtilTest {
    @TempDir
    Path dir;

    @Test
    void stampsPageCounterAndFooterOnEveryPage() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        // Eighty paragraphs push the content past one PDF page, so the counter check covers
        // several pages.
        for (int i = 0; i < 80; i++) {
            html.append("<p>line ").append(i).append("</p>");
        }
        File pdf = dir.resolve("out.pdf").toFile();
        try (TestServer server = new TestServer().reply("/long.html", html.append("</body></html>").toString())) {
            // The query string does not change the reply, because TestServer matches requests on
            // the path alone.
            PrintUtil.convertUrlToPdf(server.url("/long.html") + "?ignored=1", pdf.getPath(), "Команда Альфа");
        }
        try (PDDocument document = PDDocument.load(pdf)) {
            int pages = document.getNumberOfPages();
            assertTrue(pages > 1);
            PDFTextStripper stripper = new PDFTextStripper();
            // Each page is stripped on its own, so "page N of M" (for example page 2 of 3) and the
            // Cyrillic footer must appear on that very page.
            for (int page = 1; page <= pages; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                String text = stripper.getText(document);
                assertTrue(text.contains("page " + page + " of " + pages), text);
                assertTrue(text.contains("Команда Альфа"), text);
            }
        }
    }

    @Test
    void printPdfReleasesTheFile() throws Exception {
        File pdf = dir.resolve("print.pdf").toFile();
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        PrintUtil.printPdf(pdf);
        // Each entry in /proc/self/fd links to a file this JVM has open, and canonicalizing
        // resolves the link, so a match means the PDF is still open. This check relies on Linux's
        // /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(pdf.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
