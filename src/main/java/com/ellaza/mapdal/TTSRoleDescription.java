/*
 * Immutable description of a speech voice; only the file name has a getter, which setRole reads,
 * while id, name and type appear only in toString.
 */
package com.ellaza.mapdal;

/**
 * TTS音色的描述。{@link TTSManager#setRole(TTSRoleDescription)}以其文件名选择音色，
 * 文件名为null表示默认音色。
 */
public final class TTSRoleDescription {
    private final int id;
    private final String name;
    private final String fileName;
    private final int type;

    public TTSRoleDescription(int id, String name, String fileName, int type) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "TTSRoleDescription [id=" + id + ", name=" + name + ", fileName=" + fileName + ", type=" + type + "]";
    }
}
