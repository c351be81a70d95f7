/*
 * Stand-in for the remote user directory and preferences REST server that UserServiceHttp and
 * PreferencesServiceHttp call. It is not part of the library: it serves tests and tries on
 * 127.0.0.1, with the users read from a JSON file and the preferences kept in memory.
 */
package com.pelmerio.stubs.directory;

import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonJavaFactory;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.impl.QueryParser;
import com.pelmerio.commons.security.acl.impl.UserImpl;
import com.pelmerio.commons.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Users are the objects of a JSON array, as the directory returns them ("dn", "cn", other
 * attributes, "_groups", "_roles", "_providers"), plus an optional "_content" object that maps a
 * content type to {"mimeType": ..., "base64": ...}. Provider data may hold its own "_content".
 */
public class DirectoryServer {

	private final List<JsonObject> users = new ArrayList<JsonObject>();
	private final Map<String,JsonObject> preferences = new HashMap<String,JsonObject>();
	private HttpServer server;

	public DirectoryServer(File usersFile) throws IOException, JsonException {
		try(InputStreamReader r = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
			for(Object o: (List<?>)JsonJavaFactory.instance.fromJson(r)) {
				users.add((JsonObject)o);
			}
		}
	}

	/**
	 * Starts listening on 127.0.0.1; port 0 takes a free port.
	 */
	public DirectoryServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		DirectoryServer s = new DirectoryServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Directory stand-in listening on http://127.0.0.1:"+s.getPort()+"/");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			List<String> path = new ArrayList<String>();
			for(String s: ex.getRequestURI().getRawPath().split("/")) {
				if(!s.isEmpty()) {
					path.add(URLDecoder.decode(s, "UTF-8"));
				}
			}
			Map<String,String> params = parseQuery(ex.getRequestURI().getRawQuery());
			String method = ex.getRequestMethod();
			int n = path.size();
			if(n==1 && path.get(0).equals("users") && method.equals("GET")) {
				sendJson(ex, findUsers((List<?>)JsonJavaFactory.instance.fromJson(params.get("ids"))));
			} else if(n==1 && path.get(0).equals("users") && method.equals("POST")) {
				sendJson(ex, findUsers((List<?>)JsonJavaFactory.instance.fromJson(new InputStreamReader(body(ex), StandardCharsets.UTF_8))));
			} else if(n==2 && path.get(0).equals("users") && method.equals("GET")) {
				JsonObject u = find(path.get(1));
				if(u!=null) {
					sendJson(ex, publicUser(u));
				} else {
					send(ex, 404, null, null);
				}
			} else if(n==4 && path.get(0).equals("users") && path.get(2).equals("content")) {
				sendContent(ex, path.get(1), params.get("provider"), path.get(3));
			} else if(n==4 && path.get(0).equals("users") && path.get(2).equals("preferences")) {
				handlePreferences(ex, path.get(1)+"/"+path.get(3), method);
			} else if(n==1 && (path.get(0).equals("query") || path.get(0).equals("typeahead"))) {
				String q = params.get("query");
				if(path.get(0).equals("typeahead") && q!=null) {
					q = "(|(cn="+q+"*)(dn="+q+"*))";
				}
				sendJson(ex, query(q, params));
			} else {
				send(ex, 404, null, null);
			}
		} catch(Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JsonObject find(String dn) {
		for(JsonObject u: users) {
			if(StringUtil.equalsIgnoreCase(dn, (String)u.get("dn"))) {
				return u;
			}
		}
		return null;
	}

	private JsonArray findUsers(List<?> ids) {
		JsonArray a = new JsonArray();
		for(Object id: ids) {
			JsonObject u = find((String)id);
			a.add(u!=null ? publicUser(u) : null);
		}
		return a;
	}

	/**
	 * The user without its binary content, in the providers too.
	 */
	private JsonObject publicUser(JsonObject u) {
		JsonObject o = new JsonObject(u);
		o.remove("_content");
		if(u.get("_providers")!=null) {
			JsonObject providers = new JsonObject();
			for(Map.Entry<String,Object> e: ((Map<String,Object>)u.get("_providers")).entrySet()) {
				JsonObject p = new JsonObject((Map<String,Object>)e.getValue());
				p.remove("_content");
				providers.put(e.getKey(), p);
			}
			o.put("_providers", providers);
		}
		return o;
	}

	private JsonArray query(String query, Map<String,String> params) throws UserException {
		QueryParser.Node node = StringUtil.isNotEmpty(query) ? QueryParser.parse(query) : null;
		String[] attributes = StringUtil.isNotEmpty(params.get("attributes")) ? params.get("attributes").split(",") : new String[]{"dn","cn"};
		int skip = params.get("skip")!=null ? Integer.parseInt(params.get("skip")) : 0;
		int limit = params.get("limit")!=null ? Integer.parseInt(params.get("limit")) : Integer.MAX_VALUE;
		JsonArray result = new JsonArray();
		for(JsonObject u: users) {
			UserImpl user = new UserImpl();
			user._getAttributes().putAll(u);
			if(node==null || node.matchUser(user)) {
				if(skip>0) {
					skip--;
				} else if(result.size()<limit) {
					JsonObject row = new JsonObject();
					for(String a: attributes) {
						row.put(a, u.get(a));
					}
					result.add(row);
				}
			}
		}
		return result;
	}

	private void sendContent(HttpExchange ex, String dn, String provider, String type) throws IOException {
		JsonObject u = find(dn);
		Map<String,Object> owner = u;
		if(u!=null && provider!=null) {
			Map<String,Object> providers = (Map<String,Object>)u.get("_providers");
			owner = providers!=null ? (Map<String,Object>)providers.get(provider) : null;
		}
		Map<String,Object> contents = owner!=null ? (Map<String,Object>)owner.get("_content") : null;
		Map<String,Object> content = contents!=null ? (Map<String,Object>)contents.get(type) : null;
		if(content==null) {
			send(ex, 404, null, null);
			return;
		}
		send(ex, 200, (String)content.get("mimeType"), Base64.getDecoder().decode((String)content.get("base64")));
	}

	private synchronized void handlePreferences(HttpExchange ex, String key, String method) throws IOException, JsonException {
		if(method.equals("GET")) {
			JsonObject p = preferences.get(key);
			if(p!=null) {
				sendJson(ex, p);
			} else {
				send(ex, 404, null, null);
			}
		} else if(method.equals("POST")) {
			// The body holds the changes: a null value removes the entry
			Map<String,Object> changes = (Map<String,Object>)JsonJavaFactory.instance.fromJson(new InputStreamReader(body(ex), StandardCharsets.UTF_8));
			JsonObject p = preferences.computeIfAbsent(key, k -> new JsonObject());
			for(Map.Entry<String,Object> e: changes.entrySet()) {
				if(e.getValue()!=null) {
					p.put(e.getKey(), e.getValue());
				} else {
					p.remove(e.getKey());
				}
			}
			send(ex, 204, null, null);
		} else if(method.equals("DELETE")) {
			send(ex, preferences.remove(key)!=null ? 204 : 404, null, null);
		} else {
			send(ex, 405, null, null);
		}
	}

	private static InputStream body(HttpExchange ex) throws IOException {
		InputStream is = ex.getRequestBody();
		if("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			is = new GZIPInputStream(is);
		}
		return is;
	}

	private static Map<String,String> parseQuery(String query) throws IOException {
		Map<String,String> params = new LinkedHashMap<String,String>();
		if(query!=null) {
			for(String p: query.split("&")) {
				int eq = p.indexOf('=');
				if(eq>0) {
					params.put(URLDecoder.decode(p.substring(0,eq),"UTF-8"), URLDecoder.decode(p.substring(eq+1),"UTF-8"));
				}
			}
		}
		return params;
	}

	private static void sendJson(HttpExchange ex, Object json) throws IOException, JsonException {
		send(ex, 200, "application/json; charset=utf-8", JsonJavaFactory.instance.toJson(json, true).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String mimeType, byte[] body) throws IOException {
		if(mimeType!=null) {
			ex.getResponseHeaders().set("Content-Type", mimeType);
		}
		ex.sendResponseHeaders(status, body!=null && body.length>0 ? body.length : -1);
		if(body!=null && body.length>0) {
			try(OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}
}
