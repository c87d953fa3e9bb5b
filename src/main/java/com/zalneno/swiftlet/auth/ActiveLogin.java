/*
 * Records a user's login: the group that its resource counts go to, and the login time in epoch
 * milliseconds, taken when the object is made.
 */
package com.zalneno.swiftlet.auth;

/**
 * A client's login: its producers and consumers count against its resource limit group.
 */
public class ActiveLogin {
	String userName = null;
	long loginTime = 0;
	ResourceLimitGroup resourceLimitGroup = null;

	public ActiveLogin(String userName, ResourceLimitGroup resourceLimitGroup) {
		this.userName = userName;
		this.resourceLimitGroup = resourceLimitGroup;
		loginTime = System.currentTimeMillis();
	}

	public long getLoginTime() {
		return loginTime;
	}

	public ResourceLimitGroup getResourceLimitGroup() {
		return resourceLimitGroup;
	}
}
