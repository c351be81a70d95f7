package com.pelmerio.commons.util;

import java.util.List;

/**
 * Sorts a collection in place. The order is the natural (Comparable) one unless compare is
 * overridden.
 */
public abstract class QuickSort<T> {

	public abstract void sort();

	@SuppressWarnings("unchecked")
	public int compare(T o1, T o2) {
		return ((Comparable<T>)o1).compareTo(o2);
	}

	/**
	 * Sorts a java.util.List.
	 */
	public static class JavaList<T> extends QuickSort<T> {
		private final List<T> list;

		public JavaList(List<T> list) {
			this.list = list;
		}

		@Override
		public void sort() {
			list.sort(this::compare);
		}
	}
}
