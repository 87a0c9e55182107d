/*
 * Reads the watermark rows of grwatermark into WatermarkInfo beans, one per row, and keeps the
 * list in the sysObject cache under a fixed key. On later calls the list found in the cache is
 * returned and the table is not read.
 */
package com.zaldator.core.share.dto.apv;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.WatermarkInfo;

import java.util.ArrayList;
import java.util.List;

public class StatusCalcLib {

    private static final String CACHE = "sysObject";
    private static final String KEY = "sysObject.watermark";

    /** The watermarks of the global settings (table grwatermark), read once and kept in the sysObject cache. */
    public static List<WatermarkInfo> getWmList() {
        // A null result means nothing is cached under the key yet, so the table is read below.
        List<WatermarkInfo> list = CawCache.getObject(CACHE, KEY);
        if (list == null) {
            list = new ArrayList<>();
            SqlTable table = CawDs.getSqlResult("select * from grwatermark");
            // Rows are numbered from 1 to size() inclusive. A null query result gives an empty
            // list, and that empty list is cached all the same.
            for (int row = 1; table != null && row <= table.size(); row++) {
                WatermarkInfo info = new WatermarkInfo();
                info.setKey(table.getValueStr(row, "key"));
                info.setLangKey(table.getValueStr(row, "langKey"));
                info.setImgCode(table.getValueStr(row, "imgCode"));
                info.setExpired(table.getBoolean(row, "expired"));
                list.add(info);
            }
            CawCache.putObject(CACHE, KEY, list);
        }
        return list;
    }
}
