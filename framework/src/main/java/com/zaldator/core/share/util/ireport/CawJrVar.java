package com.zaldator.core.share.util.ireport;

import com.zaldator.UserDto;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.localinterface.ImageLocal;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ir.CawJrWaterMark;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;

/**
 * The variables a report reads besides its data (the "macvar" parameter): who prints, for which
 * company, in which language, the watermarks, and the messages and images it shows.
 */
public class CawJrVar implements Serializable {

    private static final long serialVersionUID = 1L;

    private UserDto user;
    private CawJrCompany company = new CawJrCompany();
    private CawJrWaterMark waterMark = new CawJrWaterMark();
    private String langCode = "en";
    private transient Object imageEJB;

    public CawJrVar() {
    }

    public CawJrVar(UserDto user, CawJrCompany company, CawJrWaterMark waterMark, String langCode) {
        this.user = user;
        this.company = company;
        this.waterMark = waterMark;
        this.langCode = langCode;
    }

    public UserDto getUser() {
        return user;
    }

    public CawJrCompany getCompany() {
        return company;
    }

    public void setCompany(CawJrCompany company) {
        this.company = company;
    }

    public CawJrWaterMark getWaterMark() {
        return waterMark;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public Object getImageEJB() {
        return imageEJB;
    }

    public void setImageEJB(Object imageEJB) {
        this.imageEJB = imageEJB;
    }

    /** A message in the report's language. */
    public String getMess(String messCode) {
        return CawGlobal.getMess(langCode, messCode);
    }

    public String getMess(String langCode, String messCode) {
        return CawGlobal.getMess(langCode, messCode);
    }

    /**
     * A stored image by its code, cut to its frame when type is PrtPhotoType.cutPhoto; null when
     * there is none or it can't be read.
     */
    public ByteArrayInputStream getImage(String imgCode, int type) {
        if (imgCode == null || imgCode.isEmpty()) {
            return null;
        }
        try {
            if (imageEJB == null) {
                imageEJB = JNDILocator.getInstance().lookupEJB("ImageEJB", ImageLocal.class);
            }
            File file = ((ImageLocal) imageEJB).getImage(imgCode, type == ReportBaseDto.PrtPhotoType.cutPhoto.getType());
            return file != null && file.exists() ? new ByteArrayInputStream(FileLib.getBytes(file)) : null;
        } catch (Exception e) {
            CawLog.logException(e);
            return null;
        }
    }
}
