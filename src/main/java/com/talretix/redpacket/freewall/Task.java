/*
 * Serializable data holder for one task entry. It stores a hash, a name, a package name, an
 * install URL, install point and time values, a type from the TYPE_ constants and a status from
 * the STATUS_ constants, along with a label, extra text, a signature and a priority. No setter
 * validates its argument.
 */
package com.talretix.redpacket.freewall;

import java.io.Serializable;

public class Task implements Serializable {
    /**
     * Type codes run from 0 to 3. setType accepts any int, and a new instance starts as
     * TYPE_INSTALL.
     */
    public static final int TYPE_INSTALL = 0;
    public static final int TYPE_OPEN = 1;
    public static final int TYPE_ACTIVE = 2;
    public static final int TYPE_REGISTER = 3;

    /**
     * status starts at the int default of 0, so a new task reads as STATUS_PENDING.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_DONE = 1;

    private String hash;
    private String name;
    private String packageName;
    private int installPoint;
    private int installTime;
    private String installUrl;
    private int status;
    private int type = TYPE_INSTALL;
 
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getInstallPoint() {
        return installPoint;
    }

    public void setInstallPoint(int installPoint) {
        this.installPoint = installPoint;
    }

    public int getInstallTime() {
        return installTime;
    }

    public void setInstallTime(int installTime) {
        this.installTime = installTime;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The output covers only the first eight fields. label, extra, signature and priority are left
     * out.
     */
    @Override
    public String toString() {
        return "Task{" + "type=" + type + ", hash='" + hash + '\'' + ", name='" + name + '\'' + ", packageName='"
                + packageName + '\'' + ", installPoint=" + installPoint + ", installTime=" + installTime
                + ", installUrl='" + installUrl + '\'' + ", status=" + status + '}';
    }

    /**
     * label and signature are package-private, so classes in this package can access them without
     * the getters.
     */
    String label;
    private String extra;
    String signature;
    private int priority;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
