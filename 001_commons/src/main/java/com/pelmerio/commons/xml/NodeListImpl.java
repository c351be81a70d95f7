/*
 * Provides an ArrayList of DOM nodes that also serves as a W3C NodeList, plus shared empty and
 * one-node lists for callers that need a NodeList without building a list.
 */
package com.pelmerio.commons.xml;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListImpl extends ArrayList<Node> implements NodeList {

	private static NodeList EMPTY = new NodeList() {
		public int getLength() { return 0; }
		public Node item(int index) { throw new ArrayIndexOutOfBoundsException(index); }
	};
	
	public static NodeList empty() { return EMPTY; }
	public static NodeList singleton(final Node node) {
		return new NodeList() {
			public int getLength() { return 1; }
			public Node item(int index) { if(index!=0) { throw new ArrayIndexOutOfBoundsException(index); }; return node; }
		};
	}
	
	public NodeListImpl() {}
	public NodeListImpl(int initialCapacity) { super(initialCapacity); }
	
	public void addAll(NodeList nl) {
        int sz = nl.getLength();
        for(int i=0;i<sz;i++) {
        	add(nl.item(i));
        }
	}
	
	/**
	 * An out-of-range index yields null instead of an exception.
	 */
	public Node item(int index) {
		try {
			return get(index);
		} catch(IndexOutOfBoundsException exception) {
			return null;
		}
		
	}

	public int getLength() {
		return size();
	}

	/**
	 * Returns the value of the first node only. For example, <a>x</a> gives "x", and an empty list
	 * or a childless element gives "".
	 */
	public String toString() {
		if(size()>0) {
			Node node = get(0);
			if(node.getNodeType() != Node.ELEMENT_NODE) {
				// If it is not an element, then just get the text value
				return node.getNodeValue();
			}
			if((node = node.getFirstChild()) != null) {
				return node.getNodeValue();
			}
		}
		return "";
	}
}
