/*
 * Returns a user bound to an instance id, reusing a context that already has that id and otherwise
 * unwrapping it before calling wrapUser.
 */
package com.pelmerio.commons.security.acl;

import com.pelmerio.commons.util.StringUtil;

/**
 * Factory class for wrapping a user in a context object.
 *
 */
public class UserContextFactory {

    public final User getUserContext(User u, String instanceId) throws UserException {
        if (u instanceof UserContext) {
            UserContext ctx = (UserContext) u;
            if (StringUtil.equals(ctx.getInstanceId(), instanceId)) {
                return ctx;
            }
            u = ((UserContext) u).getWrapped();
        }
        if (StringUtil.isNotEmpty(instanceId)) {
            return wrapUser(u, instanceId);
        }
        return u;
    }

    /**
     * Hook for subclasses; by default the user is returned as is, with no wrapping.
     */
    protected User wrapUser(User u, String instanceId) throws UserException {
        return u;
    }

}
