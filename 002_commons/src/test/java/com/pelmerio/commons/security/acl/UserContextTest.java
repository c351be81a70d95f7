/*
 * Checks that a UserContext adds per-instance groups and roles on top of a wrapped user without
 * changing that user. It also checks that the factory reuses, rewraps or unwraps contexts
 * depending on the instance id.
 */
package com.pelmerio.commons.security.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.commons.security.acl.impl.UserImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class UserContextTest {

	private final UserContextFactory factory = new UserContextFactory() {
		@Override
		protected User wrapUser(User u, String instanceId) {
			return new UserContext(u, instanceId);
		}
	};

	@Test
	public void contextAddsGroupsAndRoles() throws Exception {
		UserImpl user = new UserImpl("CN=Jane,O=Example", "Jane", Arrays.asList("Staff"), Arrays.asList("Reader"));
		UserContext ctx = (UserContext)factory.getUserContext(user, "app1");
		ctx.addGroup("Dev");
		ctx.addRoles(Arrays.asList("[Editor]"));
		assertTrue(ctx.hasGroup("Staff") && ctx.hasGroup("Dev") && ctx.hasRole("Reader") && ctx.hasRole("[Editor]"));
		// ACL checks ignore case and cover the dn, the added group, the added role and the wrapped
		// user's role.
		assertTrue(ctx.hasACLEntry("cn=jane,o=example") && ctx.hasACLEntry("DEV") && ctx.hasACLEntry("[editor]") && ctx.hasACLEntry("reader"));
		assertFalse(ctx.hasACLEntry("admins"));
		assertEquals(Collections.singleton("Dev"), ctx.getContextualGroups());
		assertFalse(user.hasGroup("Dev") || user.hasACLEntry("[editor]"));
		assertEquals(new HashSet<Object>(Arrays.asList("Staff", "Dev")), new HashSet<Object>((List<?>)ctx.toJson().get(User.ATTR_GROUPS)));
		// Asking for the same instance returns the same context. Another instance wraps the
		// underlying user rather than the context, so "Dev" is gone, and a null instance returns
		// the bare user.
		assertSame(ctx, factory.getUserContext(ctx, "app1"));
		UserContext other = (UserContext)factory.getUserContext(ctx, "app2");
		assertSame(user, other.getWrapped());
		assertFalse(other.hasGroup("Dev"));
		assertSame(user, factory.getUserContext(ctx, null));
	}
}
