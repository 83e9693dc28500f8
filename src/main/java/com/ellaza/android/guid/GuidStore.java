/*
 * Persists a signed GUID record in three places: a guid.cache XML file under the internal path,
 * the same under the external path from StoragePaths, and a private SharedPreferences file. Each
 * copy is read back separately so GUIDController can try them in turn. saveGuid computes the sign
 * from the guid, the callerId and the salt built by getSalt, and stores that same sign everywhere.
 * Loading does no checks of its own; validation against the sign happens in GUIDController, also
 * using getSalt, so both sides depend on the salt staying the same.
 */
package com.ellaza.android.guid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * 对guid的读取与存储操作
 */
public final class GuidStore {

    /**
     * Built on first use from encodedSalt and kept for the life of the process.
     */
    private static String cachedSalt;

    private static final short[] encodedSalt = { 0x50, 0x4c, 0x41, 0x43, 0x45, 0x48, 0x4f, 0x4c,
            0x44, 0x45, 0x52 };

    /**
     * 保存包含callerId的guid<br/>
     * 在内部存储卡和外部存储卡保存一份GUID,当内部存储卡能成功将GUID读出时 ,不去访问外部存储卡<br/>
     * 同时也将callerId、guid信息保存到SharedPreferences中，当文件读取guid失败时再去SharedPreferences中读取
     * 
     * @param context
     * @param guidInfo
     */
    protected static void saveGuid(Context context, GuidInfo guidInfo) {
        StringBuilder builder = new StringBuilder();
        builder.append(guidInfo.guid);
        builder.append(null == guidInfo.callerId ? "" : guidInfo.callerId);
        builder.append(getSalt());
        // The sign is written into the passed record, so the caller's in-memory copy matches what
        // is stored.
        guidInfo.sign = HashUtil.hash(builder.toString());

        boolean written = false;
        // 尝试将guid写入内置存储卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The internal-path file is written only when external storage reports MEDIA_MOUNTED.
            // Otherwise that copy is skipped and the log reports failure.
            written = writeGuidFile(StoragePaths.getInternalPath(context), guidInfo);
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log("将GUID写入内置SD卡" + (written ? "成功" : "失败"));
        }

        // Reset so the second log line reports only the result of the external write.
        written = false;
        // 将guid写入外置存储卡
        if (!TextUtils.isEmpty(StoragePaths.getExternalPath(context))) {
            written = writeGuidFile(StoragePaths.getExternalPath(context), guidInfo);
        }
        if (DebugLog.isEnabled()) {
            DebugLog.log("将GUID写入外置SD卡" + (written ? "成功" : "失败"));
        }

        // 将信息写入SharedPreferences
        SharedPreferences sp = context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("guid", guidInfo.guid);
        editor.putString("sign", guidInfo.sign);
        // When callerId is empty, a callerId saved earlier is removed, since the new sign
        // does not cover it.
        if (!TextUtils.isEmpty(guidInfo.callerId)) {
            editor.putString("callerId", guidInfo.callerId);
        } else {
            editor.remove("callerId");
        }
        // commit writes synchronously, but its result is ignored, so a failed preference write
        // goes unnoticed.
        editor.commit();
        if (DebugLog.isEnabled()) {
            DebugLog.log("将保存guid到SharedPreference中");
        }
    }

    /**
     * 从SharedPreference中获取GUID及相关信息
     * 
     * @param context
     */
    protected static GuidInfo loadGuidFromPrefs(Context context) {
        SharedPreferences sp = context.getSharedPreferences("mapbar_guid", Context.MODE_PRIVATE);
        GuidInfo guidInfo = null;
        // A record is returned whenever guid is non-empty, even if sign or callerId is missing. A
        // record without a matching sign then fails the check in GUIDController.
        String guid = sp.getString("guid", null);
        String sign = sp.getString("sign", null);
        String callerId = sp.getString("callerId", null);
        if (!TextUtils.isEmpty(guid)) {
            guidInfo = new GuidInfo(guid, sign, callerId);
        }

        if (DebugLog.isEnabled()) {
            if (TextUtils.isEmpty(guid)) {
                DebugLog.log("从SharedPreference获取GUID失败");
            } else {
                DebugLog.log("从SharedPreference获取GUID成功，GUID=" + guid);
            }
        }
        return guidInfo;
    }

    /**
     * 从外置存储卡中获取GUID及相关信息
     * 
     * @param context
     */
    protected static GuidInfo loadGuidFromExternal(Context context) {
        GuidInfo guidInfo = null;
        // With an empty external path nothing is read and null is returned.
        if (!TextUtils.isEmpty(StoragePaths.getExternalPath(context))) {
            guidInfo = readGuidFile(StoragePaths.getExternalPath(context));
        }
        if (DebugLog.isEnabled()) {
            if (guidInfo == null) {
                DebugLog.log("从外置存储卡获取GUID失败");
            } else {
                DebugLog.log("从外置存储卡获取GUID成功，GUID=" + guidInfo.guid);
            }
        }
        return guidInfo;
    }

    /**
     * 从内置存储卡中读取GUID及相关信息
     * 
     * @param context
     */
    protected static GuidInfo loadGuidFromInternal(Context context) {
        GuidInfo guidInfo = null;
        if (!TextUtils.isEmpty(StoragePaths.getInternalPath(context))) {
            guidInfo = readGuidFile(StoragePaths.getInternalPath(context));
        }
        if (DebugLog.isEnabled()) {
            if (guidInfo == null) {
                DebugLog.log("从内置存储卡获取GUID失败");
            } else {
                DebugLog.log("从内置存储卡获取GUID成功，GUID=" + guidInfo.guid);
            }
        }
        return guidInfo;
    }

    /**
     * 将GUID信息写入到path目录下的一个文件中<br/>
     * 采用xml格式存储<br>
     * 
     * @param path
     * @param guid
     */
    private static boolean writeGuidFile(String path, GuidInfo guid) {
        if (guid == null)
            return false;

        boolean success = true;
        FileOutputStream out = null;
        try {
            File dir = new File(path);
            // A plain file at the directory path is deleted so the directory can be created. If
            // mkdirs fails, opening the stream throws and the method returns false.
            if (dir.isFile()) {
                dir.delete();
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, "guid.cache");
            // The stream replaces any earlier guid.cache content.
            out = new FileOutputStream(file);
            // 初始化xml序列化器
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "guidInfo");
            serializer.startTag(null, "guid");
            serializer.text(guid.guid);
            serializer.endTag(null, "guid");
            serializer.startTag(null, "sign");
            serializer.text(guid.sign);
            serializer.endTag(null, "sign");
            // callerId is written only when non-empty, so reading it back leaves it null, which
            // isGuidValid treats as an empty string.
            if (!TextUtils.isEmpty(guid.callerId)) {
                serializer.startTag(null, "callerId");
                serializer.text(guid.callerId);
                serializer.endTag(null, "callerId");
            }
            serializer.endTag(null, "guidInfo");
            serializer.endDocument();
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while creating the directory, opening the file or serializing makes
            // the result false. An exception in close below is ignored.
            success = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }

    /**
     * 从path目录下读取并解析XML文件
     * 
     * @param path
     */
    private static GuidInfo readGuidFile(String path) {
        InputStream in = null;
        GuidInfo guid = null;

        try {
            // pullparser初始化
            XmlPullParser parser = Xml.newPullParser();
            File file = new File(path, "guid.cache");
            // A missing file returns null. The finally block still runs, with no stream to close.
            if (!file.exists())
                return null;
            in = new FileInputStream(file);
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("guidInfo".equals(parser.getName())) {
                            // The record exists only once a guidInfo tag is seen, so child tags
                            // before it are ignored, and a second guidInfo tag starts a fresh
                            // record.
                            guid = new GuidInfo();
                        } else if (guid != null) {
                            if ("guid".equals(parser.getName())) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the next() below moves past it.
                                guid.guid = parser.nextText();
                            } else if ("sign".equals(parser.getName())) {
                                guid.sign = parser.nextText();
                            } else if ("callerId".equals(parser.getName())) {
                                guid.callerId = parser.nextText();
                            }
                        }
                        break;

                    default:
                        break;

                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // A parse error still returns whatever was read so far, possibly a partly filled
            // record. Rejecting it is left to the sign check in GUIDController.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return guid;
    }

    /**
     * 由字符编码数组拼出盐
     */
    protected static String getSalt() {
        if (TextUtils.isEmpty(cachedSalt)) {
            StringBuilder builder = new StringBuilder();
            // Each short in encodedSalt becomes one char of the salt, in array order.
            for (short i : encodedSalt) {
                builder.append((char) i);
            }
            cachedSalt = builder.toString();
        }
        return cachedSalt;

    }
}
