/*
 * A mutable set of settings that PoiQuery.init reads field by field; any field a caller leaves
 * unset reaches the engine as zero, or null for the callback and the rules path.
 */
package com.ellaza.poiquery;

/**
 * PoiQuery的初始化参数，由PoiQuery.init按字段原样传给引擎。<br>
 */
public class PoiQueryInitParams {
    /** 离线搜索期望使用的内存大小 */
    public int desiredMemorySize;
    /** 离线搜索的最大结果条数 */
    public int maxResultNumber;
    /** 周边搜索范围 */
    public int searchRange;
    /** 取值见PoiQuery.Mode */
    public int mode;
    /** 事件回调接口 */
    public PoiQuery.EventHandler callback;
    /** 每页结果条数 */
    public int pageSize;
    /** 沿途搜索时POI到路线的最大垂直距离 */
    public int maxOrthogonalDistance;
    /** 沿途搜索时沿路线的最大距离 */
    public int maxQueryDistance;
    /** 搜索规则文件路径 */
    public String rulesFilePath;

    public PoiQueryInitParams() {
    }
}
