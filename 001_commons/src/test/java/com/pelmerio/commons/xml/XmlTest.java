/*
 * Exercises the XML helpers on one shared fixture document holding three books and one namespaced
 * meta element. DomUtil parses, collects text and serialises, and XPathUtil runs queries. XmlNav
 * wraps a list of nodes and steps through children and attributes, slices the list, converts
 * values and filters with comparison conditions. Each assertion pins one navigation or selection
 * result against the fixture.
 */
package com.pelmerio.commons.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.pelmerio.commons.xml.nav.XmlNav;

public class XmlTest {

	/**
	 * The test binds y to the URI the document binds to x, so lookups match by namespace URI, not
	 * by prefix text.
	 */
	private final NamespaceContextImpl ns = new NamespaceContextImpl().addNamespace("y", "urn:x");
	/**
	 * There is no whitespace between elements, so child indexes count elements only. Book 2 has no
	 * avail element, and the entity in its title is decoded on parse.
	 */
	private final Document doc = DomUtil.createDocument("<lib xmlns:x='urn:x'>"
			+ "<book id='1'><title>A</title><price>10</price><avail>true</avail></book>"
			+ "<book id='2'><title>B &amp; C</title><price>25.5</price></book>"
			+ "<book id='3'><title>C</title><price>7</price><avail>false</avail></book>"
			+ "<x:meta n='4'>m</x:meta></lib>");

	@Test
	public void domUtilParseAndSerialize() throws Exception {
		Node lib = doc.getDocumentElement();
		// The text of all descendants is joined, with the entity decoded.
		assertEquals("A10trueB & C25.5C7falsem", DomUtil.getTextValue(lib));
		// With no context, book matches by local name; y:book finds nothing because the books are
		// outside urn:x.
		assertEquals(3, DomUtil.getElementsByNameNS(lib, "book", null).getLength());
		assertEquals("m", DomUtil.getTextValue(DomUtil.getElementsByNameNS(lib, "y:meta", ns).item(0)));
		assertEquals(0, DomUtil.getElementsByNameNS(lib, "y:book", ns).getLength());

		// Child 1 of lib is book 2, and its first child is the title.
		Node title = lib.getChildNodes().item(1).getFirstChild();
		// true gives compact output, while false indents by two spaces; CR LF is normalised before
		// comparing.
		assertEquals("<title>B &amp; C</title>", DomUtil.getXMLString(title, true));
		assertEquals("<book id=\"1\">\n  <title>A</title>", DomUtil.getXMLString(lib.getFirstChild(), false).replace("\r\n", "\n").substring(0, 32));
		// An attribute node serialises as name="value".
		assertEquals("id=\"2\"", DomUtil.getXMLString(title.getParentNode().getAttributes().item(0), true));

		// Mismatched tags fail with DOMException when parsing a string, and truncated input fails
		// with IOException when parsing a Reader.
		assertThrows(DOMException.class, () -> DomUtil.createDocument("<a><b></a>"));
		assertThrows(IOException.class, () -> DomUtil.createDocument(new StringReader("<a>")));
	}

	@Test
	public void xpathQueries() throws Exception {
		// The XPath literal is compared with the decoded title text.
		assertEquals("2", XPathUtil.node(doc, "/lib/book[title='B & C']/@id").getNodeValue());
		assertEquals(3, XPathUtil.nodes(doc.getDocumentElement(), "book").getLength());
		// string returns the first match only.
		assertEquals("A", XPathUtil.string(doc, "//title"));
		assertEquals("m", XPathUtil.string(doc, "/lib/y:meta", ns));
		// Queries leave the namespace context unchanged.
		assertEquals(1, ns.size());
	}

	@Test
	public void navNavigation() throws Exception {
		XmlNav lib = XmlNav.create(doc.getDocumentElement(), ns);
		// get steps from every node in the nav to the named children or @attributes.
		XmlNav books = lib.get("book");
		assertEquals(3, books.size());
		// slice has an exclusive end and gives an empty nav past the end.
		assertEquals("B & C", books.slice(1, 2).getString("title"));
		assertTrue(books.slice(2, 4).isEmpty());
		assertEquals("A", lib.get("book", "title").slice(0, 1).stringValue());
		assertEquals(25.5, books.slice(1, 2).getDouble("price"), 0);
		// getInt on 25.5 falls back to the default -1.
		assertEquals(-1, books.slice(1, 2).getInt("price", -1));
		assertTrue(books.slice(0, 1).getBoolean("avail"));
		assertEquals("3", books.get("@id").slice(2, 3).stringValue());
		assertEquals(4L, lib.get("y:meta").getLong("@n"));
		assertEquals("m", lib.path("y:meta").stringValue());
		// Missing steps give an empty nav whose string value is null and whose further steps stay
		// empty.
		assertNull(lib.get("none", "deeper").stringValue());
		assertEquals("none", lib.getString("@color", "none"));
		assertTrue(lib.get("@missing").get("x").isEmpty());
		assertEquals("", books.get("@missing").toXmlString(true));
		// * steps into every child, and only meta carries n.
		assertEquals("4", lib.path("*").get("@n").stringValue());
		// Several nodes serialise one per line.
		assertEquals("<price>10</price>\n<price>25.5</price>", books.slice(0, 2).get("price").toXmlString(true));

		List<String> titles = new ArrayList<String>();
		books.forEach(item -> titles.add(item.get("title").stringValue()));
		assertEquals("[A, B & C, C]", titles.toString());
	}

	@Test
	public void navSelectConditions() throws Exception {
		XmlNav books = XmlNav.create(doc.getDocumentElement()).get("book");
		assertEquals("C", books.selectEq("title", "C").getString("title"));
		// All three books have a title, so excluding C leaves two.
		assertEquals(2, books.selectNe("title", "C").size());
		// Gt 10.0 keeps only 25.5. Gt 8 keeps 10 and 25.5, and getString reads the first. Le 10.0
		// keeps 10 and 7.
		assertEquals("2", books.select(new XmlNav.Gt("price", 10.0, null)).getString("@id"));
		assertEquals("1", books.select(new XmlNav.Gt("price", 8, null)).getString("@id"));
		assertEquals(2, books.select(new XmlNav.Le("price", 10.0, null)).size());
		assertEquals("1", books.selectEq("avail", true).getString("@id"));
		// A book with no avail counts as not equal, so books 2 and 3 remain, with 2 first.
		assertEquals("2", books.selectNe("avail", true).slice(0, 1).getString("@id"));
		// A comparison on a field no book has matches nothing.
		assertTrue(books.select(new XmlNav.Ge("discount", 1.0, null)).isEmpty());
		XmlNav.Select avail = new XmlNav.Eq("avail", true, null);
		assertEquals("1", books.select(new XmlNav.And(avail, new XmlNav.Eq("@id", "1", null))).getString("@id"));
		// Or counts books 1 and 2 once each.
		assertEquals(2, books.select(new XmlNav.Or(avail, new XmlNav.Gt("price", 20.0, null))).size());
		XmlNav one = books.slice(0, 1);
		// Selecting on a one-item nav that matches returns that same object. A failed match is not
		// single-valued, and a null condition selects nothing.
		assertSame(one, one.selectEq("title", "A"));
		assertFalse(one.selectEq("title", "B").isSingleValue());
		assertTrue(books.select(null).isEmpty());
	}
}
