/*
 * Holds one resource name, set by a package-level or subclass constructor and read by its getter.
 */
package com.zalneno.router.swiftlets.auth;

/**
 * Holds a granted Resource Id
 */
public class ResourceGrant {

    String resourceName;

    protected ResourceGrant(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getResourceName() {
        return resourceName;
    }

}
