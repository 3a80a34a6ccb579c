/*
 * Holds a fixed list of Android package names in a public static array that callers may read or
 * overwrite.
 */
package com.landazo.dassistance.utility;

public class NaviApps {
    public static final String tag = NaviApps.class.getSimpleName();
    public static String[] naviPackages = {
            "kr.mappers.AtlanSmart",
            "com.locnall.KimGiSa",
            "com.lguplus.navi",
            "com.lguplus.navi.das",
            "com.mnsoft.lgunavi"
    };
}
