/*
 * Saves and reads UDF column data, as a fastjson array, for a record id and module type.
 */
package com.zaldator.erp.root.share.interfaces.local;

import com.alibaba.fastjson.JSONArray;

public interface CommonLocal {

  boolean saveUDFColumn(long id, String moduleType, JSONArray dataArray);

  JSONArray getUDFColumn(long id, String moduleType);
  
}
