/*
 * Named sets of field names for keyword search; each constant's list is passed as the key list to
 * MerpSearchUtil.genFilterDto (for example, handleFormatCond uses search for product code and
 * description). Dotted keys such as mainqu.cusId.cus.code are paths into related structures.
 */
package com.zaldator.erp.trdg.ejb.util.erpphone;

import java.util.ArrayList;
import java.util.List;

public enum MerpSearchKey implements ISearchKey {
    search("code", "desc"),
    search_cus("code", "desc", "telCountry", "telArea", "tel", "email", "webSite", "ad1", "ad2", "ad3", "ad4", "beId"),
    search_ven("code", "desc", "telCountry", "telArea", "tel", "email", "webSite", "ad1", "ad2", "ad3", "ad4", "beId"),
    search_man("man", "telCountry", "telArea", "tel", "email", "position"),
    search_qu("code", "tDate", "mainqu.cusId.cus.code", "mainqu.cusId.cus.desc", "mainqu.curId.cur.code"),
    search_pro("code", "desc", "dDesc", "pro.seriesId.series.code", "pro.seriesId.series.desc", "beId")
    ;

    /**
     * The field initializer runs before this body, so searchKeys already exists when the keys are
     * added in their declared order.
     */
    MerpSearchKey(String...keys) {
        for (String key: keys) {
            searchKeys.add(key);
        }
    }

    List<String> searchKeys = new ArrayList<>();

    /**
     * Returns the constant's own list rather than a copy, so any change a caller makes is seen by
     * every later user of that constant.
     */
    public List<String> getKeys() {
        return searchKeys;
    }
}
