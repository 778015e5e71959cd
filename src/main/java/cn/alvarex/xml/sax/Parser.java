package cn.alvarex.xml.sax;

/**
 * The Parser interface extends the SAX Parser interface to accept the
 * extended DocumentHandler.
 */
public interface Parser extends org.xml.sax.Parser {
    /**
     * Allows an application to register a document event handler.
     *
     * @param handler The document handler.
     * @see DocumentHandler
     */
    public void setDocumentHandler (DocumentHandler handler);
}
