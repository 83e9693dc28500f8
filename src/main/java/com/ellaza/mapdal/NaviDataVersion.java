/*
 * A plain holder for a data set's DateTime and three version numbers; every field is public and
 * mutable, so native code can write into an object it is given.
 */
package com.ellaza.mapdal;

/**
 * Version of a navigation data set: its data time plus its version numbers. The license module
 * compares these against what a license allows (see Auth.Error.dataVersionLimit and
 * Auth.Error.datatimeMismatch). Native code fills the fields of an object passed to it.
 */
public class NaviDataVersion {
    // 数据时间
    public DateTime dataTime;
    // 数据版本号
    public int majorVersion;
    public int minorVersion;
    public int buildVersion;

    /**
     * Stores dataTime as the same reference, so later changes to that DateTime show here.
     */
    public NaviDataVersion(DateTime dataTime, int majorVersion, int minorVersion, int buildVersion) {
        this.dataTime = dataTime;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.buildVersion = buildVersion;
    }
}
