/*
 * Declares barcode scanning and table-loading operations that return SqlTable results. Two
 * abstract methods must be implemented, while the four wider loadData and loadDataSet overloads
 * have default bodies that return null.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;

public interface BarcodeSettingLocal {
    SqlTable scanBarcode(long uId, String barcode);

    SqlTable loadData(long uId, long uuId, List<String> xmlList, List<String> voListStr);

    /**
     * Returns null unless an implementation overrides it, so callers using an implementation that
     * keeps this default must handle a null table.
     */
    default SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin) {
        return null;
    }


    default SqlTable loadData(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin, String descOrigin) {
        return null;
    }

    default List<SqlTable> loadDataSet(long uId, long beId, List<String> moduleList, List<String> searchSqlList,
                                       String upOrigin, String descOrigin) {
        return null;
    }

    default List<SqlTable> loadDataSet(long uId, long beId, List<String> moduleList, List<String> searchSqlList, String upOrigin,
                                       String descOrigin, String locOption) {
        return null;
    }

}
