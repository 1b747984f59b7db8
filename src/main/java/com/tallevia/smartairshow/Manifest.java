/*
 * Declares the app's custom permission name as a constant that code can use.
 */
package com.tallevia.smartairshow;

public final class Manifest {

    public static final class permission {
        /**
         * 小米推送相关权限
         */
        public static final String MIPUSH_RECEIVE = "com.tallevia.smartairshow.permission.MIPUSH_RECEIVE";
    }

}
