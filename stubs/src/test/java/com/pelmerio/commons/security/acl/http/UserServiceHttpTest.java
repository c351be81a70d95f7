package com.pelmerio.commons.security.acl.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.httpclnt.HttpBinaryData;
import com.pelmerio.commons.httpclnt.HttpClientService;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.parser.QueryParser;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.security.acl.impl.UserServiceImpl;
import com.pelmerio.stubs.directory.DirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserServiceHttpTest {

	private static final String JANE = "cn=jane.doe,o=example";
	private static final String JOHN = "cn=john.smith,o=example";
	private static final String NOBODY = "cn=nobody,o=example";

	private static DirectoryServer server;
	private UserServiceHttp svc;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new DirectoryServer(new File(UserServiceHttpTest.class.getResource("/directory-users.json").toURI())).start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void createService() {
		svc = new UserServiceHttp(Platform.getService(HttpClientService.class).createHttpClient("http://127.0.0.1:"+server.getPort()+"/"));
	}

	@Test
	public void findUser() throws Exception {
		User u = svc.findUser(JANE);
		assertEquals(JANE, u.getDn());
		assertEquals("Jane Doe", u.getCn());
		assertEquals(new HashSet<String>(Arrays.asList("Dev", "Staff")), u.getGroups());
		assertTrue(u.hasACLEntry("[editor]") && u.hasACLEntry("CN=Jane.Doe,o=example") && u.hasACLEntry("dev"));
		assertEquals("R&D", u.findAttribute("dept"));
		JsonObject json = u.toJson(new String[]{"hr"});
		assertEquals("R&D", ((Map<?,?>)((Map<?,?>)json.get(User.ATTR_PROVIDERS)).get("hr")).get("dept"));
		assertEquals(Arrays.asList("[Editor]"), json.get(User.ATTR_ROLES));
		assertSame(u, svc.findUser(JANE.toUpperCase()));
		assertEquals("John Smith", svc.findUser(JOHN).getCn());
		assertNull(svc.findUser(NOBODY));
		assertNull(svc.findUser(NOBODY));
	}

	@Test
	public void findUsersKeepsOrderAndCache() throws Exception {
		User jane = svc.findUser(JANE);
		User[] users = svc.findUsers(new String[]{JOHN, NOBODY, JANE});
		assertEquals(JOHN, users[0].getDn());
		assertNull(users[1]);
		assertSame(jane, users[2]);
		assertSame(users[0], svc.findUser(JOHN));
	}

	@Test
	public void findUsersGivesUnknownPlaceholder() throws Exception {
		svc = new UserServiceHttp(svc.getHttpClient()) {
			@Override
			protected UserImpl _createUnknownUser(String dn) {
				return new UserImpl(dn);
			}
		};
		User[] users = svc.findUsers(new String[]{NOBODY});
		assertEquals(NOBODY, users[0].getDn());
		assertSame(users[0], svc.findUser(NOBODY));
	}

	@Test
	public void findUserByLoginIdUsesCache() throws Exception {
		final int[] loaded = new int[2];
		svc.setEventHandler(new UserServiceImpl.EventHandler() {
			@Override
			public void onLoadedFromSource(UserServiceImpl s, UserImpl user) {
				loaded[0]++;
			}
			@Override
			public void onLoadedFromMemoryCache(UserServiceImpl s, UserImpl user) {
				loaded[1]++;
			}
		});
		User u = svc.findUserByLoginId(JANE);
		assertEquals(JANE, svc.getLogingIdMapping(JANE));
		assertSame(u, svc.findUserByLoginId(JANE));
		assertArrayEquals(new int[]{1, 1}, loaded);
		assertNull(svc.findUserByLoginId(NOBODY));
		assertNull(svc.getLogingIdMapping(NOBODY));
	}

	@Test
	public void queryAndTypeAhead() throws Exception {
		List<Map<String,Object>> rows = svc.query("(&(email=*@example.com)(!(cn=Bob*)))", new String[]{"dn", "title"}, 1, 1, null);
		assertEquals(1, rows.size());
		assertEquals(JOHN, rows.get(0).get("dn"));
		assertEquals("Manager", rows.get(0).get("title"));
		assertEquals(2, rows.get(0).size());
		rows = svc.typeAhead("bo", new String[]{"cn"}, 0, 0, null);
		assertEquals(Collections.singletonList(Collections.singletonMap("cn", "Bob Stone")), rows);
	}

	@Test
	public void userContent() throws Exception {
		User u = svc.findUser(JANE);
		HttpBinaryData photo = u.getContent(User.CONTENT_PHOTO);
		assertEquals("image/jpeg", photo.getHeaderMimeType());
		assertArrayEquals(new byte[]{1, 2, 3}, read(photo));
		assertArrayEquals("BADGE".getBytes("UTF-8"), read(u.findContent("badge")));
		assertNull(u.getContent(User.CONTENT_PAYLOAD));
	}

	@Test
	public void nameOperator() throws Exception {
		Platform.registerService(UserService.class, svc);
		try {
			Map<String,Object> doc = Collections.singletonMap("owner", (Object)JANE.toUpperCase());
			assertEquals("Jane Doe", eval("{\"$name\":\"$owner\"}", doc));
			assertEquals(JANE, eval("{\"$name\":[\"$owner\",\"DN\"]}", doc));
			assertEquals("jane@example.com", eval("{\"$name\":[\"$owner\",\"email\"]}", doc));
			assertEquals("john.doe", eval("{\"$name\":\"john.doe\"}", doc));
		} finally {
			Platform.registerService(UserService.class, null);
		}
	}

	private static Object eval(String query, Object doc) throws Exception {
		return new QueryParser().parse(query).evaluate(new QueryContext(doc), doc);
	}

	private static byte[] read(HttpBinaryData data) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		data.writeTo(os);
		return os.toByteArray();
	}
}
