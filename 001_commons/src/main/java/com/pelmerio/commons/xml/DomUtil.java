package com.pelmerio.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.pelmerio.commons.util.IOExceptionEx;
import com.pelmerio.commons.util.text.XmlTextUtil;

/**
 * DOM helpers: parsing (namespace aware), text values, child lookup and serialization.
 */
public final class DomUtil {

	private DomUtil() {
	}

	/**
	 * Parses XML text. A parse error is thrown as a DOMException.
	 */
	public static Document createDocument(String xml) {
		try {
			return createDocument(new InputSource(new StringReader(xml)));
		} catch(IOException ex) {
			throw domException(ex);
		}
	}

	/**
	 * Parses a stream; the encoding comes from the XML declaration. A parse error is thrown as an
	 * IOException.
	 */
	public static Document createDocument(InputStream is) throws IOException {
		return createDocument(new InputSource(is));
	}

	/**
	 * Parses characters. A parse error is thrown as an IOException.
	 */
	public static Document createDocument(Reader r) throws IOException {
		return createDocument(new InputSource(r));
	}

	private static Document createDocument(InputSource source) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			DocumentBuilder b = f.newDocumentBuilder();
			// Errors are thrown, not printed to the console.
			b.setErrorHandler(new DefaultHandler());
			return b.parse(source);
		} catch(ParserConfigurationException | SAXException ex) {
			throw new IOExceptionEx(ex, "Error while parsing XML: {0}", ex.getMessage());
		}
	}

	/**
	 * Text content of a node (an element's text includes its descendants', an attribute's is its
	 * value); null for a null node.
	 */
	public static String getTextValue(Node node) {
		return node!=null ? node.getTextContent() : null;
	}

	/**
	 * Child elements of parent with the given name. A "prefix:local" name whose prefix the context
	 * resolves matches on namespace URI and local name; any other name matches the tag name as
	 * written.
	 */
	public static NodeList getElementsByNameNS(Node parent, String name, NamespaceContext nsContext) {
		String uri = null;
		String localName = name;
		int colon = name.indexOf(':');
		if(colon>=0 && nsContext!=null) {
			uri = nsContext.getNamespaceURI(name.substring(0,colon));
			localName = name.substring(colon+1);
		}
		NodeListImpl result = new NodeListImpl();
		for(Node n=parent.getFirstChild(); n!=null; n=n.getNextSibling()) {
			if(n.getNodeType()==Node.ELEMENT_NODE) {
				if(uri!=null ? uri.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()) : name.equals(n.getNodeName())) {
					result.add(n);
				}
			}
		}
		return result;
	}

	/**
	 * Serializes a node without XML declaration; indented unless compact. An attribute gives
	 * name="value".
	 */
	public static String getXMLString(Node node, boolean compact) {
		if(node.getNodeType()==Node.ATTRIBUTE_NODE) {
			return node.getNodeName()+"=\""+XmlTextUtil.toXMLString(node.getNodeValue())+"\"";
		}
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			if(!compact) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch(TransformerException ex) {
			throw domException(ex);
		}
	}

	private static DOMException domException(Exception ex) {
		DOMException e = new DOMException(DOMException.SYNTAX_ERR, ex.getMessage());
		e.initCause(ex);
		return e;
	}
}
