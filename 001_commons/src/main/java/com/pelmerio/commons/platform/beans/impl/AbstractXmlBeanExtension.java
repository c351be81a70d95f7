/*
 * Turns XML bean definitions into factories and properties, handing them to addFactory and
 * addProperty. Inline text, streams, files, classpath resources and URLs all end in
 * addFactories(Document), which looks only at the root's direct children. Each bean element is
 * read recursively by readBeanEntry. Its property, bean, map and list children become BeanEntry
 * objects, and their values come from getProperty. That value is the first nested bean, bean-ref
 * or bean-copy element, or the first non-blank text. A top-level bean must carry a name and a
 * class, and its class becomes the parent against which relative class names at any depth are
 * resolved.
 */
package com.pelmerio.commons.platform.beans.impl;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.commons.xml.DomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractXmlBeanExtension extends AbstractBeanExtension {

	public void addFactories(String xml) {
		if(StringUtil.isNotEmpty(xml)) {
			try {
				Document doc=DomUtil.createDocument(xml);
				addFactories(doc);
				// Only the first 60 characters are logged: a 200-character text logs characters 0
				// to 59, and a 40-character text is logged whole.
				CommonsLogger.log("Read beans-xml from static text {0}", xml.substring(0,Math.min(xml.length(),60)));
			} catch(DOMException ex) {
				Platform.log(ex);
			}
		}
	}

	public void addFactories(InputStream is) {
		if(is!=null) {
			try { 
				Document doc=DomUtil.createDocument(is);
				addFactories(doc);
			} catch(Exception ex) {
				Platform.log(ex);
			}
		}
	}

	public void addFactories(Document doc) {
		addFactories(doc.getDocumentElement());
	}
	private void addFactories(Element root) {
		NodeList children=root.getChildNodes();
		// Tags other than property and bean, and any text between elements, are skipped without
		// error.
		for(int i=0; i<children.getLength(); i++) {
			Node n=children.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE) {
				Element e=(Element)n;
				String tag=e.getTagName();
				if(tag.equals("property")) {
					readMainPropertyEntry(e);
				} else if(tag.equals("bean")) {
					// Beans are defined as a factory
					readMainBeanEntry(e);
				}
			}
		}
	}
	private void readMainPropertyEntry(Element root) {
		String name = root.getAttribute("name");
		if (StringUtil.isEmpty(name)) {
			throw new IllegalArgumentException("property name is empty in property definition");
		}
		String value=DomUtil.getTextValue(root);
		addProperty(name,value);
	}
	private void readMainBeanEntry(Element root) {
		AbstractFactory f = readBeanEntry(null,root);
		if (f != null) {
			addFactory(f);
		}
	}
	/**
	 * A null parentClass marks a top-level bean. The method returns null when the bean is
	 * disabled, and otherwise throws IllegalArgumentException on a missing name or class.
	 */
	private AbstractFactory readBeanEntry(String parentClass, Element root) {
		boolean main = parentClass==null;
		String enabled = root.getAttribute("enabled");
		// Only the exact values "false" and "0" disable a bean; any other value, including an
		// absent attribute, keeps it.
		if(enabled!=null && (enabled.equals("false")||enabled.equals("0"))) {
			 // Then don't read it
			return null;
		}
		String type = StringUtil.nonNull(root.getAttribute("type"));
		String name = null;
		String aliases = null;
		if(main) {
			// Top level beans must be named
			name = root.getAttribute("name");
			if (StringUtil.isEmpty(name)) {
				throw new IllegalArgumentException(StringUtil.format("Missing name in bean property definition, {0}", elementString(root)));
			}
			// Nested beans never read name or alias, so their factories get null for both.
			aliases = root.getAttribute("alias");
		}
		String className = root.getAttribute("class");
		if (StringUtil.isEmpty(className)) {
			// A nested bean without a class is accepted and goes on with an empty class name.
			if (parentClass==null) {
				throw new IllegalArgumentException(StringUtil.format("Missing class attribute in bean property definition, {0}", elementString(root)));
			}
		} else {
			if(className.startsWith(".")) {
				if(StringUtil.isEmpty(parentClass)) {
					// This is a main definition, so it is always a fully qualified class name
					throw new IllegalArgumentException(StringUtil.format("Relative class name must be within a parent, {0}", elementString(root)));
				}
				// For example, parent "com.x.Outer" and ".Inner" give "com.x.Outer$Inner".
				className = parentClass + '$' + className.substring(1);
			}
		}
		// Only a top-level bean replaces parentClass. Nested beans pass on the class they
		// received, so a relative name two levels down still resolves against the top-level class
		// and not against its direct parent.
		if(parentClass==null) {
			parentClass = className;
		}
		String scope = root.getAttribute("scope");
		// Only the exact string "true" makes the bean optional.
		boolean optional = StringUtil.equals(root.getAttribute("optional"), "true");
		
		List<BeanEntry> entries = new ArrayList<BeanEntry>();
		NodeList children = root.getChildNodes();
		if(children!=null) {
			for(int i=0; i<children.getLength(); i++) {
				Node n = children.item(i);
				if(n.getNodeType()==Node.ELEMENT_NODE) {
					Element e = (Element)n;
					// The name check runs before the tag check, so every child element needs a
					// name, even one with an invalid tag.
					String pName = e.getAttribute("name");
					if(StringUtil.isEmpty(pName)) {
						throw new IllegalArgumentException(StringUtil.format("Missing name in bean property definition, {0}", elementString(e)));
					}
					if(e.getNodeName().equals("property")) {
						entries.add(readProperty(parentClass, e, pName));
					} else if(e.getNodeName().equals("bean")) {
						// A disabled nested bean still adds a property, with null as its value.
						Object pValue = readBeanEntry(parentClass, e); 
						entries.add(new BeanProperty(pName, pValue));
					} else if(e.getNodeName().equals("map")) {
						entries.add(readMap(parentClass, e, pName, e.getAttribute("class")));
					} else if(e.getNodeName().equals("list")) {
						entries.add(readList(parentClass, e, pName, e.getAttribute("class")));
					} else {
						throw new IllegalArgumentException(StringUtil.format("Invalid element {0} in bean definition, {1}", e.getNodeName(), elementString(e)));
					}
				}
			}
		}
		// When there are no child entries, null is passed rather than an empty array.
		BeanEntry[] properties = !entries.isEmpty() ? entries.toArray(new BeanEntry[entries.size()]) : null; 
		return new DefaultFactory(scope, type, name, aliases, optional, className, properties, main);
	}
	/**
	 * Builds a short label for error messages, such as "[name=db][class=com.x.Pool]", leaving out
	 * any attribute that is empty.
	 */
	private String elementString(Element e) {
		StringBuilder b = new StringBuilder();
		String type = e.getAttribute("type");
		if(StringUtil.isNotEmpty(type)) {
			b.append("[type="+type+"]");
		}
		String name = e.getAttribute("name");
		if(StringUtil.isNotEmpty(name)) {
			b.append("[name="+name+"]");
		}
		String clazz = e.getAttribute("class");
		if(StringUtil.isNotEmpty(clazz)) {
			b.append("[class="+clazz+"]");
		}
		String alias = e.getAttribute("alias");
		if(StringUtil.isNotEmpty(alias)) {
			b.append("[alias="+alias+"]");
		}
		return b.toString();
	}
	/**
	 * The type defaults to "" when absent, and the name is required.
	 */
	private BeanRef readBeanRefEntry(String parentClass, Element root) {
		String type = StringUtil.nonNull(root.getAttribute("type"));
		String name = root.getAttribute("name");
		if(StringUtil.isEmpty(name)) {
			throw new IllegalArgumentException("Bean ref is missing the reference name");
		}
		return new BeanRef(type,name);
	}
	private BeanCopy readBeanCopyEntry(String parentClass, Element root) {
		String type = StringUtil.nonNull(root.getAttribute("type"));
		String name = root.getAttribute("name");
		if(StringUtil.isEmpty(name)) {
			throw new IllegalArgumentException("Bean copy is missing the reference name");
		}
		return new BeanCopy(type,name);
	}
	private BeanProperty readProperty(String parentClass, Element root, String pName) {
		Object pValue = getProperty(parentClass, root);
		return new BeanProperty(pName, pValue);
	}
	/**
	 * Keys come from the key attribute of both entry and bean children. A repeated key overwrites
	 * the earlier value, and a disabled bean stores null under its key.
	 */
	private BeanMap readMap(String parentClass, Element root, String pName, String className) {
		BeanMap map = new BeanMap(pName, className);
		NodeList children = root.getChildNodes();
		if(children!=null) {
			for(int i=0; i<children.getLength(); i++) {
				Node n = children.item(i);
				if(n.getNodeType()==Node.ELEMENT_NODE) {
					Element e = (Element)n;
					if(e.getNodeName().equals("entry")) {
						String key = e.getAttribute("key");
						if(StringUtil.isEmpty(key)) {
							throw new IllegalArgumentException("Map entry is missing key attribute");
						}
						Object value = getProperty(parentClass, e);
						map.getMap().put(key, value);
					} else if(e.getNodeName().equals("bean")) {
						String key = e.getAttribute("key");
						if(StringUtil.isEmpty(key)) {
							throw new IllegalArgumentException("Map entry is missing key attribute");
						}
						Object value = readBeanEntry(parentClass, e);
						map.getMap().put(key,value);
					} else {
						throw new IllegalArgumentException(StringUtil.format("Invalid element {0} in bean map definition", n.getNodeName()));
					}
				}
			}
		}
		return map;
	}
	/**
	 * Unlike readMap, a disabled bean (null) is skipped here, so it leaves no gap in the list.
	 */
	private BeanList readList(String parentClass, Element root, String pName, String className) {
		BeanList list = new BeanList(pName, className);
		NodeList children = root.getChildNodes();
		if(children!=null) {
			for(int i=0; i<children.getLength(); i++) {
				Node n = children.item(i);
				if(n.getNodeType()==Node.ELEMENT_NODE) {
					Element e = (Element)n;
					if(e.getNodeName().equals("value")) {
						Object value = getProperty(parentClass, e);
						list.getList().add(value);
					} else if(e.getNodeName().equals("bean")) {
						Object value = readBeanEntry(parentClass, e);
						if (null != value) {
							list.getList().add(value);
						}						
					} else {
						throw new IllegalArgumentException(StringUtil.format("Invalid element {0} in bean list definition", n.getNodeName()));
					}
				}
			}
		}
		return list;
	}
	/**
	 * Scans children in document order and returns the first match. Text is trimmed, so "<property
	 * name='x'>  42 </property>" gives "42", and whitespace before a nested bean is passed over.
	 * Child elements with other tags are ignored. When nothing matches, the result is "".
	 */
	private Object getProperty(String parentClass, Element e) {
		if(e==null) {
			return "";
		}
		NodeList children = e.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			Node child = children.item(i);
			if(child.getNodeType()==Node.ELEMENT_NODE) {
				if(child.getNodeName().equals("bean")) {
					return readBeanEntry(parentClass, (Element)child);
				} else if(child.getNodeName().equals("bean-ref")) {
					return readBeanRefEntry(parentClass, (Element)child);
				} else if(child.getNodeName().equals("bean-copy")) {
					return readBeanCopyEntry(parentClass, (Element)child);
				}
			}
			if(child.getNodeType()==Node.TEXT_NODE || child.getNodeType()==Node.CDATA_SECTION_NODE) {
				String s = child.getNodeValue().trim();
				if(StringUtil.isNotEmpty(s)) {
					return s;
				}
			}
		}
		return "";
	}

	
	// *******************************************************************************
	// * Shortcuts
	// *******************************************************************************
	
	public void addFactoriesFromText(String text) {
		// Chooses by shape: a URL scheme prefix is read as a URL, text without '<' is read as a
		// file path, and anything else is parsed as inline XML. No exception reaches the caller;
		// a bad inline definition is logged, and the entries read before it stay registered.
		if(	text.startsWith("http://") 	|| text.startsWith("https://") ||
			text.startsWith("file://")  || 
			text.startsWith("ftp://") 	||
			text.startsWith("sftp://") 	||
			text.startsWith("scp://")
		) {
			// A malformed URL or a failure while reading is dropped without logging.
			try {
				URL url = new URL(text);
				addFactoriesFromUrl(url);
			} catch(Exception ex) {
				// Ignored
			}
			
		} else if(text.indexOf('<')<0) {
			// If there is no '<', assume it is a filename
			try {
				File f = new File(text); 
				// A path that does not exist is skipped silently.
				if(f.exists()) {
					addFactoriesFromFile(f);
				}
			} catch(Exception ex) {
				// Ignored
			}
			
		} else {
			// Assume this is static text
			try {
				addFactories(text);
			} catch(Exception ex) {
				Platform.log(ex);
			}
		}
	}
	
	public void addFactoriesFromFile(File file) {
		if(file!=null && file.exists()) {
			try {
				InputStream is = new FileInputStream(file);
				try {
					addFactories(is);
					// This line is reached even when parsing failed, because
					// addFactories(InputStream) logs and swallows its own errors.
					CommonsLogger.log("Read beans-xml from file {0}", file);
				} finally {
					// The stream is closed in finally, so it is released even when parsing throws.
					StreamUtil.close(is);
				}
			} catch(IOException ex) {
				Platform.log(ex);
			}
		}
	}
	
	public void addFactoriesFromClasspath(String resourceName) {
		if(StringUtil.isNotEmpty(resourceName)) {
			try {
				// Remove the potential leading '/'
				if(resourceName.startsWith("/")) {
					// ClassLoader.getResources takes names without a leading '/', so
					// "/pelmerio-beans.xml" becomes "pelmerio-beans.xml".
					resourceName = resourceName.substring(1);
				}
				
				// Uses the class loader of the concrete subclass. Every matching resource, for
				// example one in each of several jars, is loaded in the order the loader returns
				// them.
				Enumeration<URL> e = getClass().getClassLoader().getResources(resourceName);
				while(e.hasMoreElements()) {
					URL url = e.nextElement();
					addFactoriesFromUrl(url);
				}
			} catch(IOException ex) {
				Platform.log(ex);
			}
		}
	}
	
	public void addFactoriesFromUrl(URL url) {
		if(url!=null) {
			try {
				URLConnection con = getURLConnection(url);
				con.connect();
				InputStream is = con.getInputStream();
				if(is!=null) {
					try {
						addFactories(is);
						CommonsLogger.log("Read beans-xml from url {0}", url);
					} finally {
						// Closed in finally, whether or not parsing succeeded.
						StreamUtil.close(is);
					}
				}
			} catch(IOException ex) {
				Platform.log(ex);
			}
		}
	}
	
	/**
	 * Subclasses can override this to set up the connection, for example with timeouts or headers,
	 * before connect is called.
	 */
	protected URLConnection getURLConnection(URL url) throws IOException {
		return url.openConnection();
	}
}
