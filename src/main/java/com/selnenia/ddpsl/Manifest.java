/*
 * Holds a custom permission name string as a constant.
 */
package com.selnenia.ddpsl;

public final class Manifest {

    public static final class permission {
        public static final String securelifecycle="com.selnenia.securelifecycle";
    }

}
