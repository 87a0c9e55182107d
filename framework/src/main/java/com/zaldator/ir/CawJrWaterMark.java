package com.zaldator.ir;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The watermark images a report may print, by the state they mark (such as "expired"). */
public class CawJrWaterMark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> marks = new HashMap<>();

    public void putWarkMark(String key, String imgCode) {
        marks.put(key, imgCode);
    }

    /** The image code of the watermark for a state, null when there is none. */
    public String getWarkMark(String key) {
        return marks.get(key);
    }
}
