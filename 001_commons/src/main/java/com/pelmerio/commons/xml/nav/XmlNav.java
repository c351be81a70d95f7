package com.pelmerio.commons.xml.nav;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.xml.DomUtil;
import com.pelmerio.commons.xml.NodeListImpl;
import com.pelmerio.commons.xml.XPathUtil;
import com.pelmerio.commons.xml.XmlException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This object lets navigating easily through a XML tree
 */
@SuppressWarnings("serial")
public abstract class XmlNav {
	/* Handling of empty objects */
	private static final Empty EMPTY = new Empty();


	/**
	 * Create an empty navigator
	 */
	public static XmlNav create() {
		// One shared instance. Every navigation on it returns itself, so chained calls never
		// produce null.
		return EMPTY;
	}
	
	/**
	 * Create a XmlNav object from a node.
	 */
	public static XmlNav create(Node value) {
		return create(value,null);
	}
	public static XmlNav create(Node value, NamespaceContext ns) {
		// A null node is not mapped to EMPTY. It yields a one-item navigator whose value is null.
		return new SingleValue(value,ns);
	}

	/**
	 * Create a XmlNav object from a nodeset.
	 */
	public static XmlNav create(NodeList list) {
		return create(list,null);
	}
	public static XmlNav create(NodeList list, NamespaceContext ns) {
		// Normalizes by count: 0 nodes gives EMPTY and 1 node gives SingleValue. value() is
		// therefore non-null only for exactly one node. The list is kept by reference.
		switch (list.getLength()) {
		case 0:
			return EMPTY;
		case 1:
			return new SingleValue(list.item(0),ns);
		default:
			return new ListValue(list,ns);
		}		
	}
		
 	
 	/********************************************************************************
	 * Utility class used for "selecting" elements in a set
	 ********************************************************************************/
 	public interface Select {
 		/**
 		 * Test a node and returns true if it matches
 		 * @param node to be tested
 		 * @return true if it matches
 		 * @throws XmlException 
 		 */
 		boolean matches(Node node) throws XmlException;
 	}

 	/**
 	 * Signature for a class allowing to traverse a list of elements
 	 */
 	public interface Handler {
 		/**
 		 * Process a value within the nested list, in the context of the current object
 		 * @param item Nav object for the item to process
 		 * @throws XmlException 
 		 */
 		void handle(XmlNav item) throws XmlException;
 	}

 	/**
 	 * Signature for a class allowing to process a value
 	 */
 	public interface Processor<T> {
 		/**
 		 * Process a value within the nested list, in the context of the current object
 		 * @param item Nav object for the item to process
 		 * @return Returned result
 		 * @throws XmlException 
 		 */
 		T process(XmlNav item) throws XmlException;
 	}
	
 	/********************************************************************************
 	 * A condition allowing to select only elements satisfying a given condition
	 ********************************************************************************/
 	public static abstract class Cond implements Select {
 		String path;
 		Object value;
 		NamespaceContext nsctx;
 		
 		public Cond(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			this.path = path;
 			this.value = value;
 			this.nsctx = nsctx;
 		}
 		/**
 		 * The node text is converted to the type of the expected value before comparing. With
 		 * Integer 5, text "05" matches, while "5.0" fails to parse and gives false. Expected types
 		 * other than those listed never match.
 		 */
 		public boolean matches(Node node) throws XmlException {
 			String v = getValue(node);
 			if(value instanceof String) {
 				return valueMatches(v, value);
 			} else if(value instanceof Boolean) {
 				// Exact, case-sensitive text: "TRUE" does not match true.
 				return valueMatches(v, value.toString());
 			} else if(value instanceof Integer) {
 				try {
 					return valueMatches(Integer.valueOf(v), value);
 				} catch(NumberFormatException ex) {
 					return false;
 				}
 			} else if(value instanceof Long) {
 				try {
 					return valueMatches(Long.valueOf(v), value);
 				} catch(NumberFormatException ex) {
 					return false;
 				}
 			} else if(value instanceof Double) {
 				try {
 					return v!=null && valueMatches(Double.valueOf(v), value);
 				} catch(NumberFormatException ex) {
 					return false;
 				}
 			} else {
 				return false;
 			}
 		}
 		/**
 		 * With a null path the node itself is tested. Otherwise the first node the XPath matches
 		 * is tested.
 		 */
 		protected String getValue(Node node) throws XmlException {
 			try {
 			    // If a value for the path is specified, then we select the subnode first
 	 			node = path!=null?XPathUtil.node(node, path, nsctx):node;
 	 			return DomUtil.getTextValue(node);
 			} catch(XPathExpressionException ex) {
 				// XPath syntax errors surface as XmlException, so Select keeps a single checked
 				// exception type.
 				throw new XmlException(ex);
 			}
 		}
 		
 		public abstract boolean valueMatches(Object value, Object compare) throws XmlException;
 		
 		/**
 		 * null equals only null.
 		 */
 		protected static boolean equals(Object v1, Object v2) {
 			if(v1==null) { return v2==null; }
 			return v1.equals(v2);
 		}
 		/**
 		 * null sorts before any non-null value. Mixed String/Number returns null ("not
 		 * comparable"), and every ordering condition treats that as no match.
 		 */
 		protected static Boolean lessThan(Object v1, Object v2) {
 			if(v1==null) {
 				if(v2==null) { return false; } else { return true; }
 			} else if(v2==null) {
 				return false;
 			} else if(v1 instanceof String && v2 instanceof String) {
 				// Lexical order, so "10" is less than "9". This happens when the expected value is
 				// a String.
 				return ((String)v1).compareTo((String)v2)<0;
 			} else if(v1 instanceof Number && v2 instanceof Number) {
 				// Numbers of any type are compared as doubles.
 				return ((Number)v1).doubleValue()<((Number)v2).doubleValue();
 			} else {
 				return null;
 			}
 		}
 	}

 	
 	
 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is equal
 	 * to a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Eq extends Cond {
 		public Eq(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
		public boolean valueMatches(Object value, Object compare) throws XmlException {
			return Cond.equals(value, compare);
		}
 	}

 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is not equal
 	 * to a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Ne extends Cond {
 		public Ne(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
		public boolean valueMatches(Object value, Object compare) throws XmlException {
			return !Cond.equals(value, compare);
		}
 	}
 	
 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is less
 	 * than a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Lt extends Cond {
 		public Lt(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
 		public boolean valueMatches(Object value, Object compare) throws XmlException {
 			Boolean b = Cond.lessThan(value, compare);
 			return b!=null && b.booleanValue();
		}
 	}

 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is greater
 	 * than or equal to a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Ge extends Cond {
 		public Ge(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
 		public boolean valueMatches(Object value, Object compare) throws XmlException {
 			// "Not less than" means greater or equal, but only when the values are comparable.
 			Boolean b = Cond.lessThan(value, compare);
 			return b!=null && !b.booleanValue();
		}
 	}

 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is less
 	 * than or equal to a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Le extends Cond {
 		public Le(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
 		public boolean valueMatches(Object value, Object compare) throws XmlException {
 			// Arguments are swapped: compare < value being false means value <= compare.
 			Boolean b = Cond.lessThan(compare, value);
 			return b!=null && !b.booleanValue();
		}
 	}

 	/********************************************************************************
 	 * Condition allowing to verify that the value of an element is greater
 	 * than a given value. If a path is provided, then the evaluation is performed
 	 * not on the element but on the sub-element given the provided path.
 	 * For example, if the tested element is a note, then the path
 	 * can be set to "subject" to test if the sub-node subject has a given value.
	 ********************************************************************************/
 	public static class Gt extends Cond {
 		public Gt(String path, Object value, NamespaceContext nsctx) throws XmlException {
 			super(path, value, nsctx);
 		}
 		public boolean valueMatches(Object value, Object compare) throws XmlException {
 			// Arguments are swapped: compare < value means value > compare.
 			Boolean b = Cond.lessThan(compare, value);
 			return b!=null && b.booleanValue();
		}
 	}
 	
 	/********************************************************************************
 	 * Condition allowing to "AND" two conditions
	 ********************************************************************************/
 	public static class And implements Select {
 		Select c1;
 		Select c2;
 		public And(Select c1, Select c2) throws XmlException {
 			this.c1 = c1;
 			this.c2 = c2;
 		}
 		public boolean matches(Node node) throws XmlException {
 			// Short-circuits: c2 is neither evaluated nor able to throw when c1 fails.
 			return c1.matches(node) && c2.matches(node);
 		}
 	}

 	/********************************************************************************
 	 * Condition allowing to "OR" two conditions
	 ********************************************************************************/
 	public static class Or implements Select {
 		Select c1;
 		Select c2;
 		public Or(Select c1, Select c2) throws XmlException {
 			this.c1 = c1;
 			this.c2 = c2;
 		}
 		public boolean matches(Node node) throws XmlException {
 			// Short-circuits: c2 runs only when c1 does not match.
 			return c1.matches(node) || c2.matches(node);
 		}
 	}
 	
 	
	/********************************************************************************
	 * Implementation for the empty object
	 ********************************************************************************/
	private static final class Empty extends XmlNav {
		/**
		 * Holds no namespace context. Every navigation returns this anyway.
		 */
		private Empty() {
			super(null);
		}
		
		public boolean isSingleValue() {
			return false;
		}

		public int size() {
			return 0;
		}

		public Node item(int index) {
			return null;
		}
		
		public NodeList items() {
			return NodeListImpl.empty();
		}
		
		public Node value() {
			return null;
		}

		public XmlNav slice(int start, int end) {
			return this;
		}

		@Override
		public XmlNav get(String name) {
			return this;
		}
		
		@Override
		public XmlNav path(String path) throws XPathExpressionException {
			return this;
		}

		@Override
		public XmlNav forEach(Handler h) throws XmlException {
			return this;
		}
		
		@Override
		public XmlNav select(Select select) throws XmlException {
			return this;
		}
	}
	
	/********************************************************************************
	 * Basic implementation for a single value
	 ********************************************************************************/
	private static final class SingleValue extends XmlNav {
		private Node value;
		
		private SingleValue(Node value, NamespaceContext ns) {
			super(ns);
			this.value = value;
		}
		
		public int size() {
			return 1;
		}

		public Node item(int index) {
			return index==0?value:null;
		}
		
		public NodeList items() {
			return NodeListImpl.singleton(value);
		}

		public Node value() {
			return value;
		}
		
		public boolean isSingleValue() {
			return true;
		}

		/**
		 * Only the exact range [0,1) keeps the node. Every other range, (0,2) included, gives
		 * EMPTY.
		 */
		public XmlNav slice(int start, int end) {
			if(start==0 && end==1) {
				return this;
			}
			return EMPTY;
		}
		
		@Override
		public XmlNav get(String key) {
			// An "@name" key reads an attribute. A missing attribute, or a node that is not an element,
			// yields EMPTY.
			if(key.startsWith("@")) {
				if(value.getNodeType()==Node.ELEMENT_NODE) {
					Attr a = ((Element)value).getAttributeNode(key.substring(1));
					if(a!=null) {
						return XmlNav.create(a,nsctx);
					}
				}
			} else {
				// Child lookup by name, resolved with this navigator's namespace context. The
				// result is normalized by create.
				NodeList nl = DomUtil.getElementsByNameNS(value, key, nsctx);
				return XmlNav.create(nl,nsctx);
			}
			return EMPTY;
		}

		public XmlNav path(String xpath) throws XPathExpressionException {
			NodeList nl = XPathUtil.nodes(value, xpath, nsctx);
			return XmlNav.create(nl,nsctx);
		}
		
		public XmlNav forEach(Handler h) throws XmlException {
			if(h!=null) {
				// The handler receives this navigator itself, once.
				h.handle(this);
			}
			return this;
		}

		public XmlNav select(Select select) throws XmlException {
			// A null selector selects nothing, giving EMPTY rather than this.
			if(select!=null && select.matches(value)) {
				return this;
			} 
			return EMPTY;
		}
	}
	
	/********************************************************************************
	 * Basic implementation for a list of values
	 ********************************************************************************/
	private static final class ListValue extends XmlNav {
		private NodeList values;
			
		private ListValue(NodeList nodes, NamespaceContext ns) {
			super(ns);
			this.values = nodes;
		}
		
		public int size() {
			return values.getLength();
		}

		public Node item(int index) {
			// Range check keeps the result null for bad indexes regardless of list type. The
			// singleton and empty lists would throw instead.
			return (index>=0 && index<values.getLength())?values.item(index):null;
		}
		
		public NodeList items() {
			return values;
		}
		
		public Node value() {
			return null;
		}
		
		public boolean isSingleValue() {
			return false;
		}

		public XmlNav slice(int start, int end) {
			// With 5 nodes, slice(1,3) gives nodes 1 and 2, and slice(2,3) gives a single value.
			// end beyond the size or end <= start gives EMPTY.
			if(start<values.getLength() && end<=values.getLength() && end>start) {
				if(end==start+1) {
					return XmlNav.create(values.item(start),nsctx);
				} else {
					NodeListImpl result = new NodeListImpl();
					int max = Math.min(end, values.getLength());
					for(int i=start;i<max;i++) {
						result.add(values.item(i));
					}
					return XmlNav.create(result,nsctx);
				}
			}
			return EMPTY;
		}
		
		@Override
		public XmlNav get(String key) {
			// Matches from each node are concatenated in list order. Duplicates are not removed.
			NodeListImpl result = new NodeListImpl();
			 for(int i=0;i<values.getLength();i++) {
				Node value = values.item(i);
				if(key.startsWith("@")) {
					if(value.getNodeType()==Node.ELEMENT_NODE) {
						Attr a = ((Element)value).getAttributeNode(key.substring(1));
						if(a!=null) {
							result.add(a);
						}
					}
				} else {
					NodeList nl = DomUtil.getElementsByNameNS(value, key, nsctx);
					result.addAll(nl);
				}
			 }
			 return XmlNav.create(result,nsctx);
		}

		@Override
		public XmlNav path(String xpath) throws XPathExpressionException {
			// A node reachable from several items appears once per item in the result.
			NodeListImpl result = new NodeListImpl();
			 for(int i=0;i<values.getLength();i++) {
				 NodeList nl = XPathUtil.nodes(values.item(i), xpath, nsctx);
				result.addAll(nl);
			 }
			 return XmlNav.create(result,nsctx);
		}

		@Override
		public XmlNav forEach(Handler h) throws XmlException {
			if(h!=null) {
				int sz = values.getLength();
				for(int i=0;i<sz;i++) {
					// Each item is wrapped as its own navigator, sharing this namespace context.
					h.handle(XmlNav.create(values.item(i),nsctx));
				}
			}
			return this;
		}

		@Override
		public XmlNav select(Select select) throws XmlException {
			if(select!=null) {
				NodeListImpl resultList = new NodeListImpl();
				int sz=values.getLength();
				for(int i=0;i<sz;i++) {
					if(select.matches(values.item(i))) {
						resultList.add(values.item(i));
					}
				}
				// create normalizes the result, so no match gives EMPTY and one match gives a
				// single value.
				return XmlNav.create(resultList,nsctx);
			}
			return EMPTY;
			
		}
	}

	
	
	// ----------------------------------------------------------------------------------

	NamespaceContext nsctx;
	
	protected XmlNav(NamespaceContext nsctx) {
		this.nsctx = nsctx;
	}
	
	/**
	 * Convert the object to its string XML representation
	 */
	public String toString() {
		return toXmlString(false);
	}

	/**
	 * Several nodes are joined with '\n'. A node that serializes to "" adds no separator while the
	 * buffer is still empty.
	 */
	public String toXmlString(boolean compact) {
		NodeList nodes = items();
		if(nodes.getLength()==0) {
			return "";
		} else if(nodes.getLength()==1) {
			return DomUtil.getXMLString(nodes.item(0), compact);
		} else {
			StringBuilder b = new StringBuilder();
			for(int i=0;i<nodes.getLength();i++) {
				if(b.length()>0) {
					b.append('\n');
				}
				b.append(DomUtil.getXMLString(nodes.item(i), compact));
			}
			return b.toString();
		}
	}

	// ---- Navigation in the structure ---- 
	
	/**
	 * Navigate a node based on a name.
	 * This function is simpler than using xpath queries.
	 */
	public abstract XmlNav get(String key);
	
	/**
	 * Navigate a node based on a name.
	 * This function is simpler than using xpath queries.
	 */
	public XmlNav get(String... keys) {
		// Each key is applied to the result of the previous one. With no keys, this is returned.
		XmlNav nav = this;
		for(int i=0;i<keys.length;i++) {
			nav = nav.get(keys[i]);
		}
		return nav;
	}
	
	public abstract XmlNav path(String xpath) throws XPathExpressionException;

	public boolean isEmpty() {
		return size()==0;
	}
	
	public abstract int size();
	public abstract Node item(int index);
	public abstract NodeList items();
	public abstract boolean isSingleValue();
	public abstract Node value();
	
	public Element element() {
		Node n = value();
		// null unless this holds exactly one node and it is an element.
		return n!=null && n.getNodeType()==Node.ELEMENT_NODE ? (Element)n : null;
	}
	
	public Attr attr() {
		Node n = value();
		return n!=null && n.getNodeType()==Node.ATTRIBUTE_NODE ? (Attr)n : null;
	}

	// ---- Standard extractors ---- 
	
	public final String stringValue() {
		return stringValue(null);
	}

	public final String stringValue(String def) {
		// Lists and empty navigators return def.
		if(size()==1) {
			return DomUtil.getTextValue(value());
		}
		return def;
	}
	public final String getString(String prop) throws JsonException {
		return get(prop).stringValue();
	}
	
	public final String getString(String prop, String def) throws JsonException {
		return get(prop).stringValue(def);
	}

	public final int intValue() {
		return intValue(0);
	}

	public final int intValue(int def) {
		if(size()==1) {
			String s = DomUtil.getTextValue(value());
			try {
				// No trimming: text " 5" gives def.
				return Integer.parseInt(s);
			} catch(NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
	public final int getInt(String prop) throws JsonException {
		return get(prop).intValue();
	}
	
	public final int getInt(String prop, int def) throws JsonException {
		return get(prop).intValue(def);
	}
	
	public final long longValue() {
		return longValue(0L);
	}

	public final long longValue(long def) {
		if(size()==1) {
			String s = DomUtil.getTextValue(value());
			try {
				return Long.parseLong(s);
			} catch(NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
	public final long getLong(String prop) throws JsonException {
		return get(prop).longValue();
	}
	
	public final long getLong(String prop, long def) throws JsonException {
		return get(prop).longValue(def);
	}
	
	public final double doubleValue() {
		return doubleValue(0.);
	}

	public final double doubleValue(double def) {
		if(size()==1) {
			String s = DomUtil.getTextValue(value());
			try {
				// Unlike the int and long parsers, surrounding whitespace is accepted: " 2.5 "
				// gives 2.5.
				return Double.parseDouble(s);
			} catch(NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
	public final double getDouble(String prop) throws JsonException {
		return get(prop).doubleValue();
	}
	
	public final double getDouble(String prop, double def) throws JsonException {
		return get(prop).doubleValue(def);
	}
	
	public final boolean booleanValue() {
		return booleanValue(false);
	}

	public final boolean booleanValue(boolean def) {
		if(size()==1) {
			String s = DomUtil.getTextValue(value());
			// Only exact lowercase "true" or "false". Any other text gives def.
			if(StringUtil.equals(s, "true")) return true;
			if(StringUtil.equals(s, "false")) return false;
		}
		return def;
	}
	public final boolean getBoolean(String prop) throws JsonException {
		return get(prop).booleanValue();
	}
	
	public final boolean getBoolean(String prop, boolean def) throws JsonException {
		return get(prop).booleanValue(def);
	}
		
	// ---- Utility functions -----
	
	public abstract XmlNav slice(int start, int end);
	
	public abstract XmlNav forEach(Handler h) throws XmlException;
	
	public<T> T process(Processor<T> processor) throws XmlException {
		// The processor sees this whole navigator. A null processor yields null.
		if(processor!=null) return processor.process(this);
		return null;
	}
	
	public abstract XmlNav select(Select select) throws XmlException;
	
	// -- Simplified versions ---
	
	/**
	 * Retrieve elements for which the property value is equal to the given value.
	 */
	public final XmlNav selectEq(String path, Object value) throws XmlException {
    	// The path is resolved with this navigator's namespace context.
    	Eq cond = new Eq(path, value, nsctx);
		return select(cond);
	}
	
	/**
	 * Retrieve elements for which the property value is not equal to the given value.
	 */
	public final XmlNav selectNe(String path, Object value) throws XmlException {
    	Ne cond = new Ne(path, value, nsctx);
		return select(cond);
	}
}
