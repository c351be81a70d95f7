package com.pelmerio.commons.preferences.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.preferences.Preferences;
import com.pelmerio.commons.preferences.impl.DefaultPreferencesService;
import com.pelmerio.stubs.directory.DirectoryServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreferencesServiceHttpTest {

	private static DirectoryServer server;
	private static PreferencesServiceHttp svc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new DirectoryServer(new File(PreferencesServiceHttpTest.class.getResource("/directory-users.json").toURI())).start(0);
		svc = new PreferencesServiceHttp(Platform.getService(HttpClientService.class).createHttpClient("http://127.0.0.1:"+server.getPort()+"/"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void readPutSaveSyncDelete() throws Exception {
		Preferences p = svc.getPreferences("jane", "ui");
		assertNull(p.get("theme"));
		p.put("theme", "dark");
		p.put("size", 12);
		p.save();
		Preferences q = svc.getPreferences("jane", "ui");
		assertEquals("dark", q.get("theme"));
		assertEquals(12, ((Number)q.get("size")).intValue());
		q.put("theme", "light");
		q.put("size", null);
		q.save();
		p.put("lang", "fr");
		p.save();
		p.put("lang", "de");
		p.sync();
		assertEquals("light", p.get("theme"));
		assertNull(p.get("size"));
		assertEquals("fr", p.get("lang"));
		p.save();
		assertEquals("fr", svc.getPreferences("jane", "ui").get("lang"));
		svc.deletePreferences("jane", "ui");
		assertNull(svc.getPreferences("jane", "ui").get("theme"));
	}

	@Test
	public void defaultServiceAsksExtensions() throws Exception {
		DefaultPreferencesService d = new DefaultPreferencesService();
		assertNull(d.getPreferences("bob", "ui"));
		PreferencesTestPlugin.target = svc;
		try {
			Preferences p = d.getPreferences("bob", "ui");
			p.put("a", "b");
			p.save();
			assertEquals("b", svc.getPreferences("bob", "ui").get("a"));
			d.deletePreferences("bob", "ui");
			assertNull(svc.getPreferences("bob", "ui").get("a"));
		} finally {
			PreferencesTestPlugin.target = null;
		}
	}
}
