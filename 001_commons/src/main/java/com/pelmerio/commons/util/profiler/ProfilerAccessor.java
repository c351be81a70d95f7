/*
 * Copies the live aggregator tree into ProfilerEntry snapshots in two views. One is a hierarchy
 * that mirrors the tree; the other is a flat list where all nodes with the same type and param are
 * merged into one entry. readData walks the tree depth first from the root and builds entries
 * under a placeholder root, whose children become the hierarchical list. Meanwhile find collects
 * one merge aggregator for each type and param pair. Snapshot times are divided by 1000, and each
 * entry also carries its own time minus its children's time.
 */
package com.pelmerio.commons.util.profiler;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ProfilerAccessor {

	private static boolean TRACE = false;
	
	/**
	 * Snapshot result; snapshot holds the moment of construction.
	 */
	public static class ProfilerData {
		Date snapshot = new Date();
		List<ProfilerEntry> hierachicalEntries;
		List<ProfilerEntry> flatEntries;

		ProfilerData(List<ProfilerEntry> hierachicalEntries,List<ProfilerEntry> flatEntries) {
			this.hierachicalEntries = hierachicalEntries;
			this.flatEntries = flatEntries;
		}
		
		public Date getSnapshot() {
			return snapshot;
		}
		public List<ProfilerEntry> getHierachicalEntries() {
			return hierachicalEntries;
		}
		public List<ProfilerEntry> getFlatEntries() {
			return flatEntries;
		}

		/**
		 * Sorts the hierarchy at every level but the flat list only at the top, since flat entries
		 * are built without children.
		 */
		public void sort(Comparator<ProfilerEntry> comp) {
			sort(comp,hierachicalEntries,true);
			sort(comp,flatEntries,false);
		}
		private void sort(Comparator<ProfilerEntry> comp, List<ProfilerEntry> list, boolean recursive) {
			if(list!=null) {
				Collections.sort(list,comp);
				if(recursive) {
					final int c = list.size();
					for(int i=0; i<c; i++) {
						sort(comp,list.get(i).getChildren(),recursive);
					}
				}
			}
		}
	}
	
	public static class ProfilerEntry {
		ProfilerEntry parent;
		/**
		 * Starts as the shared immutable empty list and is replaced by an ArrayList when the first
		 * child registers, so childless entries allocate nothing; adding to the empty list itself
		 * would throw.
		 */
		List<ProfilerEntry> children = Collections.emptyList();
		int id;
		String type;
		String param;
		int count;
		long minTime;
		long maxTime;
		long avgTime;
		long totalTime;
		/**
		 * Total time minus the time spent in child blocks, e.g. a total of 900 with 600 in
		 * children gives 300.
		 */
		long specificTime;

		ProfilerEntry() {}
		ProfilerEntry(ProfilerEntry parent) { 
			this.parent = parent;
			if(parent!=null) {
				if(parent.children.isEmpty()) {
					parent.children = new ArrayList<ProfilerEntry>();
				}
				parent.children.add(this);
			}
		}
		
		@Override
		public String toString() {
			return StringUtil.format("ProfilerData: {0} - {1}", getType(), getParam());
		}

		/**
		 * Counts ancestors; entries directly under the placeholder root built in readData report
		 * level 1, and their children report level 2.
		 */
		public int getLevel() {
			int level = 0;
			for(ProfilerEntry e=parent; e!=null; e=e.parent) {
				level++;
			}
			return level;
		}
		public List<ProfilerEntry> getChildren() {
			return children;
		}
		
		public int getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public String getParam() {
			return param;
		}

		public int getCount() {
			return count;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public long getAvgTime() {
			return avgTime;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public long getSpecificTime() {
			return specificTime;
		}
	}

	/**
	 * Returns null when the profiler is unavailable; otherwise it returns a snapshot even if the
	 * profiler was never started or has been stopped.
	 */
	public static ProfilerData readData() {
		if(TRACE) Platform.log("Browse profiler information");
		
		// We create a fake main entry
		ProfilerEntry mainHierarchical = new ProfilerEntry();
		
		if(Profiler.isAvailable()) {
			List<ProfilerAggregator> flatAggregators = new ArrayList<ProfilerAggregator>();
			
			if(Profiler.getMainAggregator() != null) {
				 fillHierarchicalEntries(flatAggregators, mainHierarchical, Profiler.getMainAggregator());
			}
			
			ArrayList<ProfilerEntry> entries = new ArrayList<ProfilerEntry>();
			for(int i=0; i<flatAggregators.size(); i++) {
				// Flat entries get no parent and an id of -1, so createAggregatorEntry takes the
				// id of the merged aggregator.
				entries.add(createAggregatorEntry(null,flatAggregators.get(i),-1));
			}
			
			if (TRACE) Platform.log("Main aggregator has {0} children",Integer.toString(flatAggregators.size()));
			
			return new ProfilerData(mainHierarchical.children, entries);
		} else {
			return null;
		}
	}
	
	/**
	 * Entries for the root's children attach to the placeholder entry that is passed in, since the
	 * root itself gets no entry.
	 */
	private static void fillHierarchicalEntries(List<ProfilerAggregator> flatAggregators, ProfilerEntry parent, ProfilerAggregator aggregator) {
		ProfilerEntry entry = parent;
		if(aggregator.getParent()!=null) { // skip the main aggregator
			// Fetches or creates the flat aggregator for this type and param and merges this node
			// into it, so a block reached by several paths adds up into one flat entry.
			ProfilerAggregator globalAgg = find(flatAggregators, aggregator.getType(), aggregator.getParam());
			entry = createAggregatorEntry(parent,aggregator,aggregator.getId());
			globalAgg.merge(aggregator);

			if(TRACE) Platform.log("count=" + aggregator.getChildCount());
		}
		for(int i=0; i<aggregator.getChildCount(); i++) {
			ProfilerAggregator child = aggregator.getChild(i);
			fillHierarchicalEntries(flatAggregators, entry, child);
		}
	}
	
	private static ProfilerEntry createAggregatorEntry(ProfilerEntry parent, ProfilerAggregator aggregator, int aid	) {
		if (TRACE) Platform.log("Creating Profiler entry");
	    ProfilerEntry entry = new ProfilerEntry(parent);
		// A negative aid means the id is taken from the aggregator itself.
		if(aid<0) {
			aid = aggregator.getId();
		}
		entry.id = aid;
		entry.type = aggregator.getType().toString();
		if (aggregator.getParam() != null ) 
			 entry.param = aggregator.getParam().toString();
		entry.count = aggregator.getCount();
		// Integer division truncates, e.g. 2599 becomes 2.
		entry.minTime = aggregator.getMinTime() / 1000;
		entry.maxTime = aggregator.getMaxTime() / 1000;
		entry.avgTime = aggregator.getAvgTime() / 1000;
		entry.totalTime = aggregator.getTotalTime() / 1000;
		entry.specificTime = (aggregator.getTotalTime() - aggregator.getChildrenTime()) / 1000;
		
		if(TRACE) {
			 Platform.log("  id: {0}", entry.id);
			 Platform.log("  type: (0)", entry.type);
			 Platform.log("  count: {0}", entry.count);
		}
		return entry;
	}

	/**
	 * Linear search by type and param. On a miss a parentless aggregator is appended, so each pair
	 * appears once in the list.
	 */
	private static ProfilerAggregator find(List<ProfilerAggregator> aggregators,String type,String param) {
		for(int i=0; i<aggregators.size(); i++) {
			ProfilerAggregator pa = aggregators.get(i);
			if(StringUtil.equals(pa.getType(),type) && StringUtil.equals(param, pa.getParam())) {
				return pa;
			}
		}
		ProfilerAggregator pa = new ProfilerAggregator(null,type,param);
		aggregators.add(pa);
		return pa;
	}
}
