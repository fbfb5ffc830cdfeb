/*
 * Turns a web page into a printed PDF in three steps. convertUrlToPdf renders the page to
 * nonum.pdf, manipulatePdf copies it to the destination with a page counter and footer on every
 * page, and printPdf sends the result to the default printer found once at class load. printUrl
 * runs the chain through temp.pdf, and each failure along the way surfaces as a PrintException
 * carrying the cause. The intermediate files have fixed names in the working directory and are
 * overwritten on each call.
 */
package com.prilelix.contestprinter;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.obredor.htmltopdf.pdf.HtmlToPdfGenerator;

public class PrintUtil {
    /**
     * Resolved once at class load; null when there is no default printer, so printing fails while
     * conversion to PDF still works.
     */
    private static PrintService service;

    static {
        service = PrintServiceLookup.lookupDefaultPrintService();
        System.out.println("Default printer: " + (service == null ? null : service.getName()));
    }

    public static void convertUrlToPdf(String urlString, String pdfFile, String footer) throws PrintException {

        try {
            URL url = new URL(urlString);

            File nonumPdf = new File("nonum.pdf");

            try (FileOutputStream tmpOutputStream = new FileOutputStream(nonumPdf)) {
                new HtmlToPdfGenerator().createPdfFromHtml(
                        null,
                        url.getProtocol() + "://" + url.getAuthority(),
                        url.getPath(),
                        tmpOutputStream);
            }

            manipulatePdf(nonumPdf.getPath(), pdfFile, footer);
            // The unstamped file is deleted only when stamping succeeds, because an exception
            // skips this line.
            nonumPdf.delete();

        } catch (Exception e) {
            throw new PrintException("Could not convert " + urlString + " to pdf", e);
        }

    }


    // Stamps a page counter at the top and the footer at the bottom of every page
    static void manipulatePdf(String src, String dest, String footer) throws IOException, DocumentException {
        PdfReader reader = new PdfReader(src);
        int n = reader.getNumberOfPages();
        PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(dest));
        PdfContentByte pagecontent;
        // The page index is incremented inside getOverContent because PDF pages are numbered from
        // 1: with n = 3 the pages stamped are 1, 2 and 3, labelled page 1 of 3 and so on.
        for (int i = 0; i < n; ) {
            pagecontent = stamper.getOverContent(++i);
            // Loads arial.ttf by that name with Identity-H encoding and embeds it, so the footer
            // can hold characters outside Latin-1.
            BaseFont bf = BaseFont.createFont("arial.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            Font font = new Font(bf, 10);
            // Both texts are right-aligned at x = 559 points, measured from the lower-left corner:
            // the counter at y = 760 near the top and the footer at y = 26 near the bottom.
            ColumnText.showTextAligned(pagecontent, Element.ALIGN_RIGHT, new Phrase(String.format("page %s of %s", i, n), font), 559, 760, 0);
            ColumnText.showTextAligned(pagecontent, Element.ALIGN_RIGHT, new Phrase(footer, font), 559, 26, 0);
        }
        stamper.close();
        reader.close();
    }

    public static void printUrl(String url, String footer) throws PrintException {
        try {
            File tempPdf = new File("temp.pdf");
            convertUrlToPdf(url, tempPdf.getPath(), footer);
            printPdf(tempPdf);
            tempPdf.delete();
        } catch (Exception e) {
            throw new PrintException("Could not print " + url, e);
        }
    }

    public static void printPdf2(File path) throws PrintException {
        try (FileInputStream in = new FileInputStream(path)) {
            Doc doc = new SimpleDoc(in, DocFlavor.INPUT_STREAM.AUTOSENSE, null);

            DocPrintJob printJob = service.createPrintJob();
            printJob.print(doc, null);
        } catch (Exception e) {
            throw new PrintException("Could not print " + path, e);
        }
    }

    /**
     * Renders the document through java.awt printing with PDFBox's PDFPageable, one printed page
     * per PDF page, on the service resolved at class load.
     */
    public static void printPdf(File path) throws PrintException {
        try (PDDocument document = PDDocument.load(path)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            job.setPageable(new PDFPageable(document));
            job.setPrintService(service);
            job.print();
        } catch (Exception e) {
            throw new PrintException("Could not print " + path, e);
        }
    }

    public static class PrintException extends Exception {
        public PrintException(Throwable cause) {
            super(cause);
        }

        public PrintException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
