/*
 * Starts a router that has only logging and authentication, then checks passwords, logins and
 * resource limit groups through the AuthenticationSwiftlet. Each test writes its own properties
 * file and starts the router, and tearDown shuts the router down, so no state passes from one test
 * to the next. Two tests also edit the running configuration, through its users and
 * resourcelimitgroups entities, and check that the next login sees the change.
 */
package com.zalneno.router.swiftlets.auth;

import com.zalneno.mgmt.Configuration;
import com.zalneno.mgmt.Entity;
import com.zalneno.mgmt.EntityList;
import com.zalneno.swiftlet.SwiftletManager;
import com.zalneno.swiftlet.auth.ActiveLogin;
import com.zalneno.swiftlet.auth.AuthenticationException;
import com.zalneno.swiftlet.auth.AuthenticationSwiftlet;
import com.zalneno.swiftlet.auth.ResourceLimitException;
import com.zalneno.swiftlet.auth.ResourceLimitGroup;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;

public class AuthenticationSwiftletImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SwiftletManager.getInstance().shutdown();
	}

	/**
	 * Two users share group small, only one of them has a password, group public allows one
	 * consumer and small allows one producer; limits that are not set do not stop the counters.
	 */
	AuthenticationSwiftlet start(boolean enabled) throws Exception {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write("swiftlets.names=sys$log,sys$authentication\n"
			+ "swiftlets.sys$log.class=com.zalneno.router.swiftlets.log.LogSwiftletImpl\n"
			+ "swiftlets.sys$authentication.class=com.zalneno.router.swiftlets.auth.AuthenticationSwiftletImpl\n"
			+ "sys$authentication.authentication.enabled=" + enabled + "\n"
			+ "sys$authentication.users.names=alice,bob\n"
			+ "sys$authentication.users.alice.password=secret\n"
			+ "sys$authentication.users.alice.resourcelimitgroup=small\n"
			+ "sys$authentication.users.bob.resourcelimitgroup=small\n"
			+ "sys$authentication.resourcelimitgroups.names=public,small\n"
			+ "sys$authentication.resourcelimitgroups.public.maxconsumers=1\n"
			+ "sys$authentication.resourcelimitgroups.small.maxproducers=1\n");
		w.close();
		SwiftletManager.getInstance().startRouter(f.getPath());
		return (AuthenticationSwiftlet) SwiftletManager.getInstance().getSwiftlet("sys$authentication");
	}

	@Test
	public void authenticationOnGivesPasswordsAndRefusesUnknownUsers() throws Exception {
		AuthenticationSwiftlet auth = start(true);
		assertTrue(auth.isAuthenticationEnabled());
		assertEquals("secret", auth.getPassword("alice"));
		// With authentication on, a name that is not configured makes both getPassword and
		// createActiveLogin throw AuthenticationException.
		assertNotNull(auth.createActiveLogin("alice"));
		try {
			auth.getPassword("mallory");
			fail();
		} catch (AuthenticationException e) {
		}
		try {
			auth.createActiveLogin("mallory");
			fail();
		} catch (AuthenticationException e) {
		}
		// a user added to the running router logs in at once
		Configuration config = SwiftletManager.getInstance().getConfigurations()[1];
		EntityList users = (EntityList) config.getEntity("users");
		Entity carol = users.createEntity();
		carol.setName("carol");
		users.addEntity(carol);
		// The added user has no password property set, so getPassword returns null even though the
		// login succeeds.
		assertNotNull(auth.createActiveLogin("carol"));
		assertNull(auth.getPassword("carol"));
	}

	@Test
	public void authenticationOffLogsAnyNameInToPublic() throws Exception {
		AuthenticationSwiftlet auth = start(false);
		// With authentication off, any name, even null, gets the same public group, whose
		// maxconsumers of 1 makes the second incConsumers throw.
		ResourceLimitGroup group = auth.createActiveLogin("nobody").getResourceLimitGroup();
		assertSame(group, auth.createActiveLogin(null).getResourceLimitGroup());
		group.incConsumers();
		try {
			group.incConsumers();
			fail();
		} catch (ResourceLimitException e) {
		}
		try {
			auth.getPassword("nobody");
			fail();
		} catch (AuthenticationException e) {
		}
	}

	@Test
	public void groupLimitsAreSharedByItsLogins() throws Exception {
		AuthenticationSwiftlet auth = start(false);
		ActiveLogin a = auth.createActiveLogin("alice");
		ActiveLogin b = auth.createActiveLogin("bob");
		// Both logins share group small, so its single producer slot counts for both: after a
		// takes it, b is refused until a releases it.
		a.getResourceLimitGroup().incProducers();
		try {
			b.getResourceLimitGroup().incProducers();
			fail();
		} catch (ResourceLimitException e) {
		}
		a.getResourceLimitGroup().decProducers();
		b.getResourceLimitGroup().incProducers();
		// -1: no consumer limit
		for (int i = 0; i < 3; i++)
			b.getResourceLimitGroup().incConsumers();
		// a limit changed, or a group removed, in the running router counts at the next login
		Configuration config = SwiftletManager.getInstance().getConfigurations()[1];
		Entity small = config.getEntity("resourcelimitgroups").getEntity("small");
		small.getProperty("maxproducers").setValue(new Integer(2));
		// After maxproducers is raised to 2, a new login can take a producer while b still holds
		// one.
		auth.createActiveLogin("alice").getResourceLimitGroup().incProducers();
		config.getEntity("resourcelimitgroups").removeEntity(small);
		// With small removed, this login takes three producers without a ResourceLimitException,
		// so the old limit of 1 no longer applies to it.
		ResourceLimitGroup group = auth.createActiveLogin("bob").getResourceLimitGroup();
		for (int i = 0; i < 3; i++)
			group.incProducers();
	}
}
