package com.zaldator.core.share.util;

import com.zaldator.core.share.lib.CawLib;

/** Shared helpers of the approval (workflow) side: the key that an approval QR code carries. */
public class BpmShareUtil {

    /**
     * The key of a record's approval QR code: its class, its id and the extra key, joined by "|",
     * then the MD5 of those and the program's id (caw.id), which tells a key this program made.
     */
    public static String genQrCodeKey(String fullCls, long recordId, String extraKey) {
        String key = fullCls + "|" + recordId + "|" + (extraKey == null ? "" : extraKey);
        return key + "|" + CawLib.getMd5Str(key + "|" + CawLib.getCawId());
    }

    public enum CordchatRole {
        Guest, Member;

        public String getName() {
            return name();
        }
    }
}
