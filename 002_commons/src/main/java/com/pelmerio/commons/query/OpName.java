/*
 * Query function that turns a login id into a user attribute. The first parameter is the login id;
 * the optional second one names the attribute and defaults to the common name.
 */
package com.pelmerio.commons.query;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.query.QueryContext;
import com.pelmerio.commons.json.query.QueryException;
import com.pelmerio.commons.json.query.nodes.Node;
import com.pelmerio.commons.json.query.nodes.func._Function;
import com.pelmerio.commons.security.acl.User;
import com.pelmerio.commons.security.acl.UserException;
import com.pelmerio.commons.security.acl.UserService;
import com.pelmerio.commons.util.StringUtil;

public class OpName extends _Function {
	public OpName(Node[] nodes) {
		super(nodes);
	}

	@Override
	public Object execute(QueryContext queryContext, Object contextValue) throws JsonException {
		String userId = getStringParam(queryContext,contextValue,0,null);
		// A null or empty id, or a login id with no matching user, is returned unchanged.
		if(StringUtil.isNotEmpty(userId)) {
			try {
				UserService svc = Platform.getService(UserService.class);
				User user = svc.findUserByLoginId(userId);
				if(user==null) {
					return userId;
				}
				String attr = getStringParam(queryContext,contextValue,1,User.ATTR_CN);
				// Names "cn" and "dn" match case-insensitively and use the dedicated getters; any
				// other name, such as "email", goes through getAttribute.
				if(attr.equalsIgnoreCase(User.ATTR_CN)) {
					return user.getCn();
				}
				if(attr.equalsIgnoreCase(User.ATTR_DN)) {
					return user.getDn();
				}
				return user.getAttribute(attr);
			} catch(UserException ex) {
				throw new QueryException(ex);
			}
		}
		return userId;
	}

}
