/*
 * Parses by building a fresh non-validating, non-namespace-aware JAXP parser on every call and
 * wiring in the handlers currently held; nothing is kept from one parse to the next. Handlers
 * default to this object, and null given to the document or error setter restores that default.
 * The Writer variants of the callbacks forward to the plain ones and return the writer unchanged.
 */
package cn.alvarex.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import cn.alvarex.xml.sax.DocumentHandler;
import cn.alvarex.xml.sax.Parser;

/**
 * A SAX 1 parser that is its own document and error handler: subclasses override the callbacks they
 * need (the others do nothing; fatalError throws). The parsing itself is done by the JDK's SAX parser
 * in its SAX 1 form. Text read through a Reader is taken as characters, whatever encoding the
 * document declares.
 */
public class MinML implements Parser, DocumentHandler, ErrorHandler {
	/**
	 * Typed as the SAX interface so both setDocumentHandler overloads can store into it.
	 */
	private org.xml.sax.DocumentHandler documentHandler = this;
	private ErrorHandler errorHandler = this;
	/**
	 * These two stay null until set; parse passes them on only when non-null, leaving the parser's
	 * own behaviour otherwise.
	 */
	private EntityResolver entityResolver = null;
	private DTDHandler dtdHandler = null;

	public MinML() {
	}

	public void parse(Reader in) throws IOException, SAXException {
		parse(new InputSource(in));
	}

	public void parse(InputSource source) throws SAXException, IOException {
		org.xml.sax.Parser parser;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			try {
				// This Xerces feature stops a non-validating parse from fetching an external DTD.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// a parser without this feature still reads the document
			}
			// getParser gives the SAX 1 view of the JAXP parser, matching the SAX 1 handler types
			// used here.
			parser = factory.newSAXParser().getParser();
		} catch (Exception e) {
			// Configuration failures are wrapped so callers deal only with SAXException and
			// IOException.
			throw new SAXException(e);
		}
		// Handlers are read here, so a setter called after parse begins does not affect that
		// parse.
		parser.setDocumentHandler(documentHandler);
		parser.setErrorHandler(errorHandler);
		if (entityResolver != null) {
			parser.setEntityResolver(entityResolver);
		}
		if (dtdHandler != null) {
			parser.setDTDHandler(dtdHandler);
		}
		parser.parse(source);
	}

	public void parse(String systemId) throws SAXException, IOException {
		parse(new InputSource(systemId));
	}

	/**
	 * A requested locale is accepted and ignored.
	 */
	public void setLocale(Locale locale) throws SAXException {
	}

	public void setEntityResolver(EntityResolver resolver) {
		entityResolver = resolver;
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public void setDocumentHandler(org.xml.sax.DocumentHandler handler) {
		documentHandler = handler == null ? this : handler;
	}

	public void setDocumentHandler(DocumentHandler handler) {
		documentHandler = handler == null ? this : handler;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler == null ? this : handler;
	}

	// DocumentHandler: nothing by default
	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
	}

	public Writer startDocument(Writer out) throws SAXException {
		startDocument();
		return out;
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String name, AttributeList attributes) throws SAXException {
	}

	public Writer startElement(String name, AttributeList attributes, Writer out) throws SAXException {
		startElement(name, attributes);
		return out;
	}

	public void endElement(String name) throws SAXException {
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	public void processingInstruction(String target, String data) throws SAXException {
	}

	// ErrorHandler: warnings and recoverable errors are let pass, a fatal error ends the parse
	public void warning(SAXParseException e) throws SAXException {
	}

	public void error(SAXParseException e) throws SAXException {
	}

	public void fatalError(SAXParseException e) throws SAXException {
		// Rethrowing stops the parse and hands the caller the exception with its line and column.
		throw e;
	}
}
