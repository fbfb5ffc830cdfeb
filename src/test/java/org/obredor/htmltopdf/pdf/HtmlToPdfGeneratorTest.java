/*
 * Tests HtmlToPdfGenerator against pages served by TestServer and reads the produced PDF back with
 * PDFBox. With JTidy on by default, malformed HTML is repaired and nodes matching an XPath
 * exclusion are dropped. With JTidy off, only well-formed markup converts, exclusions still apply
 * and root-relative links become absolute. The last test checks that switching off certificate
 * validation leaves the JVM-wide HTTPS defaults as they were after a conversion fails.
 */
package org.obredor.htmltopdf.pdf;

import com.prilelix.contestprinter.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HtmlToPdfGeneratorTest {
    /**
     * The page has unclosed h1 and p tags, no closing body or html, an ad div to exclude and a
     * root-relative link.
     */
    private static final String MALFORMED = "<html><body><h1>Hello<p>unclosed<div id=\"ad\">Advert</div><a href=\"/next.html\">next</a>";

    /**
     * Writes the PDF into memory and loads it, and the caller must close the returned document.
     * The server's base URL and the page path are passed separately, and the first argument is
     * null.
     */
    private static PDDocument convert(HtmlToPdfGenerator generator, TestServer server, String path, String... exclude) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        generator.createPdfFromHtml(null, server.url(""), path, out, exclude);
        return PDDocument.load(out.toByteArray());
    }

    @Test
    void convertsTidiedPageWithoutExcludedNodes() throws Exception {
        // Resources close in reverse order, so the document is closed before the server stops.
        try (TestServer server = new TestServer().reply("/page.html", MALFORMED);
             PDDocument document = convert(new HtmlToPdfGenerator(), server, "/page.html", "//div[@id='ad']")) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("Hello") && text.contains("unclosed"), text);
            assertFalse(text.contains("Advert"), text);
        }
    }

    @Test
    void withoutJTidyNeedsWellFormedXmlAndMakesLinksAbsolute() throws Exception {
        HtmlToPdfGenerator generator = new HtmlToPdfGenerator();
        generator.setUseJTidy(false);
        try (TestServer server = new TestServer().reply("/bad.html", MALFORMED)
                .reply("/good.html", "<html><body><p>Kept</p><p class=\"x\">Dropped</p><a href=\"/next.html\">next</a></body></html>")) {
            try (PDDocument document = convert(generator, server, "/good.html", "//p[@class='x']")) {
                String text = new PDFTextStripper().getText(document);
                assertTrue(text.contains("Kept"), text);
                assertFalse(text.contains("Dropped"), text);
                PDAnnotationLink link = (PDAnnotationLink) document.getPage(0).getAnnotations().get(0);
                // The root-relative /next.html is resolved against the server base URL that
                // convert passes in.
                assertEquals(server.url("/next.html"), ((PDActionURI) link.getAction()).getURI());
            }
            // With "" as the only exclusion, the x paragraph stays in the PDF.
            try (PDDocument document = convert(generator, server, "/good.html", "")) {
                assertTrue(new PDFTextStripper().getText(document).contains("Dropped"));
            }
            // Without JTidy, the malformed page fails with IllegalStateException rather than an
            // IOException.
            assertThrows(IllegalStateException.class, () -> convert(generator, server, "/bad.html"));
        }
    }

    @Test
    void disabledCertificateValidationEndsWithTheConversion() throws Exception {
        // The defaults are captured first so that the same objects can be checked after the failed
        // run.
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HtmlToPdfGenerator generator = new HtmlToPdfGenerator();
        generator.setDisableCertificateValidation(true);
        String closedServer;
        // The server is closed at once, leaving a URL whose port should refuse connections;
        // switching to https sends the conversion down the HTTPS path.
        try (TestServer server = new TestServer()) {
            closedServer = server.url("").replace("http:", "https:");
        }
        assertThrows(IOException.class, () -> generator.createPdfFromHtml(null, closedServer, "/page.html", new ByteArrayOutputStream()));
        // The check is for the same objects, not equal ones: the defaults in place before the
        // conversion must be back even though it threw.
        assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
