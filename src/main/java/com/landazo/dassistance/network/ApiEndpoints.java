/*
 * Builds every server URL once, when the class loads. The port depends on the debuggable flag, and
 * the host can be overridden by a system property.
 */
package com.landazo.dassistance.network;

import com.landazo.dassistance.application.SmartPhoneApplication;

public class ApiEndpoints {
    /**
     * The flag is read only once, so a later change to it does not move the port.
     */
    private static final String port = SmartPhoneApplication.isDebuggable() ? "8888" : "9999";
    private static final String host = System.getProperty("api.host", "api.service.example");
    private static final String baseUrl = "http://" + host + ":" + port;

    public static final String usersUrl = baseUrl + "/api/users";
    /**
     * These entries end in a slash so that a path segment can be appended. userUrl and
     * userDetailUrl hold the same string.
     */
    public static final String userUrl = baseUrl + "/api/users/";
    public static final String userDetailUrl = baseUrl + "/api/users/";
    public static final String logsUrl = baseUrl + "/api/logs";
    public static final String versionsUrl = baseUrl + "/api/versions";
    public static final String dailySummaryUrl = baseUrl + "/api/summarys/daily/";
    public static final String weeklySummaryUrl = baseUrl + "/api/summarys/weekly/";
    public static final String manufacturerUrl = baseUrl + "/api/manufacturer";
    public static final String carListUrl = baseUrl + "/api/carlist/";
}
