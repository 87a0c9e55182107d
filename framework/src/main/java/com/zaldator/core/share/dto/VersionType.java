package com.zaldator.core.share.dto;

import java.io.Serializable;

/**
 * How a module numbers the revisions of its records: the update type (ManualUpdate when users
 * raise the revision themselves) and the sequence the revisions follow ("A" or "a": letters,
 * otherwise numbers).
 */
public class VersionType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final String sequenceType;

    public VersionType(String type, String sequenceType) {
        this.type = type;
        this.sequenceType = sequenceType;
    }

    public String getType() {
        return type;
    }

    public String getSequenceType() {
        return sequenceType;
    }

    /** The revision after current in the sequence (the first one when current is empty): 1, 2, ... or A, B, ... Z, AA, AB ... */
    public static String getNextSequence(String current, String sequenceType) {
        boolean letters = sequenceType != null && sequenceType.trim().toLowerCase().startsWith("a");
        boolean lower = letters && sequenceType.trim().startsWith("a");
        String cur = current == null ? "" : current.trim();
        if (!letters) {
            return cur.isEmpty() ? "1" : String.valueOf(Long.parseLong(cur) + 1);
        }
        if (cur.isEmpty()) {
            return lower ? "a" : "A";
        }
        char[] chars = cur.toUpperCase().toCharArray();
        int i = chars.length - 1;
        while (i >= 0 && chars[i] == 'Z') {
            chars[i--] = 'A';
        }
        String next = i < 0 ? "A" + new String(chars) : new String(chars, 0, i) + (char) (chars[i] + 1) + new String(chars, i + 1, chars.length - i - 1);
        return lower ? next.toLowerCase() : next;
    }
}
