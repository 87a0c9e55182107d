/*
 * A serializable bean that StatusCalcLib fills from one grwatermark row: key, language key, image
 * code and the expired flag.
 */
package com.zaldator.core.share.dto.ge;

import java.io.Serializable;

/** A watermark printed on documents in a state (key, such as "expired"), per language, as an image. */
public class WatermarkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Text fields start as empty strings, so a bean never filled from a row still holds no null
     * strings.
     */
    private String key = "";
    private String langKey = "";
    private String imgCode = "";
    private boolean expired;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLangKey() {
        return langKey;
    }

    public void setLangKey(String langKey) {
        this.langKey = langKey;
    }

    public String getImgCode() {
        return imgCode;
    }

    public void setImgCode(String imgCode) {
        this.imgCode = imgCode;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

}
