/*
 * Gson-filled result of apk/version; versionInfo carries the server's version text.
 */
package com.project.diagsys.bean;

public class ApkVersion {
    private String versionInfo;

    public String getVersionInfo() {
        return versionInfo;
    }
}
