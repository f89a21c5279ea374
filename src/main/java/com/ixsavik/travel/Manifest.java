/*
 * Holds a permission name string as a constant for lookup elsewhere.
 */
package com.ixsavik.travel;

public final class Manifest {
    public static final class permission {
        public static final String travel = "getui.permission.GetuiService.com.ixsavik.travel";
    }
}
