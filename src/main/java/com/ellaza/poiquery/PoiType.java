/*
 * A mutable node of the POI type tree, with its fields left unset until filled.
 */
package com.ellaza.poiquery;

/**
 * POI类型树的一个节点，由PoiTypeManager.getObjectById返回。<br>
 */
public class PoiType {
    /** 节点索引 */
    public int id;
    /** 类型编码 */
    public int typeCode;
    /** 类型名称 */
    public String name;

    public PoiType() {
    }
}
