/*
 * Logs each element of an iterator or iterable as one Platform.log line, skipping null elements
 * and nulls returned by toString. The iterator is used up, so a second print() logs nothing.
 */
package com.pelmerio.commons.util.print;

import com.pelmerio.commons.Platform;

import java.util.Iterator;

public
class CollectionPrinter {

	private Iterator<?> iterator;
	
	public CollectionPrinter(Iterator<?> iterator) {
		this.iterator = iterator;
	}
	
	public CollectionPrinter(Iterable<?> iterable) {
		this.iterator = iterable.iterator();
	}
	
	public void print() {
		if(iterator==null) {
			return;
		}
		while(iterator.hasNext()) {
			print(iterator.next());
		}
	}

	protected void print(Object o) {
		String s = toString(o);
		if(s!=null) {
			Platform.log("{0}", s);
		}
	}

	protected String toString(Object o) {
		if(o!=null) {
			return o.toString();
		}
		return null;
	}
}
