/*
 * Converts a fetched HTML page to PDF with the Flying Saucer ITextRenderer. When enabled for an
 * https server, it first swaps the JVM-wide default HTTPS socket factory and hostname verifier. It
 * then loads the DOM through HTMLDocumentSource and lets a custom user agent fetch stylesheets and
 * images with the same session cookie. After layout it writes the PDF, and a finally block
 * restores the saved defaults. The two setters must be called before createPdfFromHtml to take
 * effect. The HTTPS defaults are static, process-wide state, so other threads making connections
 * during a conversion see the swapped values.
 */
package org.obredor.htmltopdf.pdf;

import com.lowagie.text.DocumentException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.obredor.htmltopdf.exception.PDFCreationException;
import org.obredor.htmltopdf.html.HTMLDocumentSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;

public class HtmlToPdfGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(HtmlToPdfGenerator.class);

    /**
     * Certificate validation stays on unless the setter enables bypassing it, and JTidy cleanup is
     * on by default.
     */
    private boolean disableCertificateValidation = false;
    private boolean useJTidy = true;

    public void createPdfFromHtml(String sessionId, String serverUrl, String documentUrl, OutputStream outputStream, String... xpathExpressionsForNodesToExclude) throws IOException, PDFCreationException {
        // The current defaults are captured before any change so that the finally block can put
        // them back.
        SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (disableCertificateValidation && serverUrl.startsWith("https")) {
            disableCertificateValidation();
            LOG.warn("SSL Certificate validation is disabled");
        }

        try {
            HTMLDocumentSource source = new HTMLDocumentSource(useJTidy);
            Document doc = source.openHtmlDocument(sessionId, serverUrl, documentUrl, xpathExpressionsForNodesToExclude);

            ITextRenderer renderer = new ITextRenderer();
            // Sub-resources such as CSS and images get the same JSESSIONID as the page, so they
            // load within the same session.
            ResourceLoaderUserAgent callback = new ResourceLoaderUserAgent(renderer.getOutputDevice(), sessionId);
            callback.setSharedContext(renderer.getSharedContext());
            // The user agent and the renderer's shared context are linked both ways, so the
            // callback can resolve relative URIs.
            renderer.getSharedContext().setUserAgentCallback(callback);
            // serverUrl serves as the base URL against which relative resource references in the
            // document are resolved.
            renderer.setDocument(doc, serverUrl);
            renderer.layout();
            renderer.createPDF(outputStream);
        } catch (DocumentException e) {
            // PDFCreationException must be unchecked, since disableCertificateValidation throws it
            // without declaring it.
            throw new PDFCreationException(e);
        } finally {
            // Disabled validation holds only for this conversion, not for later connections
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
        }
    }

    private static class ResourceLoaderUserAgent extends ITextUserAgent {


        private final String sessionId;

        public ResourceLoaderUserAgent(ITextOutputDevice outputDevice, String sessionId) {
            super(outputDevice);
            this.sessionId = sessionId;
        }

        @Override
        protected InputStream resolveAndOpenStream(String uri) {
            InputStream is = null;
            uri = resolveURI(uri);
            try {
                URL url = new URL(uri);
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
                is = urlConnection.getInputStream();
            } catch (MalformedURLException e) {
                LOG.error("bad URL given: {}", uri, e);
            } catch (FileNotFoundException e) {
                LOG.error("item at URI {} not found", uri);
            } catch (IOException e) {
                LOG.error("IO problem for {}", uri, e);
            }
            return is;
        }
    }


    /**
     * Installs, as the JVM defaults, a trust manager whose checks accept every chain and a
     * hostname verifier that accepts every host. Any failure while building the context is wrapped
     * in PDFCreationException.
     */
    private void disableCertificateValidation() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(
                    X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) {
            }
        }};

        // Ignore differences between given hostname and certificate hostname
        HostnameVerifier hv = new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };

        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered; the custom trust manager
            // replaces the default one.
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
        } catch (Exception e) {
            throw new PDFCreationException(e);
        }
    }

    /**
     * Disables SSL certification validation, usage of this for non-snakeoil certificates
     * is very dangerous.
     *
     * @param disableCertificateValidation set to true to disable validation when the server url uses https
     */
    public void setDisableCertificateValidation(boolean disableCertificateValidation) {
        this.disableCertificateValidation = disableCertificateValidation;
    }

    /**
     * Whether to "clean" up the fetched HTML with JTidy or not.
     * Enabled by default.
     */
    public void setUseJTidy(boolean useJTidy) {
        // Read anew by each createPdfFromHtml call, so a change applies from the next conversion
        // onward.
        this.useJTidy = useJTidy;
    }
}
