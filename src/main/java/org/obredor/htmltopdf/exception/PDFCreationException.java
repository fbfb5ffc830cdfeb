/*
 * Unchecked exception that carries a PDF creation failure as its cause.
 */
package org.obredor.htmltopdf.exception;

public class PDFCreationException extends RuntimeException {
    public PDFCreationException(Throwable cause) {
        super(cause);
    }
}
