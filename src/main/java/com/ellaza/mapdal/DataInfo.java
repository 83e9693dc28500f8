/*
 * Public fields and an empty constructor; both fields start as null.
 */
package com.ellaza.mapdal;

/**
 * License details of one data set, as the native license module reports them (Auth.getDataInfo
 * fills an object passed in; Auth.getAllDataInfo returns one per licensed data set).
 */
public class DataInfo {
    // 数据ID
    public String dataId;
    // 授权的数据版本 (数据时间+数据版本号)
    public NaviDataVersion version;

    public DataInfo() {
    }
}
