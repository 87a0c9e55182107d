/*
 * Declares stock, lot and availability queries that return SqlTable results or lists of them.
 * Several overloads come in pairs where a default method forwards to an abstract one and fills the
 * trailing argument with a fixed value, so an implementation only has to supply the wider form.
 * Some defaults do no work unless overridden: one jviewAvailLvl and jviewComstk return null, and
 * updateComStock does nothing.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;
import java.util.Map;

public interface StockLocal {

    SqlTable getStkInfo(Long proId);

    SqlTable getStkInfo(Long proId,List<String> lotList);

    SqlTable getStkInfo(List<String> sqlList);

    SqlTable getSt_stock(Long beId, Long proId, String lotno, String locId, String asAt);

    SqlTable chkDupSt(Long beId, Long proId, String lotno, String group, String asAt);

    SqlTable updateMove(long tranId, String locId, String asAt);

    SqlTable chkLotnoUsed(Long proId, String eventKey);

    SqlTable getProStkList(String beId, String proNo, String dummy, String asAt);

    /**
     * Passes its seven arguments by position to the abstract eight-argument overload, adding "0"
     * as the last one.
     */
    default SqlTable getAssignLotno(String beId, String xml, String tDate, String approved, String tranType, String tranId, String virDeptId) {
        return this.getAssignLotno(beId, xml, tDate, approved, tranType, tranId, virDeptId, "0");
    }

    SqlTable getAssignLotno(String beId, String proId, String asAt, String propId, String propCode, String expId, String validCode, String salesStr);

    List<Long> getAvailProList(long tId, long tIdLong);

    /**
     * Delegates with isOpening set to false, so callers that omit it get the non-opening path of
     * the abstract overload.
     */
    default SqlTable viewAvailLvl(Long beId, Long proId, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv) {
        return this.viewAvailLvl(beId, proId, tranId, tranType, asAt, availTypeId, includeNonApv, false);
    }

    SqlTable viewAvailLvl(Long beId, Long proId, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv, boolean isOpening);


    /**
     * Same as the Long proId form above, but takes products as a String and forwards to the
     * matching String overload with isOpening false.
     */
    default SqlTable viewAvailLvl(Long beId, String proXml, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv) {
        return this.viewAvailLvl(beId, proXml, tranId, tranType, asAt, availTypeId, includeNonApv, false);
    }


    SqlTable viewAvailLvl(Long beId, String proXml, Long tranId, String tranType, String asAt, Long availTypeId, boolean includeNonApv, boolean isOpening);


    /**
     * Forwards to the eight-argument jviewLvl with 0 as the final int, matching its long, five
     * String and two int parameters by position.
     */
    default List<SqlTable> jviewLvl(long uId, String asAt, String beList, String proList, String seriesList, String udfAttList, int apv) {
        return this.jviewLvl(uId, asAt, beList, proList, seriesList, udfAttList, apv, 0);
    }

    List<SqlTable> jviewLvl(long beId, String propItm, String propCode, String conds, String sqlByTbl, String proId, int index, int count);

    /**
     * Forwards to the six-argument overload below, with 0 appended after apv.
     */
    default List<SqlTable> jviewLvl(long uId, String asAt, String beList, List<FormatCond> proConds, int apv) {
        return this.jviewLvl(uId, asAt, beList, proConds, apv, 0);
    }

    List<SqlTable> jviewLvl(long tId, String tDate, String asAt, List<FormatCond> conds, int index, int count);

    List<SqlTable> jviewAvailLvl(long uId, String proId, String tDate, List<FormatCond> conds, boolean avi, long availTypeId, int dep);


    List<SqlTable> jviewAvailLvl(long tId, String tDate, String asAt, List<FormatCond> conds, boolean availTypeId, Map<String, Long> usAt, int avi);

    /**
     * Returns null unless overridden, so callers must check the list for null before using it.
     */
    default List<SqlTable> jviewAvailLvl(long uId, String asAt, String beIdList, List<FormatCond> proConds, boolean checkProAccess, Map<String, Long> availTypeMap, int apv, int showDualQty) {
        return null;
    }

    SqlTable getBarCodeStock(long beId, long uId, String proId, String tDate, String lotno, String isFinish);


    SqlTable viewLocLvl(Long uId, Long beId, Long proId, Long tranId, String lotno, Long whId, String asAt, boolean QtyByDate, boolean delDateTime, boolean UOM, boolean qtyColumn, boolean docNo);

    SqlTable viewLocLvl(Long tranId, Long proId, Long beId, Long tranType, String lotno, Long whId, String asAt, boolean QtyByDate, boolean delDateTime, boolean UOM, boolean qtyColumn, boolean docNo, String docNoStr);

    SqlTable getExStock(Long tranId, Long beId, String asAt, String uId, String proId, Long whId);

    /**
     * Empty by default; implementations that need this update must override it.
     */
    default void updateComStock(boolean isClosed, String tranType, long tranId) {

    }

    /**
     * Returns null unless overridden.
     */
    default List<SqlTable> jviewComstk(long uId, String asAt, String beProList,int apv){ return null;}


}
