package cn.alvarex.xml.sax;

import java.io.Writer;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * The DocumentHandler interface extends the SAX DocumentHandler interface to add
 * methods that avail a Writer to send output to.
 */
public interface DocumentHandler extends org.xml.sax.DocumentHandler {

    /**
    * Receive notification of the start of the document that avails a
     * Writer to send output to.
     *
     * @return a <code>Writer</code> object that may be used by downstream handlers
     *  to send output, null if the handler chain does not require it.
     *
     * @exception SAXException a SAX parsing or processing exception
     * @see org.xml.sax.ErrorHandler
     * @see org.xml.sax.DTDHandler
     * @see org.xml.sax.EntityResolver
     */


    public Writer startDocument(Writer out) throws SAXException;

    /**
    * Receive notification of the start of an element that avails a
     * Writer to send output to.
     *
     * @param name The element type name.
     * @param atts The specified or defaulted attributes.
     * @return a <code>Writer</code> object that may be used by downstream handlers
     *  to send output, null if the handler chain does not require it.
     *
     * @exception SAXException Any SAX exception, possibly
     *            wrapping another exception.
     *
     * @see DocumentHandler#endElement(java.lang.String)
     * @see DocumentHandler#startElement(java.lang.String, org.xml.sax.AttributeList)
     * @see org.xml.sax.AttributeList
     */
    public Writer startElement(String name, AttributeList atts, Writer out) throws SAXException;

}
