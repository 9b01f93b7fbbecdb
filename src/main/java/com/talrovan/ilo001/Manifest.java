/*
 * Exposes the app's single custom permission name as a string constant.
 */
package com.talrovan.ilo001;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.talrovan.ilo001.permission.MAPS_RECEIVE";
    }
}
