/*
 * Fixed sets of field keys, one per kind of search lookup. Each constant builds its key list once,
 * in the given order.
 */
package com.zaldator.erp.core.ejb.util.erpphone;

import java.util.ArrayList;
import java.util.List;

public enum CoreMerpSearchKey implements CoreISearchKey {

  search("code", "desc"),
  search_cus("code", "desc","telCountry", "telArea", "tel", "email", "webSite", "ad1", "ad2", "ad3", "ad4", "beId"),
  search_ven("code", "desc","telCountry", "telArea", "tel", "email", "webSite", "ad1", "ad2", "ad3", "ad4", "beId"),
  search_man("man", "telCountry", "telArea", "tel", "email", "position"),
  search_qu("code", "tDate", "mainqu.cusId.cus.code", "mainqu.cusId.cus.desc", "mainqu.curId.cur.code"),
  search_pro("code", "desc", "dDesc", "pro.seriesId.series.code", "pro.seriesId.series.desc", "beId");

  List<String> searchKeys = new ArrayList<>();

  CoreMerpSearchKey(String... keys){
    for (String key : keys){
      searchKeys.add(key);
    }
  }

  /**
   * The same ArrayList is returned on every call. Since enum constants are shared, a caller that
   * modifies the list changes it for every later caller.
   */
  @Override
  public List<String> getKeys() {
    return searchKeys;
  }
}
