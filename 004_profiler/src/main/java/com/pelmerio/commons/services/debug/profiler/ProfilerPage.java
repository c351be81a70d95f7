/*
 * Renders the profiler report page from an HTML template, and an execution context answers the
 * template's top-level properties from the static Profiler and ProfilerAccessor. The template can
 * ask whether profiling is available or started, whether recorded data exists, and for the entries
 * as a JSON array. The "view" query parameter picks the layout. A named numeric field gives a flat
 * list sorted on that field, and any other value gives the call tree flattened depth first, with
 * its level on each row.
 */
package com.pelmerio.commons.services.debug.profiler;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.debug.DebugModule;
import com.pelmerio.commons.services.debug.impl.DebugPage;
import com.pelmerio.commons.services.debug.impl.DebugPageContext;
import com.pelmerio.commons.templates.html.HtmlTemplateEngine;
import com.pelmerio.commons.templates.html.HtmlTemplateException;
import com.pelmerio.commons.util.QuickSort;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.commons.util.profiler.Profiler;
import com.pelmerio.commons.util.profiler.ProfilerAccessor;
import com.pelmerio.commons.util.profiler.ProfilerAccessor.ProfilerData;
import com.pelmerio.commons.util.profiler.ProfilerAccessor.ProfilerEntry;

import java.util.List;

/**
 * Profiler page.
 */
public class ProfilerPage extends DebugPage {

	private static final int MIN_TIME_THRESHOLD = 0;

	public class ProfilerExecutionContext extends DebugPageContext {
		public ProfilerExecutionContext(HttpServiceContext httpContext) {
			super(httpContext);
		}

		@Override
		protected Object getProperty(Object target, String name) throws HtmlTemplateException {
			// Only unqualified names are answered here, and reads of properties on objects fall
			// through to the base context.
			if(target==null) {
				if(name.equals("available")) {
					return Profiler.isAvailable();
				}
				if(name.equals("started")) {
					return Profiler.isStarted();
				}
				if(name.equals("data")) {
					if(ProfilerAccessor.readData()!=null) {
						return true;
					}
					return false;
				}
				if(name.equals("entries")) {
					ProfilerAccessor.ProfilerData data = ProfilerAccessor.readData();
					if(data != null){
						JsonArray array = new JsonArray();
						// Recognised views are totalTime, specificTime, maxTime, avgTime and
						// count, and each names a field written by createEntry so the sort can
						// read it back.
						String view = getHttpContext().getQueryParameterString("view");
						if(StringUtil.equals(view, "totalTime")
								||StringUtil.equals(view, "specificTime")
								||StringUtil.equals(view, "maxTime")
								||StringUtil.equals(view, "avgTime")
								||StringUtil.equals(view, "count")) {
							addFlatEntries(data,view,array);
						} else {
							addHierachicalEntries(data.getHierachicalEntries(),array);
						}
						return array;
					} else {
						return null;
					}
				}
			}
			return super.getProperty(target, name);
		}
		
		@Override
		protected JsonObject createPage(DebugModule mod) {
			JsonObject o = super.createPage(mod);
			// Marks this module's own menu entry as the current page.
			if(o!=null && mod.getUrl().equals("profiler.html")) {
				o.put("class", "active");
			}
			return o;
		}

		/**
		 * Walks the tree depth first so that each parent row comes before its children. Root
		 * entries at level 0 are always kept, while a rejected deeper entry drops its whole
		 * subtree, because the continue also skips the recursion.
		 */
		private void addHierachicalEntries(List<ProfilerEntry> entries, JsonArray array) {
			for(ProfilerEntry entry : entries) {
				if(entry.getLevel()!=0) {
					if(!shouldEmitEntry(entry)){
						continue;
					}
				}
				array.add(createEntry(entry));
				List<ProfilerEntry> children = entry.getChildren();
				if(children!=null && !children.isEmpty()) {
					addHierachicalEntries(children,array);
				}
			}
		}
		
		private void addFlatEntries(ProfilerData data, final String sortField, JsonArray array) {
			for(ProfilerEntry entry : data.getFlatEntries()) {
				if(shouldEmitEntry(entry)) {
					array.add(createEntry(entry));
				}
			}
			
			// Sorts the rows in descending order on the view field, since compare returns 1 when
			// the first value is smaller. For example, rows with totalTime 9 and 5 come out as 9
			// then 5.
			QuickSort.JavaList s = new QuickSort.JavaList(array) {
				public int compare(Object o1, Object o2) {
					double d1 = ((JsonObject)o1).getDouble(sortField);
					double d2 = ((JsonObject)o2).getDouble(sortField);
					if(d1<d2) {
						return 1;
					}
					if(d1>d2) {
						return -1;
					}
					return 0;
				}
			};
			s.sort();
		}
		
		private JsonObject createEntry(ProfilerEntry entry) {
			JsonObject o = new JsonObject();
			o.put("level",entry.getLevel());
			o.put("type",entry.getType());
			o.put("param",entry.getParam());
			o.put("totalTime",entry.getTotalTime());
			o.put("specificTime",entry.getSpecificTime());
			o.put("count",entry.getCount());
			o.put("minTime",entry.getMinTime());
			o.put("maxTime",entry.getMaxTime());
			o.put("avgTime",entry.getAvgTime());
			return o;
		}
		
		/**
		 * The same threshold test on total time is used for both the flat and the nested views.
		 */
		private boolean shouldEmitEntry(ProfilerEntry entry) {
			// Skip entries below the time threshold
			if(entry.getTotalTime()<MIN_TIME_THRESHOLD) {
				return false;
			}
			return true;
		}
		
	}
	
	@Override
	protected HtmlTemplateEngine.ExecutionContext createExecutionContext(HttpServiceContext httpContext) {
		return new ProfilerExecutionContext(httpContext);
	}
	
	@Override
	protected String getHtmlPageName() {
		return "profiler/profiler.html";
	}

}
