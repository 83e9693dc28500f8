package com.ellaza.mapdal;

/**
 * 导航数据的元数据，由引擎生成并经{@link NaviCore#getNaviDataMetadata(String)}返回。
 */
public final class NaviDataMetadata {
    /** Only the engine creates instances. */
    private NaviDataMetadata() {
    }
}
