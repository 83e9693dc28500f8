/*
 * Plain holder tying a GUID to its signature and to the comma-separated callers that used it. Both
 * constructors only set the public fields, and the empty one leaves all three null.
 */
package com.ellaza.android.guid;

/**
 * GUID及其签名、使用过它的调用方
 */
public class GuidInfo {

    public String guid;

    /** Hash of guid, callerId and the salt, set by GuidStore.saveGuid. */
    public String sign;

    /** Callers that have used the GUID, separated by ','. */
    public String callerId;

    public GuidInfo() {
    }

    public GuidInfo(String guid, String sign, String callerId) {
        this.guid = guid;
        this.sign = sign;
        this.callerId = callerId;
    }
}
