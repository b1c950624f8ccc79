/*
 * Plain holder for one app row, filled through setters and read through getters, with no logic of
 * its own. It serves two sources: an installed package (names, version, install and update times)
 * and an APK file on storage (path, fileName), where apkStats compares the file's version with the
 * installed one. select is public and also has accessors, so list code may toggle it either way.
 */
package com.seltalia.wisdomclean.mvp.model;

/**
 * An installed app or an APK file on storage.
 * apkStats: -2 not installed, -1 the installed version is newer, 0 same version, 1 the file is newer.
 */
public class AppBean {
    private String name;
    private String packageName;
    private String versionName;
    private long firstInstallTime;
    private long lastUpdateTime;
    private String desc;
    private boolean haveAccess;
    private int timeType;
    /**
     * Public, and also reachable through isSelect/setSelect; both paths read and write this same
     * field.
     */
    public boolean select;
    private String path;
    private String fileName;
    /**
     * Held as text rather than a number, so any size formatting happens before the value is set.
     */
    private String codeSize;
    /**
     * Defaults to 0 until setApkStats runs, and 0 means "same version", so a row whose status was
     * never set reads as same-version.
     */
    private int apkStats;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public long getFirstInstallTime() { return firstInstallTime; }
    public void setFirstInstallTime(long firstInstallTime) { this.firstInstallTime = firstInstallTime; }
    public long getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public boolean isHaveAccess() { return haveAccess; }
    public void setHaveAccess(boolean haveAccess) { this.haveAccess = haveAccess; }
    public int getTimeType() { return timeType; }
    public void setTimeType(int timeType) { this.timeType = timeType; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getCodeSize() { return codeSize; }
    public void setCodeSize(String codeSize) { this.codeSize = codeSize; }
    public int getApkStats() { return apkStats; }
    public void setApkStats(int apkStats) { this.apkStats = apkStats; }
}
