package com.selletor.hexabine;

import java.security.Permission;

/**
 * Security manager that checks nothing; subclasses refuse what they override.
 */
public class NullSecurityManager extends SecurityManager {

    /**
     * Returning normally grants the permission; only a thrown SecurityException denies it.
     */
    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}
