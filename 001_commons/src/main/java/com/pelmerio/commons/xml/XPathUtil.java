package com.pelmerio.commons.xml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to run XPath queries on XML DOM elements and documents.
 */
public final class XPathUtil {
	
	
	/**
	 * Builds an XPath object for a given expression.
	 * 
	 * @param xpath
	 *            XPath expression
	 * @return an XPath object
	 */
	public static XPath getXPath(String xpath) throws XPathExpressionException {
		// Without a namespace context, prefixed names in the expression cannot be resolved.
		return getXPath(xpath,null);
	}
	
	
	/**
	 * Builds an XPath object for a given expression.
	 * 
	 * @param xpath
	 *            XPath expression
	 * @return an XPath object
	 */
	public static XPath getXPath(String xpath, NamespaceContext nsContext) throws XPathExpressionException {
		// A new factory and XPath are created on every call, so no XPath instance is shared
		// between callers.
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xPath =  xpathFactory.newXPath();
		
		// A null context leaves the factory default in place.
		if (nsContext != null) {
			xPath.setNamespaceContext( nsContext );
		}
		
		return xPath;
	}

	
	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a DOM
	 * node.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @return DOM node result the result of the xpath expression or null if no node matches
	 * 
	 */
	public static Node node(Node node, String xpath) throws XPathExpressionException {
		return node(node, xpath, null);
	}

	
	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a DOM
	 * node.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @param nsctx
	 *            The namespace context
	 * @return DOM node result the result of the xpath expression or null if no node matches
	 * 
	 */
	public static Node node(Node node, String xpath, NamespaceContext nsctx) throws XPathExpressionException {
		XPath xPath = getXPath(xpath, nsctx);
		// NODE yields the first matching node in document order, or null when nothing matches.
		return (Node) xPath.evaluate(xpath, node, XPathConstants.NODE);
	}
	
	
	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a list of DOM
	 * nodes.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @return DOM node list result the result of the xpath expression, or an empty list if none are found.
	 */
	public static NodeList nodes(Node node, String xpath) throws XPathExpressionException {
		return nodes(node, xpath, null);
	}
	
	
	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a list of DOM
	 * nodes.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @param nsctx
	 *            The namespace context
	 * @return DOM node list result the result of the xpath expression, or an empty list if none are found.
	 */
	public static NodeList nodes(Node node, String xpath, NamespaceContext nsctx) throws XPathExpressionException {
		XPath xPath = getXPath(xpath, nsctx);
		// NODESET yields an empty list rather than null when nothing matches.
		return (NodeList) xPath.evaluate(xpath, node, XPathConstants.NODESET);
	}

	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a string.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @return String result the result of the xpath expression
	 */
	public static String string(Node node, String xpath) throws XPathExpressionException {
		return string(node, xpath, null);
	}
	
	
	/**
	 * Evaluates an XPath expression against a DOM node, and returns the result as a string.
	 * 
	 * @param node
	 *            node on which the xpath is evaluated
	 * @param xpath
	 *            XPath expression
	 * @param nsContext
	 *            NamespaceContext based on element
	 * @return String result the result of the xpath expression
	 */
	public static String string(Node node, String xpath, NamespaceContext nsContext) throws XPathExpressionException {
		XPath xPath = getXPath(xpath, nsContext);
		// STRING applies the XPath string() conversion. For a node set this is the text of the
		// first node, and "" when nothing matches.
		return (String) xPath.evaluate(xpath, node, XPathConstants.STRING);
	}
}
