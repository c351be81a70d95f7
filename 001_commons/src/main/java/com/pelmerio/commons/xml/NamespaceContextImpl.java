/*
 * Maps namespace prefixes to URIs in one HashMap and answers the standard NamespaceContext lookups
 * from it. The map is filled through the chainable addNamespace and emptied through remove or
 * clear. The forward lookup is a direct map get, while reverse lookups by URI scan every entry and
 * compare values with StringUtil.equals.
 */
package com.pelmerio.commons.xml;

import com.pelmerio.commons.iterators.FilteredIterator;
import com.pelmerio.commons.iterators.IteratorWrapper;
import com.pelmerio.commons.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

/**
 * A simple {@link javax.xml.namespace.NamespaceContext} implementation.
 */
public class NamespaceContextImpl implements NamespaceContext {
	private Map<String,String> definitions = new HashMap<String, String>();
	
	/**
	 * Create a new namespace context.
	 */
	public NamespaceContextImpl() {
	}

	/**
	 * Adds a namespace definition, returning this object.
	 */
	public NamespaceContextImpl addNamespace(String prefix, String uri) {
		definitions.put(prefix, uri);
		return this;
	}

	/**
	 * Removes a namespace prefix definition.
	 */
	public void remove(String prefix) {
		definitions.remove(prefix);
	}
	
	/**
	 * Clears all namespace definitions.
	 */
	public void clear() {
		definitions.clear();
	}
	
	public int size() {
		return definitions.size();
	}

	@Override
	public String getNamespaceURI(String prefix) {
		// An unbound prefix yields null, because HashMap.get returns null for a missing key.
		return definitions.get(prefix);
	}
	
	@Override
	public String getPrefix(String namespaceURI) {
		// HashMap iteration order is unspecified, so when several prefixes share a URI, which of
		// them is returned is not fixed.
		for(Map.Entry<String,String> e: definitions.entrySet()) {
			if(StringUtil.equals(e.getValue(), namespaceURI)) {
				return e.getKey();
			}
		}
		return null;
	}
	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		// Walks the live entry set, keeping entries whose value matches the URI and handing out
		// their keys. For example, with a and b both bound to one URI, it yields a and b.
		return new IteratorWrapper<String>(new FilteredIterator<Map.Entry<String,String>>(definitions.entrySet().iterator()) {
			@Override
			protected boolean accept(Object item) {
				Map.Entry<String,String> entry = (Map.Entry<String,String>)item;
				return StringUtil.equals(entry.getValue(), namespaceURI);
			}
		}) {
			@Override
			protected String wrap(Object o) {
				Map.Entry<String,String> entry = (Map.Entry<String,String>)o;
				return entry.getKey();
			}
		};
	}
	
	/**
	 * Returns every defined prefix, whatever its URI.
	 */
	public Iterator<?> getPrefixes() {
		return definitions.keySet().iterator();
	}
}
