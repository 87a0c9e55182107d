/*
 * Product unit queries that return SqlTable results. They cover usage checks for units,
 * transactions and dual units, and unit lists per product code selected by a query field. One
 * method checks unit effective dates by product id. The last two read a source table and field
 * name and return a Long-to-Long map or a list of tables.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

import java.util.List;
import java.util.Map;

public interface ProLocal {

    SqlTable chkUnitUsed(Long unitId);

    SqlTable chkTranUsed(Long relUsed, Long unitId);

    SqlTable chkDualUnitUsed(Long useDualUnit, Long uId);

    SqlTable getProcoInfo(String proCode, String queryField);

    SqlTable getProUnitList(String proCode, String queryField);

    SqlTable getProDualUnitList(String proCode, String queryField);

    SqlTable getMatchUnitList(String proCode, String queryField);

    SqlTable chkUnitEffDate(Long proId);

    Map<Long, Long> getDualUnitMap(Long beId, SqlTable tblSrc, String fldSrc);

    List<SqlTable> getDefDualUnit(Long beId, SqlTable tblSrc, String fldSrc);
}
