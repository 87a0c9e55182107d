/*
 * Declares price-description and pack lookups that return SqlTable; all four members are abstract.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.trdg.share.entity.ProInfo;

import java.util.List;

public interface ProPriceLocal {

    SqlTable getProPriceDesc(String be_path_var, Long proid, Long cliid, Long uid, String currency_field_name, String tDate, String cur, ProInfo proInfo, String salesType);

    /**
     * The two getMultiProPriceDesc overloads differ in their later arguments: this one takes a
     * ProInfo list, the next a quotation table and a String array.
     */
    SqlTable getMultiProPriceDesc(String be_path_var, Long uId, Long pro_id, Long cli_id, String asat, String proids, String cur, List<ProInfo> proInfoList, String salesType);

    SqlTable getMultiProPriceDesc(String be_path_var, Long uId, Long proId, Long cliid, String tDate, String path_var_list, String cur, SqlTable quotation, String[] listed_path, String salesType);

    SqlTable getPropack(String proId);
}
