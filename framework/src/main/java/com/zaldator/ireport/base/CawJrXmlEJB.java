package com.zaldator.ireport.base;

import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import java.io.File;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/** Keeps the report templates (jrxml files) of the print formats in the file store. */
@Stateless(name = "CawJrXmlEJB")
@LocalBean
public class CawJrXmlEJB {

    /** Stores the file at path; returns its file id, 0 when it is missing or can't be stored. */
    public long uploadByPath(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() == 0) {
            return 0;
        }
        try {
            FileLocal fileEJB = JNDILocator.getInstance().lookupEJB("FileEJB", FileLocal.class);
            Response res = fileEJB.uploadFile(file, file.getName());
            return res != null && res.getStatus() == Response.Status.OK.getStatusCode() ? ConvertLib.toLong(res.getEntity()) : 0;
        } catch (Exception e) {
            CawLog.logException(e);
            return 0;
        }
    }
}
