/*
 * Describes one navigation data package and its download items as immutable public fields. Both
 * constructors are private, so other classes cannot create instances with new. The instance
 * methods hand dataId to native queries for authorization, for the disk space needed to apply the
 * data and for per-item download errors. The overload taking a NaviDataDownload first maps the
 * object to its position in downloads and then uses the index form.
 */
package com.ellaza.mapdal;

/**
 * 导航数据实体。
 */
public class NaviDataEntity {
    /** 类行为日志标识 */
    private static final String TAG = "[NaviDataEntity]";

    /**
     * 导航数据实体中每一个下载地址的描述。
     */
    public static class NaviDataDownload {
        /** 数据的下载地址 */
        public final String url;
        /** 临时文件下载地址 */
        public final String tempPath;
        /** 大小(单位：byte) */
        public final int size;

        /**
         * Every field is final and set only here, so an item never changes after creation.
         */
        private NaviDataDownload(String url, String tempPath, int size) {
            this.url = url;
            this.tempPath = tempPath;
            this.size = size;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("NaviDataDownload [url=").append(url).append(", tempPath=").append(tempPath).append(", size=").append(size).append("]");
            return builder.toString();
        }
    }
    
    /**
     * 检测数据授权。
     * @param dataId 指定的数据id
     * @return 授权检测结果
     */
    private static native boolean nativeCheckDataAuth(String dataId);

    /**
     * 预计应用数据所需的磁盘空间。
     * @param dataId 指定的数据id
     * @return 返回预计数据占用的空间大小
     */
    private static native long nativeGetDiskSpaceForApply(String dataId);
    
    /**
     * 获取指定数据的下载错误情况。
     * @param dataId 指定的数据id
     * @param index 需要查看错误情况的下载任务在{@link #downloads}中的索引
     * @return 返回错误码
     */
    private static native int nativeCheckDownloadError(String dataId, int index);

    /** 名称 */
    public final String name;
    /** 数据id */
    public final String dataId;
    /** 是否有更新 */
    public final boolean hasUpdate;
    /** 是否有VIP权限 */
    public final boolean hasVipRight;
    /** 是否已经下载 */
    public final boolean hasLocalData;
    /** 当前的版本号 */
    public final int version;
    /** 简单的描述 */
    public final String description;
    /** 版本介绍 */
    public final String releaseNotes;
    /** 发布日期 */
    public final String releaseDate;
    /** 文件大小(单位：byte) */
    public final int size;
    /** VIP数据大小 */
    public final int vipSize;
    /** 最新数据的版本号 */
    public final int newVersion;
    /** 最新数据的简单描述 */
    public final String newDescription;
    /** 最新版本的的版本介绍 */
    public final String newReleaseNotes;
    /** 最新版本的发布日期 */
    public final String newReleaseDate;
    /** 下载大小 */
    public final int downloadSize;
    /** 需要下载的内容 */
    public final NaviDataDownload[] downloads;

    /**
     * The downloads array stored here is the one that checkDownloadError(NaviDataDownload)
     * searches, and its positions are the indexes the index form expects.
     */
    private NaviDataEntity(String name, String dataId, boolean hasUpdate, boolean hasVipRight, boolean hasLocalData, int version, String description, String releaseNotes, String releaseDate, int size,
            int vipSize, int newVersion, String newDescription, String newReleaseNotes, String newReleaseDate, int downloadSize, NaviDataDownload[] downloads) {
        super();
        this.name = name;
        this.dataId = dataId;
        this.hasUpdate = hasUpdate;
        this.hasVipRight = hasVipRight;
        this.hasLocalData = hasLocalData;
        this.version = version;
        this.description = description;
        this.releaseNotes = releaseNotes;
        this.releaseDate = releaseDate;
        this.size = size;
        this.vipSize = vipSize;
        this.newVersion = newVersion;
        this.newDescription = newDescription;
        this.newReleaseNotes = newReleaseNotes;
        this.newReleaseDate = newReleaseDate;
        this.downloadSize = downloadSize;
        this.downloads = downloads;
    }
    
    /**
     * 检测数据授权。
     * @return
     *          授权检测结果
     */
    public boolean checkDataAuth() {
        // Each call queries native again with dataId; nothing is cached on the object.
        return nativeCheckDataAuth(dataId);
    }

    /**
     * 预计应用数据所需的磁盘空间。
     * @return
     *          返回预计数据占用的空间大小
     */
    public long getDiskSpaceForApply() {
        // Returns whatever native reports for dataId at the time of the call; the result is not
        // stored.
        return nativeGetDiskSpaceForApply(dataId);
    }
    
    /**
     *  获取指定数据的下载错误情况。
     * @param index
     *          需要查看错误情况的下载任务的索引
     * @return
     *          返回错误码
     */
    public int checkDownloadError(int index) {
        // index is not range-checked here; native receives it together with dataId.
        return nativeCheckDownloadError(dataId, index);
    }
    
    /**
     *  获取指定数据的下载错误情况。
     * @param download
     *          指定需要查看错误情况的数据内容
     * @return
     *          返回错误码，未找到该下载内容时返回0
     */
    public int checkDownloadError(NaviDataDownload download) {
        // Matches by reference with ==, so only the very object held in downloads counts and an
        // equal-looking copy is not found. For example, the item stored at position 2 leads to
        // checkDownloadError(2). A null downloads array throws NullPointerException.
        for(int i = 0; i < downloads.length; ++i){
            if(downloads[i] == download){
                return checkDownloadError(i);
            }
        }
        
        // Reached when no element is the same object, returning 0 without any native call.
        return 0;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Lists every field except downloadSize and downloads.
        builder.append("NaviDataEntity [name=").append(name).append(", dataId=").append(dataId).append(", hasUpdate=").append(hasUpdate).append(", hasVipRight=").append(hasVipRight).append(", hasLocalData=")
                .append(hasLocalData).append(", version=").append(version).append(", description=").append(description).append(", releaseNotes=").append(releaseNotes).append(", releaseDate=").append(releaseDate)
                .append(", size=").append(size).append(", vipSize=").append(vipSize).append(", newVersion=").append(newVersion).append(", newDescription=").append(newDescription).append(", newReleaseNotes=")
                .append(newReleaseNotes).append(", newReleaseDate=").append(newReleaseDate).append("]");
        return builder.toString();
    }
}
