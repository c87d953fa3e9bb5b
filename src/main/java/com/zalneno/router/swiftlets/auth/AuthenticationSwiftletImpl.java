/*
 * Serves logins from a configuration that holds a global switch, a list of users with a password
 * and a group name, and a list of resource limit groups with producer and consumer maxima;
 * getConfigurationTemplate describes that layout. startup keeps the live Configuration that every
 * lookup reads, so it must run before any other call. createActiveLogin resolves the user's group,
 * reuses one ResourceLimitGroup object per group name from a shared map, refreshes that object's
 * limits from the configuration on each login, and wraps it in an ActiveLogin. shutdown empties
 * the map of cached groups.
 */
package com.zalneno.router.swiftlets.auth;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.mgmt.MetaData;
import com.zalneno.mgmt.Property;
import com.zalneno.swiftlet.SwiftletException;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.auth.ResourceLimitGroup;

import java.util.HashMap;

/**
 * 认证服务：用户、密码和资源限制组。用户和组在每次登录时读取，运行中的修改立即生效
 */
public class AuthenticationSwiftletImpl extends AuthenticationSwiftlet {
	/**
	 * The default value of a user's resourcelimitgroup, and the group of an unknown user when
	 * authentication is off.
	 */
	static final String PUBLIC_GROUP = "public";

	Configuration config = null;
	HashMap groups = new HashMap(); // name -> ResourceLimitGroup, shared by all logins of the group

	public Configuration getConfigurationTemplate() {
		MetaData meta = new MetaData("认证子服务", "示例企业", "2.0.0", "用户认证和资源限制");
		meta.setName("sys$authentication");
		meta.setClassName("com.zalneno.router.swiftlets.auth.AuthenticationSwiftletImpl");
		Configuration template = new Configuration(meta);
		Property prop = new Property("authentication.enabled");
		prop.setType(Boolean.class);
		prop.setDisplayName("启用认证");
		prop.setDescription("启用用户认证");
		prop.setDefaultValue(Boolean.FALSE);
		template.addProperty(prop.getName(), prop);

		// The user entity is the template of the users list; each user entry is named by the user
		// name, which getUser looks up.
		Entity entity = new Entity("users", "用户", "用户定义", null);
		prop = new Property("password");
		prop.setType(String.class);
		prop.setDisplayName("密码");
		prop.setDescription("用户的密码");
		entity.addProperty(prop.getName(), prop);
		prop = new Property("resourcelimitgroup");
		prop.setType(String.class);
		prop.setDisplayName("资源限制组");
		prop.setDescription("用户所属的资源限制组");
		prop.setDefaultValue(PUBLIC_GROUP);
		entity.addProperty(prop.getName(), prop);
		template.addEntity(new EntityList("users", "用户", "用户定义", null, entity));

		entity = new Entity("resourcelimitgroups", "资源限制组", "资源限制组定义", null);
		prop = new Property("maxproducers");
		prop.setType(Integer.class);
		prop.setDisplayName("最大生产者数");
		prop.setDescription("组内所有登录的最大生产者数 (-1 = 无限制)");
		// A value of -1 means no limit, the same value createActiveLogin sets for a group that is
		// missing from the list.
		prop.setDefaultValue(new Integer(-1));
		entity.addProperty(prop.getName(), prop);
		prop = new Property("maxconsumers");
		prop.setType(Integer.class);
		prop.setDisplayName("最大消费者数");
		prop.setDescription("组内所有登录的最大消费者数 (-1 = 无限制)");
		prop.setDefaultValue(new Integer(-1));
		entity.addProperty(prop.getName(), prop);
		template.addEntity(new EntityList("resourcelimitgroups", "资源限制组", "资源限制组定义", null, entity));
		return template;
	}

	public boolean isAuthenticationEnabled() {
		// The value is read on every call, so switching authentication at runtime affects the next
		// connect or login; the Boolean cast relies on the property type set in the template.
		return ((Boolean) config.getProperty("authentication.enabled").getValue()).booleanValue();
	}

	Entity getUser(String userName) {
		// Returns null when the name is not in the users list; the callers turn that into an
		// unknown-user error or a public login.
		return config.getEntity("users").getEntity(userName);
	}

	AuthenticationException unknownUser(String userName) {
		return new AuthenticationException(new StringBuffer("Unknown user: ").append(userName).toString());
	}

	public String getPassword(String userName) throws AuthenticationException {
		Entity user = getUser(userName);
		if (user == null)
			throw unknownUser(userName);
		return (String) user.getProperty("password").getValue();
	}

	// with authentication off, an unknown user logs in to the group public
	public ActiveLogin createActiveLogin(String userName) throws AuthenticationException {
		Entity user = getUser(userName);
		if (user == null && isAuthenticationEnabled())
			throw unknownUser(userName);
		// Example: a user whose resourcelimitgroup is gold gets the group gold; an unknown user,
		// allowed only when authentication is off, gets public.
		String groupName = user == null ? PUBLIC_GROUP : (String) user.getProperty("resourcelimitgroup").getValue();
		Entity groupEntity = config.getEntity("resourcelimitgroups").getEntity(groupName);
		ResourceLimitGroup group;
		// The lookup and the insertion share one synchronized block, so two concurrent logins of
		// the same group always end up with the same object.
		synchronized (groups) {
			group = (ResourceLimitGroup) groups.get(groupName);
			if (group == null) {
				group = new ResourceLimitGroup(groupName);
				groups.put(groupName, group);
			}
		}
		// a group not in the list has no limits
		if (groupEntity == null)
			group.setLimits(-1, -1);
		else
			group.setLimits(((Integer) groupEntity.getProperty("maxproducers").getValue()).intValue(), ((Integer) groupEntity.getProperty("maxconsumers").getValue()).intValue());
		// The limits were set on the shared group object, so they apply to every login of that
		// group, including earlier ones.
		return new ActiveLogin(userName, group);
	}

	protected void startup(Configuration config) throws SwiftletException {
		// Only stores the configuration; the group map fills lazily in createActiveLogin.
		this.config = config;
	}

	protected void shutdown() throws SwiftletException {
		synchronized (groups) {
			// After this, the next logins create new group objects, while ActiveLogins made
			// earlier keep the old ones.
			groups.clear();
		}
	}
}
