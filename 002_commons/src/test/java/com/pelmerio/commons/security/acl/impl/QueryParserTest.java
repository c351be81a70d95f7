/*
 * Tests the LDAP-style filter parser on three in-memory users: and, or, not and wildcard matching,
 * comparison operators, hex escapes, rejection of malformed filters, and the normalized form with
 * attribute mapping.
 */
package com.pelmerio.commons.security.acl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;

import org.junit.Test;

public class QueryParserTest {

	private static final UserImpl JANE = user("Jane", "jane@example.com", "Engineer");
	private static final UserImpl JOE = user("Joe", "x", "Manager");
	private static final UserImpl BOB = user("Bob", "bob@example.com", null);

	private static UserImpl user(String cn, String email, String title) {
		UserImpl u = new UserImpl("cn="+cn+",o=example", cn, null, null);
		u.putAttribute(User.ATTR_EMAIL, email);
		u.putAttribute("title", title);
		return u;
	}

	private static boolean match(String query, UserImpl u) throws UserException {
		return QueryParser.parse(query).matchUser(u);
	}

	@Test
	public void filterMatchesUsers() throws Exception {
		// The first user matches because cn starts with j and email is not x; the second fails on
		// its email x, and the third fails on cn.
		QueryParser.Node n = QueryParser.parse("(&(cn=j*)(!(email=x)))");
		assertTrue(n.matchUser(JANE));
		assertFalse(n.matchUser(JOE));
		assertFalse(n.matchUser(BOB));
		assertTrue(match("(|(cn=*o*)(title=nobody))", BOB));
		assertFalse(match("(|(cn=*o*)(title=nobody))", JANE));
		// This matches only if the escape is decoded and the comparison ignores case, since the
		// filter writes .COM.
		assertTrue(match("(email=jane\\0x40example.COM)", JANE));
	}

	@Test
	public void comparisonOperators() throws Exception {
		// Comparisons ignore case, so engineer >= Engineer holds and MANAGER != Manager does not.
		assertTrue(match("(title>=engineer)", JANE));
		assertTrue(match("(title<=Engineer)", JANE));
		assertFalse(match("(title<Engineer)", JANE));
		assertFalse(match("(title>Engineer)", JANE));
		assertFalse(match("(title!=MANAGER)", JOE));
		// A null title counts as less than A.
		assertTrue(match("(title<A)", BOB));
	}

	@Test
	public void badQueriesAndNormalizedForm() throws Exception {
		// An empty value, a missing close parenthesis, a not without its own parentheses, a short
		// hex escape and trailing text each throw UserException.
		for(String q: new String[]{"(cn=)", "(cn=j", "(!cn=j)", "(email=a\\0x4)", "(cn=j))"}) {
			try {
				QueryParser.parse(q);
				fail(q);
			} catch(UserException expected) {
			}
		}
		QueryParser.FieldMapper mapper = new QueryParser.FieldMapper() {
			@Override
			public String mapAttribute(String attribute) {
				return attribute.equals("cn") ? "commonName" : attribute;
			}
		};
		// Normalizing drops whitespace and the outer parentheses, maps cn to commonName and keeps
		// escapes as written.
		assertEquals("&(commonName=j*)(!(email=a\\0x40b))", QueryParser.normalizeQuery(" ( & (cn=j*) (!(email=a\\0x40b)) ) ", mapper));
	}
}
