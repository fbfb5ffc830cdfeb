/*
 * Fetches an HTML page through a URL connection that carries the given session id as a JSESSIONID
 * cookie, and parses it into a DOM with either JTidy or a plain DOM builder. It then rewrites
 * every anchor's href to an absolute URL and deletes the nodes matched by caller-supplied XPath
 * expressions. openHtmlDocument runs these steps in that order. Both post-processing passes share
 * one XPath instance, and the parser choice is fixed when the object is built.
 */
package org.obredor.htmltopdf.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HTMLDocumentSource {

    private final Logger log = LoggerFactory.getLogger(HTMLDocumentSource.class);
    /**
     * JTidy's error output for every instance goes to one tidy.log file in the JVM temp directory.
     */
    private static final String TIDYLOG = System.getProperty("java.io.tmpdir") + "/tidy.log";

    private final XPathFactory xpathFactory = XPathFactory.newInstance();
    private final XPath xpath = xpathFactory.newXPath();
    private final boolean useJTidy;

    public HTMLDocumentSource(boolean useJTidy) {
        this.useJTidy = useJTidy;
    }


    /**
     * Anchors are rewritten before nodes are removed, so the removal expressions see absolute
     * hrefs. Passing no expressions, or just one empty string, leaves the tree unpruned.
     */
    public Document openHtmlDocument(String sessionId, String serverUrl, String documentUrl, String... xpathExpressionsForNodesToRemove) throws IOException {

        String url = getAbsoluteUrl(serverUrl, documentUrl);

        log.debug("Opening {}", url);

        URL link = new URL(url);
        URLConnection urlConnection = link.openConnection();
        urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);

        Document document;
        // The stream is closed only after parsing has finished, because both parsers read it to
        // the end to build the full DOM.
        try (InputStream inputStream = urlConnection.getInputStream()) {
            document = useJTidy ? cleanupHTML(inputStream) : getRawDocument(inputStream);
        }

        addAbsoluteUrlsForLinks(document, serverUrl);
        removeUnwantedChildren(document, xpathExpressionsForNodesToRemove);
        return document;
    }

    private String getAbsoluteUrl(String serverUrl, String documentUrl) {
        if (!documentUrl.contains(serverUrl) && !documentUrl.startsWith("file:") && !documentUrl.startsWith("https:") && !documentUrl.startsWith("http:")) {
            return serverUrl + documentUrl;
        }
        else {
            return documentUrl;
        }
    }

    /**
     * JTidy produces HTML rather than XHTML, reads UTF-8 input and keeps quiet. The pretty-printed
     * text it writes to the byte buffer is discarded, and only the returned DOM is used.
     */
    private Document cleanupHTML(InputStream html) throws IOException {
        Tidy tidy = new Tidy();
        tidy.setXHTML(false);
        tidy.setInputEncoding("UTF8");
        tidy.setErrfile(TIDYLOG);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            return tidy.parseDOM(html, out);
        }
    }

    private Document getRawDocument(InputStream inputStream) throws IOException {
        try {
            final DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Every external entity, such as a DOCTYPE's DTD, resolves to empty input, so the
            // parser fetches nothing from the network for it.
            documentBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    log.info("Ignoring " + publicId + ", " + systemId);
                    return new InputSource(new StringReader(""));
                }
            });
            return documentBuilder.parse(inputStream);
        } catch (SAXException | ParserConfigurationException e) {
            log.error("An error occurred when parsing the input source. " +
                            "Note that JTidy is turned off. Is the source well formed xml?", e);
            // Parse and configuration errors become unchecked, while an IOException from reading
            // the stream propagates as it is.
            throw new IllegalStateException(e);
        }
    }

    private void addAbsoluteUrlsForLinks(Document document, String baseUrl) {
        try {
            // Matches anchors anywhere in the tree. Each match is an element node, so the cast to
            // Element holds.
            XPathExpression expr = xpath.compile("//a");
            NodeList nodesToChange = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

            for (int i = 0; i < nodesToChange.getLength(); i++) {
                Element node = (Element) nodesToChange.item(i);
                String href = node.getAttribute("href");
                // An anchor without href reads as "" and gets serverUrl itself as its href.
                node.setAttribute("href", getAbsoluteUrl(baseUrl, href));
            }


        } catch (XPathExpressionException e) {
            throw new IllegalStateException(e);
        }
    }

    private void removeUnwantedChildren(Document document, String... xpathExpressionsForNodesToRemove) {
        if (xpathExpressionsForNodesToRemove.length > 0 && notOnlyEmptyString(xpathExpressionsForNodesToRemove)) {
            try {
                for (String xpathExpression : xpathExpressionsForNodesToRemove) {
                    // Each expression runs against the tree as earlier expressions have already
                    // pruned it.
                    XPathExpression expr = xpath.compile(xpathExpression);
                    NodeList nodesToRemove = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

                    for (int i = 0; i < nodesToRemove.getLength(); i++) {
                        Node node = nodesToRemove.item(i);
                        node.getParentNode().removeChild(node);
                    }
                }
            } catch (XPathExpressionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns false only for exactly one empty string. {""} skips removal, while {"//script"} or
     * two entries pass.
     */
    private boolean notOnlyEmptyString(String[] xpathExpressionsForNodesToRemove) {
        return xpathExpressionsForNodesToRemove.length != 1 || !xpathExpressionsForNodesToRemove[0].isEmpty();
    }
}
