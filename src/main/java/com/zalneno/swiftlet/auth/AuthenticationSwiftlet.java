/*
 * Swiftlet contract for logins: whether authentication is on, the password for a user, and an
 * ActiveLogin for a user who has logged in.
 */
package com.zalneno.swiftlet.auth;

import com.zalneno.swiftlet.Swiftlet;

public abstract class AuthenticationSwiftlet extends Swiftlet {
	public abstract boolean isAuthenticationEnabled();

	// the password a client's answer to the login challenge is checked against
	public abstract String getPassword(String userName) throws AuthenticationException;

	public abstract ActiveLogin createActiveLogin(String userName) throws AuthenticationException;
}
