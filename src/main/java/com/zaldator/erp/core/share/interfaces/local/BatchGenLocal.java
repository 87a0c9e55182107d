/*
 * Saves and reads user-defined columns as fastjson arrays; saving reports success as a boolean.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.alibaba.fastjson.JSONArray;

public interface BatchGenLocal {

    boolean saveUDFColumn(long objectId, String moduleName, JSONArray jsonColumns);

    JSONArray getUDFColumn(long headerId, String objectName);
}
