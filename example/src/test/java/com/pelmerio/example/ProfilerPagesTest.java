/*
 * Starts its own host and drives the profiler through the /debug/profiler command endpoint and the
 * profiler.html page, using requests to /api to produce samples. commands() checks each command's
 * effect on the static Profiler state. page() parses the HTML table with ROW and checks both the
 * tree view and the sorted flat views. The profiler is global static state, so resetProfiler runs
 * after each test and leaves it reset, stopped and unavailable, which keeps the tests independent
 * of their order.
 */
package com.pelmerio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClient;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.httpclnt.HttpException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.util.profiler.Profiler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProfilerPagesTest {

	/**
	 * Group 1 is the indent in em, group 2 the name, group 3 the description, and group 4 holds
	 * all six value cells together, which rows() splits apart.
	 */
	private static final Pattern ROW = Pattern.compile("<tr><td class=\"text\" style=\"padding-left:(\\d+)em\">(.*?)</td><td class=\"text\">(.*?)</td>((?:<td>.*?</td>){6})</tr>");
	private static ServicesHost host;
	private static HttpClient debug;
	private static HttpClient api;

	@BeforeClass
	public static void start() throws Exception {
		host = new ServicesHost().start(0);
		HttpClientService s = Platform.getService(HttpClientService.class);
		debug = s.createHttpClient("http://127.0.0.1:"+host.getPort()+"/debug/");
		api = s.createHttpClient("http://127.0.0.1:"+host.getPort()+"/api/");
	}

	@AfterClass
	public static void stop() {
		host.stop();
	}

	@After
	public void resetProfiler() {
		// Available is set first and cleared last, so reset and stop run while the profiler is
		// available.
		Profiler.setAvailable(true);
		Profiler.resetProfiler();
		Profiler.stopProfiler();
		Profiler.setAvailable(false);
	}

	private static String command(String c) throws Exception {
		JsonObject o = new JsonObject();
		o.put("command", c);
		return debug.post().parts("profiler").content(new HttpClient.HttpContentJson(o)).asText();
	}

	/**
	 * Unlike HostTestBase.error, this returns the status whether or not the request succeeded.
	 */
	private static int status(HttpClient.Request r) throws Exception {
		try {
			r.asText();
			return r.getResponseCode();
		} catch(HttpException ex) {
			return ex.getCode();
		}
	}

	@Test
	public void commands() throws Exception {
		assertEquals("Command processed!", command("enable"));
		assertTrue(Profiler.isAvailable());
		command("start");
		assertTrue(Profiler.isStarted());
		// Serving GET /api/ while started must record at least one child under the main
		// aggregator.
		api.get().asText();
		assertFalse(Profiler.getMainAggregator().getChildCount()==0);
		command("stop");
		assertFalse(Profiler.isStarted());
		command("reset");
		assertEquals(0, Profiler.getMainAggregator().getChildCount());
		command("disable");
		assertFalse(Profiler.isAvailable());
		JsonObject o = new JsonObject();
		o.put("command", "pause");
		// An unknown command gives 404, and GET on the command endpoint gives 405.
		assertEquals(404, status(debug.post().parts("profiler").content(new HttpClient.HttpContentJson(o))));
		assertEquals(405, status(debug.get().parts("profiler")));
	}

	private static List<String[]> rows(String page) {
		List<String[]> rows = new ArrayList<String[]>();
		Matcher m = ROW.matcher(page);
		while(m.find()) {
			List<String> r = new ArrayList<String>();
			r.add(m.group(1));
			r.add(m.group(2));
			r.add(m.group(3));
			// Group 4 looks like "<td>v1</td>…<td>v6</td>", so splitting on "</td>" gives six
			// pieces such as "<td>v1". substring(4) drops the "<td>", and the values land at
			// indexes 3 to 8.
			for(String c: m.group(4).split("</td>")) {
				r.add(c.substring(4));
			}
			rows.add(r.toArray(new String[r.size()]));
		}
		return rows;
	}

	@Test
	public void page() throws Exception {
		command("disable");
		String off = debug.get().parts("profiler.html").asText();
		assertTrue(off, off.contains("Available: false, started: false"));
		assertTrue(rows(off).isEmpty());
		command("enable");
		command("start");
		api.get().asText();
		for(int i=0; i<3; i++) {
			api.get().parts("apis").asText();
		}
		// Debug pages and profiler commands are also requested while profiling, and the loop below
		// checks that no RestServiceExecution row names them.
		debug.get().parts("script.html").asText();
		command("stop");
		String tree = debug.get().parts("profiler.html").asText();
		assertTrue(tree, tree.contains("Available: true, started: false"));
		List<String[]> entries = rows(tree);
		int found = 0;
		for(String[] e: entries) {
			if(e[1].equals("RestServiceExecution")) {
				assertFalse(e[2], e[2].contains("script") || e[2].contains("profiler") || e[2].contains("Dispatcher"));
				assertEquals("1", e[0]);
				// Index 5 is the column for the "count" view (3+2), so a row counts when GET / was
				// hit once or GET /apis/ three times. Finding exactly 2 means one row for each.
				found += e[2].equals("GET /")&&e[5].equals("1") || e[2].equals("GET /apis/")&&e[5].equals("3") ? 1 : 0;
			}
		}
		assertEquals(tree, 2, found);
		// A view's index i picks value column 3+i, and null skips column 6, which no view sorts
		// by.
		String[] views = {"totalTime", "specificTime", "count", null, "maxTime", "avgTime"};
		for(int i=0; i<views.length; i++) {
			if(views[i]==null) {
				continue;
			}
			// In a flat view every row has indent 0 and is sorted in descending order on that
			// view's column, and each row is compared with the one before it.
			List<String[]> flat = rows(debug.get().parts("profiler.html").param("view", views[i]).asText());
			// At least two rows are needed so that the order check compares at least one pair.
			assertTrue(views[i], flat.size()>=2);
			for(int j=1; j<flat.size(); j++) {
				assertEquals("0", flat.get(j)[0]);
				assertTrue(views[i], Double.parseDouble(flat.get(j-1)[3+i])>=Double.parseDouble(flat.get(j)[3+i]));
			}
		}
	}
}
