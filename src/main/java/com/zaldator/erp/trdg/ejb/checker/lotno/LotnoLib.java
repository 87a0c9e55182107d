/*
 * Assigns lot numbers and stock locations to the quantity rows of a trade entity during a stock
 * check, and returns a CheckMsg for the first problem it finds. autoAssignedLotno handles one
 * distinct stock-configuration row at a time. For decreasing stock it first loads the available
 * lot stock into one stock table shared by all configuration rows. It then either writes lot and
 * location straight into the footer rows (assignFooterTable, when the footer and lot tables are
 * the same table) or builds separate lot rows linked to footer rows by footerKey (assignLotnoTable
 * and the append methods). Every assignment subtracts from the qty of the stock row it uses, so
 * earlier footer rows and earlier configuration rows take stock before later ones. Quantities are
 * compared in basic units through the ratioN/ratioD pair of the unit list, and unmet remainders go
 * into a shortfall table that is reported in one message.
 */
package com.zaldator.erp.trdg.ejb.checker.lotno;

import com.zaldator.core.ejb.bean.general.entity.EntityCalcLib;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.LocatorType;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.BsRuleUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeLotnoUtil;
import com.zaldator.erp.trdg.ejb.util.shopserver.ShopServerUtil;
import com.zaldator.erp.trdg.share.interfaces.AssignLotnoHelper;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.shopserver.ShopServerInfo;
import com.zaldator.erp.trdg.share.util.LotnoUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LotnoLib {

    /**
     * Returns null when the business entity does not use lot numbers, when nothing needs
     * reporting, or when a configuration row's products have no unit data. Otherwise it returns
     * the first error met, or a LOTNO_OUTQTY message listing every footer row whose quantity could
     * not be covered by lot stock.
     */
    public static CheckMsg autoAssignedLotno(final boolean isShopServer, final SqlEntity entity, final long beId, final String moduleName, final SqlTable stockconf) {

        // Stays null unless an assign step reports a problem, so each early "return msg" before
        // the loop or at the unit check returns null.
        CheckMsg msg = null;

        if (!TradeUtil.getUseLotno(beId)) {
            return msg;
        }

        // Sort order for the shared stock table, built once and reused by appendStockData for
        // every configuration row; the two lists must stay the same length because they are paired
        // by position.
        List<String> sortFieldList = new ArrayList<>();
        List<Boolean> sortTypeList = new ArrayList<>();
        appendLotnoAssignInfo(beId, moduleName, sortFieldList, sortTypeList);
        // Only helpers whose isAccept() is true are kept; the same list filters stock rows in
        // isStockFit and can reorder the stock table.
        List<AssignLotnoHelper> lotnoHelperList = getAssignLotnoHelper();

        // Several stockconf rows with the same field mapping collapse into one setting row here,
        // so each footer/lot table pair is processed once.
        SqlTable setting =
            MacSqlTableLib.selectDistinctTable(stockconf,
                new String[] {"footerTableName", "proFieldName", "unitFieldName",
                    "qtyFieldName", "locFieldName", "lotnoTableName", "lotnoName",
                    "lotnoQtyName", "lotnoUnitName", "lotnoLocName", "dateTableName",
                    "dateFieldName", "condFormula", "stkType", "qtyType"});

        // On a shop server with no server info or no access token, no HQ stock is fetched (see
        // appendStockData), so the shortfall message is suppressed instead of reporting every row
        // as short.
        boolean showMessage = true;
        ShopServerInfo ssInfo = null;
        if (isShopServer) {
            ssInfo = ShopServerUtil.getServerInfo();
            if (ssInfo == null || StringLib.isEmpty(ssInfo.getAccess_token())) {
                showMessage = false;
            }
        }

        // Shared across all setting rows: stock consumed by one configuration row is no longer
        // available to the next.
        SqlTable stock = new SqlTable();
        for (int rec = 1; rec <= setting.size(); rec++) {

            /** Assign spec **/
            String footerTableName = setting.getString(rec, "footerTableName");
            String lotnoTableName = setting.getString(rec, "lotnoTableName");
            String dateTableName = setting.getString(rec, "dateTableName");

            String dateField = setting.getString(rec, "dateFieldName");
            String proField = setting.getString(rec, "proFieldName");
            String locField = setting.getString(rec, "locFieldName");
            String lotnoLocField = setting.getString(rec, "lotnoLocName");
            String stkType = setting.getString(rec, "stkType");


            // A configuration row whose footer table is absent or empty in this entity is skipped
            // without touching its lot table.
            SqlTable footer = entity.getData(footerTableName);
            if (footer == null || footer.size() <= 0) {
                continue;
            }

            // Unit ratios for all footer products in one query; an empty result ends the whole
            // check with a null message, so later configuration rows are not processed either.
            SqlTable unitList = StockCheckerUtil.excuteQuery("getProUnitList", beId + "",
                MacXMLUtil.buildXmlString(footer, new String[] {proField},
                    new String[] {"proId"}));
            if (unitList == null || unitList.size() <= 0) {
                return msg;
            }

            // Index key is proId plus priceId joined by "^v^"; every seek in this class passes the
            // product id and a unit id in that shape, so footer unit ids are looked up against
            // priceId.
            TableStaticIndexAdapter unitStaticIndex = new TableStaticIndexAdapter(unitList) {
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "proId") + "^v^"
                        + src.getValueStr(srcRow, "priceId");
                }
            };

            // Builds the index; seek calls on unitStaticIndex are made only after this.
            unitStaticIndex.action();

            SqlTable lotno = entity.getData(lotnoTableName);

            // Stock rows are loaded only for decreasing stock ("dec"); for "inc" the stock table
            // keeps whatever earlier configuration rows put into it.
            if (stkType.equals("dec")) {
                appendStockData(isShopServer, beId, moduleName, entity, dateTableName, dateField,
                    proField, locField, lotnoLocField, footer, lotno, stock, ssInfo, sortFieldList,
                    sortTypeList, lotnoHelperList);
            }

            // Added before the assign methods so they can read and set the flag on every footer
            // row.
            footer.addField(new SqlTableField("skipInsertLotCost", Boolean.class));
            // the rows of this pass mark themselves (appendLotno); the delete adapters read the flag of every row
            lotno.addField(new SqlTableField("isNewAppendLotno", Boolean.class));
            // Lot data held on the footer rows themselves: lot number and location are written
            // into the footer directly rather than into separate lot rows.
            if (footerTableName.equals(lotnoTableName)) {
                TradeLotnoUtil.initLotnoField(footer);
                msg = assignFooterTable(beId, moduleName, entity, footer, stock, setting, rec,
                    unitList, unitStaticIndex, lotnoHelperList);

            } else {
                TradeLotnoUtil.initLotnoField(lotno);

                // Collected across all footer rows of this pass by allocateLotno, then sent
                // together in one message.
                final SqlTable noLotnoTable = genNonLotnoTable();
                final List<MsgLocator> locators = ListLib.newList();
                msg = assignLotnoTable(noLotnoTable, locators, beId, moduleName, entity, footer,
                    lotno, stock, setting, rec, unitList, unitStaticIndex, lotnoHelperList);

                // A real error from assignLotnoTable takes precedence over the shortfall report;
                // shortfalls are reported only when showMessage is true.
                if (showMessage && msg == null && noLotnoTable.size() > 0) {
                    msg = CheckMsgLib.createMsg(TrdgError.LOTNO_OUTQTY, "");
                    // One locator per short footer row, so the client can mark every affected
                    // quantity cell.
                    msg.getLocators().addAll(locators); // append multiple lotno locator
                    msg.setJsonStr(MacJSONUtil.objectToJson(noLotnoTable));

                }
                // Footer locations are filled from the lot rows only when assignment fully
                // succeeded.
                if (msg == null) {
                    updateFooterLocation(footer, lotno, setting, rec);
                }
            }

            // The first message stops processing of any remaining configuration rows.
            if (msg != null) {
                return msg;
            }
        }

        return msg;
    }

    /**
     * Copies a location from the lot rows back to footer rows that have none. For each footerKey
     * the first lot row with a non-zero location wins; footer rows keep any location they already
     * have.
     */
    public static void updateFooterLocation(SqlTable footerTable, SqlTable lotnoTable,
        SqlTable setting, int rec) {

        final String locField = setting.getString(rec, "locFieldName");
        final String lotnoLocField = setting.getString(rec, "lotnoLocName");

        // Example: lot rows for key K with locations 0, 7, 9 give K→7; a footer row with key K and
        // location 0 becomes 7, one with location 3 stays 3.
        Map<String, Long> keyMap = new HashMap<>();
        for (int index : lotnoTable) {
            String footerKey = lotnoTable.getValueStr(index, "footerKey");
            long locId = lotnoTable.getLong(index, lotnoLocField);
            if (!keyMap.containsKey(footerKey) && locId != 0L) {
                keyMap.put(footerKey, locId);
            }
        }

        for (int index : footerTable) {
            String footerKey = footerTable.getValueStr(index, "footerKey");
            long locId = footerTable.getLong(index, locField);
            if (keyMap.containsKey(footerKey) && locId == 0L) {
                footerTable.setValue(index, locField, keyMap.get(footerKey));
            }
        }
    }

    /**
     * Walks every footer row, filters it by quantity sign and the condition formula, and
     * dispatches it to the default, new-lot or allocated-lot builder. Rows with lot tracking,
     * decreasing stock and location "0" are deferred until all located rows are served. Returns
     * the first message from a builder, else null; shortfalls go into noLotnoTable and locators
     * instead.
     */
    public static CheckMsg assignLotnoTable(final SqlTable noLotnoTable,
        final List<MsgLocator> locators, final long beId, final String moduleName,
        final SqlEntity entity, final SqlTable footer, final SqlTable lotno,
        final SqlTable stock, SqlTable setting, int rec, final SqlTable unitList,
        final TableStaticIndexAdapter unitStaticIndex, final List<AssignLotnoHelper> lotnoHelperList) {
        CheckMsg msg = null;

        String footerTableName = setting.getString(rec, "footerTableName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String locField = setting.getString(rec, "locFieldName");

        String condFormula = setting.getString(rec, "condFormula");

        String stkType = setting.getString(rec, "stkType");
        // Only "positive" counts as positive; any other qtyType, including empty, is treated as
        // negative and flips signs in the builders.
        final boolean isPositive = setting.getValueStr(rec, "qtyType").equals("positive");

        // Transaction id and date come from the first main row and are passed to isStockFit for
        // expiry and helper checks.
        long tranId = entity.getMainData().getLong(1, "id");
        Date tranDate = (Date) entity.getMainData().getValue(1, "tDate");

        // Reference tables for the formula are resolved once for the whole footer; only the footer
        // part is swapped per row below.
        Map<String, SqlTable> refDatas = new HashMap<>();
        if (!StringLib.isEmpty(condFormula)) {
            refDatas = StockCheckerUtil.processRefTableMap(condFormula, entity.getMainTableName(),
                entity.getMainData(), footerTableName, footer);
        }

        // One calc entity reused across rows; its sub data is replaced for each row before the
        // condition is evaluated.
        SqlEntity calcEntity = new SqlEntity();
        calcEntity.setMainData(entity.getMainData());
        calcEntity.setMainTableName(entity.getMainTableName());

        List<Integer> recList = ListLib.newList();

        for (int index = 1; index <= footer.size(); index++) {
            boolean status = true;

            // Rows whose quantity sign is opposite to qtyType are skipped; a zero quantity passes
            // for both types.
            if ((isPositive && footer.getDouble(index, qtyField) < 0)
                || (!isPositive && footer.getDouble(index, qtyField) > 0)) {
                status = false;
            }

            // chk formula valid
            if (status && !StringLib.isEmpty(condFormula)) {

                Map<String, SqlTable> subDatas = new HashMap<>();

                // The condition is evaluated against a one-row copy so that it sees only the
                // current footer row.
                SqlTable chkTable = SqlTableLib.copyRow(index, footer); // create a sub footer table for loop footer table
                subDatas.put(footerTableName, chkTable);// with chk table

                subDatas.putAll(StockCheckerUtil.getRefTableMap(refDatas, entity.getMainTableName(),
                    footerTableName, chkTable));

                calcEntity.setSubDatas(subDatas);
                FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);

                if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
                    status = false;
                }
            }

            // A row already flagged true keeps the flag; otherwise it takes this row's status, so
            // the flag reflects whether the row took part in some pass.
            if (!footer.getBoolean(index, "skipInsertLotCost")) {
                footer.setValue(index, "skipInsertLotCost", status);
            }

            if (status) {
                // The footer key must exist before any lot row is linked to this footer row
                // through footerKey.
                MacUtil.genSubFooterkey(index, footer);
                String locValStr = footer.getValueStr(index, locField);
                // Products without lot tracking get one row carrying the default product lot
                // number.
                if (!footer.getBoolean(index, "useLotno")) {
                    // default lot no table
                    if (stkType.equals("dec")) {
                        // Only the decreasing case may return a message (unit not found); it also
                        // picks a stock location for the footer.
                        msg = appendDefaLotnoTable(beId, moduleName, footer, index, lotno, stock,
                            setting, rec, unitList, unitStaticIndex);
                    } else {
                        appendDefaLotnoTable(beId, moduleName, footer, index, lotno, setting, rec);
                    }
                } else {

                    if (stkType.equals("inc")) {
                        // create new lot no table
                        msg = appendNewLotnoTable(beId, moduleName, footer, index, lotno, setting,
                            rec, unitList, unitStaticIndex);
                    } else if (stkType.equals("dec")) {
                        // Location "0" means the footer has no location; such rows are deferred so
                        // that rows with a fixed location take their stock first.
                        if ("0".equals(locValStr)) {
                            recList.add(index);
                        } else {
                            msg = appendAllocatedLotnoTable(noLotnoTable, locators, beId, tranId,
                                tranDate, moduleName, footer, index, lotno, stock, setting, rec,
                                unitList,
                                unitStaticIndex, lotnoHelperList);
                        }
                    }
                }

                // The first builder message ends the footer loop; deferred rows are then not
                // processed.
                if (msg != null) {
                    return msg;
                }
            }

        }

        // create allocated lot no table without location
        if (recList.size() > 0) {
            // Deferred rows are served in footer order and may take stock from any location.
            msg = appendALlocatedLocLotnoTable(noLotnoTable, locators, beId, tranId, tranDate,
                moduleName, footer, recList, lotno, stock, setting, rec, unitList, unitStaticIndex,
                lotnoHelperList);
        }

        return msg;
    }

    /**
     * Convenience overload for lot rows that do not copy the dual quantity.
     */
    public static int appendLotno(int newLotno, final String moduleName, double lotnoQty,
        long lotnoUnitId, long lotNoId, String locValStr, final SqlTable footer, int index,
        SqlTable lotno, SqlTable setting, int rec) {

        return appendLotno(false, newLotno, moduleName, lotnoQty, lotnoUnitId, lotNoId, locValStr,
            footer, index, lotno, setting, rec);
    }

    /**
     * Appends one lot row for a footer row and returns its index, which callers store in their key
     * maps to merge later quantities into it. The row is linked by footerKey and copies proId and
     * unitId from the footer; lotNoId 0 with newLotno 1 marks a lot number still to be created.
     */
    public static int appendLotno(boolean newDualLotno, int newLotno, final String moduleName,
        double lotnoQty, long lotnoUnitId, long lotNoId, String locValStr, final SqlTable footer,
        int index, SqlTable lotno, SqlTable setting, int rec) {
        String lotnoField = setting.getString(rec, "lotnoName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");
        String lotnoUnitField = setting.getString(rec, "lotnoUnitName");
        String lotnoLocField = setting.getString(rec, "lotnoLocName");

        int rowIndex = lotno.addRow();
        lotno.setValue(rowIndex, "newLotno", newLotno);
        lotno.setValue(rowIndex, "ce01Module", moduleName);

        lotno.setValue(rowIndex, "footerKey", footer.getValue(index, "footerKey"));

        lotno.setValue(rowIndex, "proId", footer.getValue(index, "proId"));
        lotno.setValue(rowIndex, "unitId", footer.getValue(index, "unitId"));

        lotno.setValue(rowIndex, lotnoQtyField, lotnoQty);
        lotno.setValue(rowIndex, lotnoUnitField, lotnoUnitId);
        lotno.setValue(rowIndex, lotnoField, lotNoId);
        lotno.setValue(rowIndex, lotnoLocField, locValStr);

        // Dual quantity and unit are copied only for the dual-only new lot created by
        // appendNewLotnoTable.
        if (newDualLotno) {
            lotno.setValue(rowIndex, "dualQty", footer.getValue(index, "dualQty"));
            lotno.setValue(rowIndex, "dualUnitId", footer.getValue(index, "dualUnitId"));
        }

        // The row is marked as created in this pass so the delete conditions in
        // appendAllocatedLotnoTable and appendNewLotnoTable keep it.
        lotno.addField(new SqlTableField("isNewAppendLotno", Boolean.class));
        lotno.setValue(rowIndex, "isNewAppendLotno", true);
        return rowIndex;
    }

    /**
     * Runs the single-row version for each deferred footer row in list order and stops at the
     * first message, leaving later rows unprocessed.
     */
    public static CheckMsg appendALlocatedLocLotnoTable(final SqlTable noLotnoTable,
        final List<MsgLocator> locators, final long beId, final long tranId, final Date tranDate,
        final String moduleName, final SqlTable footer, final List<Integer> recList,
        final SqlTable lotno, final SqlTable stock, SqlTable setting, int rec,
        final SqlTable unitList,
        final TableStaticIndexAdapter unitStaticIndex, final List<AssignLotnoHelper> lotnoHelperList) {
        CheckMsg msg = null;

        for (int index : recList) {
            msg = appendALlocatedLocLotnoTable(noLotnoTable, locators, beId, tranId, tranDate,
                moduleName, footer, index, lotno, stock, setting, rec, unitList, unitStaticIndex,
                lotnoHelperList);
            if (msg != null) {
                break;
            }
        }

        return msg;
    }

    /**
     * Handles a lot-tracked footer row with decreasing stock and no location. It drops stale lot
     * rows, counts the quantity already covered by the remaining lot rows and consumes their
     * stock, finds locations for lot rows that lack one, then passes the remainder to
     * allocateLotno. Returns a message when the unit is unknown or existing lot rows exceed the
     * footer quantity, else null.
     */
    public static CheckMsg appendALlocatedLocLotnoTable(final SqlTable noLotnoTable,
        final List<MsgLocator> locators, final long beId, final long tranId, final Date tranDate,
        final String moduleName, final SqlTable footer, final int index, final SqlTable lotno,
        final SqlTable stock, SqlTable setting, final int rec, final SqlTable unitList,
        final TableStaticIndexAdapter unitStaticIndex, final List<AssignLotnoHelper> lotnoHelperList) {

        CheckMsg msg = null;

        final int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);

        String footerTableName = setting.getString(rec, "footerTableName");

        String proField = setting.getString(rec, "proFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String locField = setting.getString(rec, "locFieldName");
        String lotnoField = setting.getString(rec, "lotnoName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");
        String lotnoUnitField = setting.getString(rec, "lotnoUnitName");
        String lotnoLocField = setting.getString(rec, "lotnoLocName");

        final String footerKey = footer.getValueStr(index, "footerKey");
        final String proValStr = footer.getValueStr(index, proField);
        final String unitValStr = footer.getValueStr(index, unitField);
        final String locValStr = footer.getValueStr(index, locField);

        // autoAssign comes from the footer row; reAllocate and avoidAssignMultiLotno are
        // per-business-entity settings.
        boolean autoAssign = footer.getBoolean(index, "autoAssign");
        boolean reAllocate = TradeUtil.checkUseLotnoAttr(beId, "reAllocate");
        boolean avoidAssignMultiLotno =
            TradeUtil.checkUseLotnoAttr(beId, "avoidAssignMultiLotno");

        // The footer unit must be known for the product, since every quantity below is converted
        // through its ratio.
        int row = unitStaticIndex.seek(proValStr + "^v^" + unitValStr);

        if (row <= 0) {
            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
            return msg;
        }

        final boolean isPositive = setting.getValueStr(rec, "qtyType").equals("positive");
        // Multiplying by sign turns negative-type quantities positive, so the checks below work
        // with positive amounts.
        int sign = isPositive ? 1 : -1;

        // Example: footer qty -5 with qtyType negative (sign -1) and ratioN 12, ratioD 1 gives
        // mqty 60 basic units and oriQty 5.
        int footerRatioN = unitList.getInteger(row, "ratioN");
        int footerRatioD = unitList.getInteger(row, "ratioD");

        // loop footer trade qty record
        double mqty = MathLib.round(
            sign * footer.getDouble(index, qtyField) * footerRatioN / footerRatioD, moduleDeci);
        final double oriQty = MathLib.round(sign * footer.getDouble(index, qtyField), moduleDeci);

        // delete with same lotno footer key
        ITableDelete delete = new TableDeleteAdapter(lotno) {
            @Override
            public boolean condition() {
                // Lot rows of other footer rows are never removed.
                if (!lotno.getValueStr(srcRow, "footerKey").equals(footerKey)) {
                    return false;
                } else if (!lotno.getValueStr(srcRow, "proId").equals(proValStr)) {
                    return true;
                }

                // A lot row whose unit is not defined for the product is removed; later steps rely
                // on every remaining row of this footerKey having a known unit.
                int row = unitStaticIndex.seek(
                    proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                if (row <= 0) {
                    return true;
                }

                // Rows carrying the default non-lot or default product lot number are removed only
                // when auto-assign and re-allocation are both on, so they can be reassigned from
                // stock.
                if (MacUtil.isIn(lotno.getValueStr(srcRow, lotnoField),
                    new String[] {TradeUtil.getdefaNonLotno(beId) + "",
                        TradeUtil.getdefaProLotno(beId) + ""})) {
                    // delete at not use lot no or default lot no
                    return autoAssign && reAllocate;
                } else {
                    // default status will not delete at use lot no and new lot no
                    boolean status = false;

                    // Only rows with no lot number yet and a positive quantity may be removed, and
                    // only when auto-assign and re-allocation are on. Because ?: binds looser than
                    // &&, a row with newLotno 1 under that condition is removed only when the
                    // entity does not allow non-stock; otherwise the status stands. Rows with a
                    // real lot number are kept.
                    if (lotno.getLong(srcRow, lotnoField) == 0
                        && lotno.getDouble(srcRow, lotnoQtyField) > 0) {
                        // only select unassign footer record
                        status = autoAssign && reAllocate;

                        // stock-chk
                        status = status && lotno.getInteger(srcRow, "newLotno") == 1
                            ? !TradeUtil.isAllowNs(beId) : status;
                    }
                    return status;
                }
            }
        };

        // Removal happens before summing, so dropped rows neither count as covered nor consume
        // stock.
        delete.action();

        // locList gathers lot rows without a location; lotnoMap maps the five-part lot key to the
        // lot row index so allocateLotno can add to an existing row instead of appending a
        // duplicate.
        final List<Integer> locList = ListLib.newList();
        final Map<String, Integer> lotnoMap = new HashMap<>();

        // Sums, in basic units, the quantity already held by this footer's lot rows that have a
        // location, and consumes the matching stock as it goes.
        ITableSum sum = new TableSumAdapter(lotno) {
            @Override
            public boolean condition() {
                return lotno.getValueStr(srcRow, "footerKey").equals(footerKey);
            }

            @Override
            public double sumExpr() {
                // calc exist qty
                double lotQty = 0;
                // Rows without a location add nothing here; they are placed in a location after
                // the sum and counted then.
                if (lotno.getLong(srcRow, lotnoLocField) != 0) {
                    // stock allocated
                    int row = unitStaticIndex.seek(
                        proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                    int lotnoRatioN = unitList.getInteger(row, "ratioN");
                    int lotnoRatioD = unitList.getInteger(row, "ratioD");

                    lotQty =
                        MathLib.round(
                            sign * lotno.getDouble(srcRow, lotnoQtyField) * lotnoRatioN / lotnoRatioD,
                            moduleDeci);

                    // minus stock qty
                    for (int st = 1; st <= stock.size(); st++) {
                        // Stock is matched on product, location and lot number; only the first
                        // matching stock row is reduced.
                        if (stock.getValueStr(st, "proId").equals(proValStr) && stock
                            .getValueStr(st, "locId").equals(lotno.getValueStr(srcRow, lotnoLocField))
                            && stock.getValueStr(st, "lotNoId").equals(lotno.getValueStr(srcRow, lotnoField))) {

                            // Stock never goes below zero; a lot row larger than the available
                            // stock empties it, and the excess is not recorded.
                            if (lotQty <= stock.getDouble(st, "qty")) {
                                stock.setValue(st, "qty",
                                    MathLib.round(stock.getDouble(st, "qty") - lotQty, moduleDeci));
                            } else {
                                stock.setValue(st, "qty", 0);
                            }
                            break;
                        }
                    }


                    // Key format footerKey^v^proId^v^locId^v^lotNoId^v^unitId, the same shape
                    // allocateLotno builds, so later allocation merges into this row.
                    String lotnoKey = footerKey + "^v^" + proValStr +
                        "^v^" + lotno.getValueStr(srcRow, lotnoLocField) +
                        "^v^" + lotno.getValueStr(srcRow, lotnoField) +
                        "^v^" + lotno.getValueStr(srcRow, lotnoUnitField);
                    lotnoMap.put(lotnoKey, srcRow);

                } else {
                    // stock not allocated
                    locList.add(srcRow);
                }

                return lotQty;
            }
        };

        // value is the basic-unit quantity already covered by located lot rows.
        double value = MathLib.round(sum.action(), moduleDeci);

        // assign location for lot no records without location
        if (locList.size() > 0) {

            // Rows that find no stock are collected and deleted after the loop.
            List<Integer> delList = ListLib.newList();

            for (int srcRow : locList) {

                int unitRow = unitStaticIndex.seek(
                    proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                int lotnoRatioN = unitList.getInteger(unitRow, "ratioN");
                int lotnoRatioD = unitList.getInteger(unitRow, "ratioD");

                // The lot row's quantity in basic units, positive because of sign.
                double curQty = MathLib.round(sign * lotno.getDouble(srcRow, lotnoQtyField)
                    * lotnoRatioN / lotnoRatioD, moduleDeci);

                boolean assigned = false;
                int maxSt = 0;
                double tempStQty = 0.0;
                // Any location may serve here: the first stock row of the same product and lot
                // number with enough quantity takes the whole lot row.
                for (int st = 1; st <= stock.size(); st++) {
                    if (stock.getValueStr(st, "proId").equals(proValStr) && stock.getValueStr(st, "lotNoId")
                        .equals(lotno.getValueStr(srcRow, lotnoField))) {
                        double stQty = stock.getDouble(st, "qty");
                        // The row gets that stock row's location, the stock is reduced, and the
                        // quantity counts toward value.
                        if (curQty <= stQty) {
                            lotno.setValue(srcRow, lotnoLocField, stock.getValueStr(st, "locId"));
                            stock.setValue(st, "qty", MathLib.round(stock.getDouble(st, "qty") - curQty, moduleDeci));
                            value += curQty;

                            String lotnoKey = footerKey + "^v^" + proValStr +
                                "^v^" + lotno.getValueStr(srcRow, lotnoLocField) +
                                "^v^" + lotno.getValueStr(srcRow, lotnoField) +
                                "^v^" + lotno.getValueStr(srcRow, lotnoUnitField);
                            lotnoMap.put(lotnoKey, srcRow);
                            assigned = true;
                            break;

                        } else {
                            // Tracks the stock row with the largest positive remaining qty as a
                            // fallback; stock rows with zero qty are never chosen.
                            if (stQty > tempStQty) {
                                tempStQty = stQty;
                                maxSt = st;
                            }
                        }
                    }
                }

                if (!assigned) {
                    // No single stock row covers the lot row: it moves to the largest one and
                    // shrinks to what that row holds, converted back to the lot unit with the sign
                    // restored. Example: a -3 dozen row (ratioN 12, ratioD 1) needs 36; with stock
                    // 20 at A and 30 at B it takes location B, its qty becomes -2.5, value grows
                    // by 30, and B drops to 0.
                    if (maxSt > 0) { // max left field but less than qty for current lotno unit
                        lotno.setValue(srcRow, lotnoLocField, stock.getValueStr(maxSt, "locId"));
                        double lotQty = stock.getDouble(maxSt, "qty");
                        double tempQty =
                            MathLib.round(sign * lotQty * lotnoRatioD / lotnoRatioN, moduleDeci);
                        value += lotQty;
                        lotno.setValue(srcRow, lotnoQtyField, tempQty);
                        stock.setValue(maxSt, "qty", 0); // minus stock field
                        String lotnoKey = footerKey + "^v^" + proValStr +
                            "^v^" + lotno.getValueStr(srcRow, lotnoLocField) +
                            "^v^" + lotno.getValueStr(srcRow, lotnoField) +
                            "^v^" + lotno.getValueStr(srcRow, lotnoUnitField);
                        lotnoMap.put(lotnoKey, srcRow);
                    } else { // no stock left, delete lotno record
                        // No stock of this product and lot anywhere, so the lot row is removed.
                        delList.add(srcRow);
                    }
                }
            }

            // Rows are deleted after the loop so that indexes in locList stay valid while it is
            // being walked.
            if (delList.size() > 0) {
                lotno.deleteRows(delList);
            }

        }

        // reget mqty
        mqty = MathLib.round(mqty - value, moduleDeci);
        // Without existing coverage the remainder in footer units is the whole footer quantity.
        double footerQty = oriQty;

        if (value > 0) {
            // With partial coverage the remainder is converted back to footer units, rounding up
            // to whole module decimals.
            footerQty = MathLib.roundCeil(mqty * footerRatioD / footerRatioN, moduleDeci);
        }

        // Lot rows already exceed the footer quantity, which is reported on the footer qty cell
        // instead of being allocated.
        if (mqty < 0) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qtyLTLotnoTableQty"));
            MsgLocator locator = new MsgLocator(footerTableName, qtyField);
            locator.setRow(index);
            msg.getLocators().add(locator);
        } else if (mqty > 0) {
            // A positive remainder is filled from stock; a remainder of exactly zero needs nothing
            // more.
            allocateLotno(noLotnoTable, locators, avoidAssignMultiLotno, autoAssign, beId, tranId,
                tranDate, moduleName, footer, index, lotno, stock, setting, rec, unitList, row,
                lotnoHelperList, lotnoMap, locValStr, sign,
                mqty, footerQty, footerRatioN, footerRatioD);
        }

        return msg;
    }

    /**
     * Same flow as appendALlocatedLocLotnoTable for a footer row that has a location. Lot rows
     * without a location inherit the footer's location rather than searching stock, and lot rows
     * created earlier in this pass are kept.
     */
    public static CheckMsg appendAllocatedLotnoTable(final SqlTable noLotnoTable,
        final List<MsgLocator> locators, final long beId, final long tranId, final Date tranDate,
        final String moduleName, final SqlTable footer, final int index, final SqlTable lotno,
        final SqlTable stock, SqlTable setting, int rec, final SqlTable unitList,
        final TableStaticIndexAdapter unitStaticIndex,
        final List<AssignLotnoHelper> lotnoHelperList) {
        CheckMsg msg = null;

        final int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);

        String footerTableName = setting.getString(rec, "footerTableName");

        String proField = setting.getString(rec, "proFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String locField = setting.getString(rec, "locFieldName");
        String lotnoField = setting.getString(rec, "lotnoName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");
        String lotnoUnitField = setting.getString(rec, "lotnoUnitName");
        String lotnoLocField = setting.getString(rec, "lotnoLocName");

        final String footerKey = footer.getValueStr(index, "footerKey");
        final String proValStr = footer.getValueStr(index, proField);
        final String unitValStr = footer.getValueStr(index, unitField);
        final String locValStr = footer.getValueStr(index, locField);

        boolean autoAssign = footer.getBoolean(index, "autoAssign");
        boolean reAllocate = TradeUtil.checkUseLotnoAttr(beId, "reAllocate");
        boolean avoidAssignMultiLotno = TradeUtil.checkUseLotnoAttr(beId, "avoidAssignMultiLotno");

        // Row of the footer unit in unitList; its ratios convert footer quantities to basic units
        // and back.
        int fu = unitStaticIndex.seek(proValStr + "^v^" + unitValStr);

        if (fu <= 0) {
            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
            return msg;
        }

        final boolean isPositive = setting.getValueStr(rec, "qtyType").equals("positive");
        int sign = isPositive ? 1 : -1;

        int footerRatioN = unitList.getInteger(fu, "ratioN");
        int footerRatioD = unitList.getInteger(fu, "ratioD");

        // loop footer trade qty record
        double mqty = MathLib.round(
            sign * footer.getDouble(index, qtyField) * footerRatioN / footerRatioD, moduleDeci);
        final double oriQty = MathLib.round(sign * footer.getDouble(index, qtyField), moduleDeci);

        // delete with same lotno footer key
        ITableDelete delete = new TableDeleteAdapter(lotno) {
            @Override
            public boolean condition() {
                // Rows appended in this pass by appendLotno are never dropped, so their quantities
                // stay counted.
                if (!lotno.getValueStr(srcRow, "footerKey").equals(footerKey)) {
                    return false;
                } else if (lotno.getBoolean(srcRow, "isNewAppendLotno")) {
                    return false;
                } else if (!lotno.getValueStr(srcRow, "proId").equals(proValStr)) {
                    return true;
                }

                int row = unitStaticIndex.seek(
                    proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                if (row <= 0) {
                    return true;
                }

                if (MacUtil.isIn(lotno.getValueStr(srcRow, lotnoField),
                    new String[] {TradeUtil.getdefaNonLotno(beId) + "",
                        TradeUtil.getdefaProLotno(beId) + ""})) {
                    // delete at not use lot no or default lot no
                    return autoAssign && reAllocate;
                } else {
                    // default status will not delete at use lot no and new lot no
                    boolean status = false;

                    if (lotno.getLong(srcRow, lotnoField) == 0
                        && lotno.getDouble(srcRow, lotnoQtyField) > 0) {
                        // only select unassign footer record
                        status = autoAssign && reAllocate;

                        // stock-chk
                        status = status && lotno.getInteger(srcRow, "newLotno") == 1
                            ? !TradeUtil.isAllowNs(beId) : status;
                    }
                    return status;
                }
            }
        };

        delete.action();

        final Map<String, Integer> lotnoMap = new HashMap<>();

        ITableSum sum = new TableSumAdapter(lotno) {
            @Override
            public boolean condition() {
                return lotno.getValueStr(srcRow, "footerKey").equals(footerKey);
            }

            @Override
            public double sumExpr() {
                // The lot row takes the footer location before stock is matched, so it consumes
                // stock at that location.
                if (lotno.getLong(srcRow, lotnoLocField) == 0) {
                    lotno.setValue(srcRow, lotnoLocField, locValStr);
                }
                int row = unitStaticIndex.seek(
                    proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                int lotnoRatioN = unitList.getInteger(row, "ratioN");
                int lotnoRatioD = unitList.getInteger(row, "ratioD");

                // Every remaining lot row of this footer counts toward value, whether or not stock
                // is found for it.
                double mqty = MathLib.round(
                    sign * lotno.getDouble(srcRow, lotnoQtyField) * lotnoRatioN / lotnoRatioD,
                    moduleDeci);

                for (int st = 1; st <= stock.size(); st++) {
                    if (stock.getValueStr(st, "proId").equals(proValStr) && stock
                        .getValueStr(st, "locId").equals(lotno.getValueStr(srcRow, lotnoLocField))
                        && stock.getValueStr(st, "lotNoId").equals(lotno.getValueStr(srcRow, lotnoField))) {

                        // Stock is clamped at zero when a lot row claims more than is left.
                        if (mqty <= stock.getDouble(st, "qty")) {
                            stock.setValue(st, "qty",
                                MathLib.round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                        } else {
                            stock.setValue(st, "qty", 0);
                        }
                        break;
                    }
                }
                // Registered under the same key shape that allocateLotno builds, so new quantities
                // merge into this row.
                String lotnoKey = footerKey + "^v^" + proValStr +
                    "^v^" + lotno.getValueStr(srcRow, lotnoLocField) +
                    "^v^" + lotno.getValueStr(srcRow, lotnoField) +
                    "^v^" + lotno.getValueStr(srcRow, lotnoUnitField);
                lotnoMap.put(lotnoKey, srcRow);
                return mqty;
            }
        };

        // Example: footer 5 dozen (60 basic) with one existing lot row of 2 dozen (24) gives value
        // 24, mqty 36 and footerQty 3.
        double value = MathLib.round(sum.action(), moduleDeci);

        // reget mqty
        mqty = MathLib.round(mqty - value, moduleDeci);
        double footerQty = oriQty;

        if (value > 0) {
            footerQty = MathLib.roundCeil(mqty * footerRatioD / footerRatioN, moduleDeci);
        }

        // Existing lot rows exceed the footer quantity; this is reported as an invalid input.
        if (mqty < 0) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qtyLTLotnoTableQty"));
            MsgLocator locator = new MsgLocator(footerTableName, qtyField);
            locator.setRow(index);
            msg.getLocators().add(locator);
        } else if (mqty > 0) {
            // fu is handed over as the unit row for converting quantities and for the shortfall
            // report.
            allocateLotno(noLotnoTable, locators, avoidAssignMultiLotno, autoAssign, beId, tranId,
                tranDate, moduleName, footer, index, lotno, stock, setting, rec, unitList, fu,
                lotnoHelperList, lotnoMap, locValStr, sign,
                mqty, footerQty, footerRatioN, footerRatioD);
        }

        return msg;
    }

    /**
     * Covers the remaining basic quantity mqty of one footer row from the stock table and adds to
     * or appends lot rows for it. First, when single-lot assignment is requested, it looks for one
     * stock row that holds everything. Otherwise it spreads the quantity across stock rows in
     * their sort order. Any remainder then becomes a non-lot row when allowed, or else a shortfall
     * entry in noLotnoTable with a locator.
     */
    public static void allocateLotno(SqlTable noLotnoTable, List<MsgLocator> locators,
        boolean avoidAssignMultiLotno, boolean autoAssign, long beId, long tranId,
        Date tranDate, String moduleName, SqlTable footer, int index, SqlTable lotno,
        SqlTable stock, SqlTable setting, int rec, SqlTable unitList,
        int row, List<AssignLotnoHelper> lotnoHelperList, Map<String, Integer> lotnoMap,
        String locValStr, int sign, double mqty, double footerQty, int footerRatioN,
        int footerRatioD) {
        // Module decimals round trade quantities; stock decimals are used only inside calcTempQty
        // to check that converted quantities still fit the stock.
        int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);
        int stockDeci = TradeUtil.getCalcQtyDecimal(beId);

        String footerTableName = setting.getString(rec, "footerTableName");
        String proField = setting.getString(rec, "proFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");

        String footerKey = footer.getValueStr(index, "footerKey");
        String proValStr = footer.getValueStr(index, proField);

        // footerUnitId is the unit written on lot rows whose quantity is expressed in the footer
        // unit.
        boolean assigned = false;
        long footerUnitId = footer.getLong(index, unitField);


        // Single-lot mode: take the first stock row of the product (at the footer location, or
        // anywhere when it is "0") that passes isStockFit and holds at least mqty.
        if (avoidAssignMultiLotno && autoAssign) {
          for (int st = 1; st <= stock.size(); st++) {
            if (stock.getValueStr(st, "proId").equals(proValStr)
                && ("0".equals(locValStr) || stock.getValueStr(st, "locId").equals(locValStr))
                && isStockFit(lotnoHelperList, beId, tranId, tranDate, moduleName, stock, st, footer, index)
                && stock.getDouble(st, "qty") >= mqty) {
              // The lot row gets the whole remaining footer quantity in the footer unit, so a
              // footer split as "existing rows plus one new row" keeps its original unit.
              double intQty = footerQty;
              if (intQty > 0) {
                String lotnoKey =
                    footerKey + "^v^" + proValStr + "^v^"
                        + stock.getValueStr(st, "locId") + "^v^"
                        + stock.getValue(st, "lotNoId") + "^v^"
                        + footerUnitId;
                double curQty = MathLib.round(sign * intQty, moduleDeci);

                // A quantity that rounds to zero skips this stock row without consuming it.
                if (curQty == 0) {
                  continue;
                }

                // A lot row with the same footer, location, lot and unit already exists, so the
                // quantity is added to it.
                if (lotnoMap.containsKey(lotnoKey)) {
                  int lotnoIndex = lotnoMap.get(lotnoKey);
                  lotno.setValue(lotnoIndex, lotnoQtyField,
                      MathLib.round(curQty + lotno.getValueNum(lotnoIndex, lotnoQtyField),
                          moduleDeci));
                } else {
                  int rowIndex =
                      appendLotno(0, moduleName, curQty, footerUnitId,
                          stock.getLong(st, "lotNoId"), stock.getValueStr(st, "locId"), footer,
                          index,
                          lotno, setting, rec);
                  lotnoMap.put(lotnoKey, rowIndex);
                }
              }
              // The stock row loses the whole basic remainder, and the footer is fully covered.
              stock.setValue(st, "qty", MathLib.round(stock.getDouble(st, "qty") - mqty, moduleDeci));
              mqty = 0;
              assigned = true;
              break;
            }
          }
        }
        // assign lot no
        if (!assigned && autoAssign) {
            // Spreading mode, also used when single-lot mode found no stock row large enough: take
            // stock rows in order until mqty reaches zero.
            for (int st = 1; st <= stock.size(); st++) {
                if (stock.getValueStr(st, "proId").equals(proValStr) && ("0".equals(locValStr)
                    || stock.getValueStr(st, "locId").equals(locValStr))
                    && isStockFit(lotnoHelperList, beId, tranId, tranDate, moduleName, stock, st, footer, index) && stock.getDouble(st, "qty") > 0) {

                    // Takes the whole remainder when the stock row has more; otherwise takes what
                    // the row holds, adjusted by calcTempQty.
                    double tempQty = stock.getDouble(st, "qty") > mqty ? mqty :
                        stock.getDouble(st, "qty");
                    tempQty = calcTempQty(tempQty, stock.getDouble(st, "qty"), mqty, footerRatioN,
                        footerRatioD, stockDeci, moduleDeci);

                    // The taken amount expressed in the footer unit.
                    double tempInQty =
                        MathLib
                            .round(tempQty * footerRatioD / footerRatioN, moduleDeci);
                    double curQty;

                    // When the taken amount is at least one rounded footer unit, the lot row is
                    // written in the footer unit; otherwise it is written in the stock row's basic
                    // unit so that small leftovers are still recorded.
                    if (tempInQty > 0) { // input qty convert > 0
                        String lotnoKey =
                            footerKey + "^v^" + proValStr + "^v^"
                                + stock.getValueStr(st, "locId") + "^v^"
                                + stock.getValue(st, "lotNoId") + "^v^"
                                + footerUnitId;
                        curQty = MathLib.round(sign * tempInQty, moduleDeci);
                        if (curQty == 0) {
                            continue;
                        }

                        if (lotnoMap.containsKey(lotnoKey)) {
                            int lotnoIndex = lotnoMap.get(lotnoKey);
                            lotno.setValue(lotnoIndex, lotnoQtyField,
                                MathLib.round(curQty + lotno.getValueNum(lotnoIndex, lotnoQtyField),
                                    moduleDeci));
                        } else {
                            int rowIndex =
                                appendLotno(0, moduleName, curQty, footerUnitId,
                                    stock.getLong(st, "lotNoId"), stock.getValueStr(st, "locId"), footer,
                                    index,
                                    lotno, setting, rec);
                            lotnoMap.put(lotnoKey, rowIndex);
                        }
                    } else { // stock unit qty left record for current input
                        // Basic-unit rows use the stock row's basicUnitId in both the key and the
                        // lot row.
                        String lotnoKey =
                            footerKey + "^v^" + proValStr + "^v^"
                                + stock.getValueStr(st, "locId") + "^v^"
                                + stock.getValue(st, "lotNoId") + "^v^"
                                + stock.getValue(st, "basicUnitId");
                        // Example: footer unit a dozen (ratioN 12) and 5 basic units taken with
                        // zero module decimals; 5/12 rounds to 0 dozen, so the lot row records 5
                        // in the basic unit.
                        curQty = MathLib.round(sign * tempQty, moduleDeci);
                        if (curQty == 0) {
                          continue;
                        }

                        if (lotnoMap.containsKey(lotnoKey)) {
                            int lotnoIndex = lotnoMap.get(lotnoKey);
                            lotno.setValue(lotnoIndex, lotnoQtyField,
                                MathLib.round(curQty + lotno.getValueNum(lotnoIndex, lotnoQtyField),
                                    moduleDeci));
                        } else {
                            int rowIndex =
                                appendLotno(0, moduleName, curQty, stock.getLong(st, "basicUnitId"),
                                    stock.getLong(st, "lotNoId"), stock.getValueStr(st, "locId"), footer,
                                    index,
                                    lotno, setting, rec);
                            lotnoMap.put(lotnoKey, rowIndex);
                        }
                    }

                    // Stock and remainder both drop by the basic amount taken, whichever unit the
                    // lot row was written in.
                    stock.setValue(st, "qty",
                        MathLib.round(stock.getDouble(st, "qty") - tempQty, moduleDeci));
                    mqty = MathLib.round(mqty - tempQty, moduleDeci);

                    // Stops as soon as the footer is covered; stock rows further down are left
                    // untouched.
                    if (mqty == 0) {
                        break;
                    }
                }
            }
        }

        // create new non lot no
        if (mqty > 0 && TradeUtil.isAllowNs(beId) && autoAssign && !"0".equals(locValStr)) {

            // Any remainder becomes a non-stock lot row at the footer location, but only when
            // non-stock is allowed, auto-assign is on and the footer has a location.
            int newLotno = TradeUtil.getDefNewLotno(beId, moduleName);

            long lotNoId = TradeUtil.getdefaNonLotno(beId);
            // When the module creates new lot numbers, the row gets lot id 0 and newLotno 1
            // instead of the default non-lot id.
            if (newLotno == 1) {
                lotNoId = 0;
            }

            // Keyed and written with the basic price id of the footer unit row, because the
            // remainder is in basic units.
            String lotnoKey = footerKey + "^v^" + proValStr + "^v^"
                + locValStr
                + "^v^" + lotNoId + "^v^" + unitList
                .getLong(row, "basicPriceId");
            // The sign is restored so the lot quantity has the same sign as the footer quantity.
            double curQty = MathLib.round(sign * mqty, moduleDeci);

            if (lotnoMap.containsKey(lotnoKey)) {
                int lotnoIndex = lotnoMap.get(lotnoKey);
                lotno.setValue(lotnoIndex, lotnoQtyField,
                    MathLib.round(curQty + lotno.getValueNum(lotnoIndex, lotnoQtyField), moduleDeci));
            } else {
                int rowIndex =
                    appendLotno(newLotno, moduleName, curQty, unitList.getLong(row, "basicPriceId"),
                        lotNoId, locValStr, footer, index, lotno, setting, rec);
                lotnoMap.put(lotnoKey, rowIndex);
            }

            mqty = 0;
        }

        // Still short: the footer qty cell is recorded for the message built by autoAssignedLotno.
        if (mqty > 0) {
            MsgLocator locator = new MsgLocator();
            locator.setType(LocatorType.Row);
            locator.setTableName(footerTableName);
            locator.setColName(qtyField);
            locator.setRow(index);
            locators.add(locator);

            // to no table
            int curIndex = noLotnoTable.addRow();
            // One shortfall row per footer row, carrying the item number, product, unit
            // description and the missing quantity.
            noLotnoTable.setValue(curIndex, "itemNo", footer.getValue(index, "itemNo"));
            noLotnoTable.setValue(curIndex, "proId", proValStr);
            noLotnoTable.setValue(curIndex, "bDesc", unitList.getValue(row, "desc"));
            // The missing basic quantity converted to footer units, rounded up and given the
            // footer's sign.
            noLotnoTable.setValue(curIndex, "qty",
                MathLib.round(sign * MathLib.roundCeil(mqty * footerRatioD / footerRatioN, moduleDeci),
                    moduleDeci));
            noLotnoTable.setValue(curIndex, "unitId", unitList.getValue(row, "unitId"));

            // Codes are looked up for display only; a failed lookup leaves the code fields unset.
            StLookupDto dto =
                StLookupLib.getDto("pro", noLotnoTable.getLong(curIndex, "proId"));
            if (dto != null) {
                noLotnoTable.setValue(curIndex, "proCode", dto.getCode());
            }

            dto =
                StLookupLib.getDto("unit", noLotnoTable.getLong(curIndex, "unitId"));
            if (dto != null) {
                noLotnoTable.setValue(curIndex, "unitCode", dto.getCode());
            }
        }
    }

    /**
     * Shrinks a partial take from a stock row until converting it to the footer unit and back does
     * not need more than the stock holds. It only acts when the stock row cannot cover the
     * remainder (tempQty below mqty); a full take is returned unchanged.
     */
    public static double calcTempQty(double tempQty, double stockQty, double mqty,
        int footerRatioN, int footerRatioD, int stockDeci, int moduleDeci) {
        // Example with ratioN 12, ratioD 1, zero decimals and rounding to nearest: stock 20, mqty
        // 36. 20/12 rounds to 2 dozen, which is 24, more than 20, so tempQty becomes 20-24+20=16;
        // 16/12 rounds to 1 dozen, which is 12, at most 20, so 16 is returned.
        if (tempQty < mqty) {
            double tempInQty = MathLib.round(tempQty * footerRatioD / footerRatioN, moduleDeci);
            double tempCalcQty = MathLib.round(tempInQty * footerRatioN / footerRatioD, stockDeci);
            // Each pass removes the overshoot of the round trip from tempQty and converts again
            // until the round-tripped amount fits in stockQty.
            while (tempCalcQty > stockQty) {
                tempQty = MathLib.round(tempQty - tempCalcQty + stockQty, stockDeci);
                tempInQty = MathLib.round(tempQty * footerRatioD / footerRatioN, moduleDeci);
                tempCalcQty = MathLib.round(tempInQty * footerRatioN / footerRatioD, stockDeci);
            }
        }
        return tempQty;
    }

    /**
     * Builds lot rows for a lot-tracked footer row that increases stock, where the lot number is
     * created by the transaction. It drops stale lot rows, sums the remaining lot rows in basic
     * units, and appends one new-lot row (newLotno 1, lot id 0) for the remainder. Returns a
     * message if the unit is unknown or existing rows exceed the footer quantity.
     */
    public static CheckMsg appendNewLotnoTable(long beId, String moduleName, SqlTable footer,
        int index, SqlTable lotno, SqlTable setting, int rec, SqlTable unitList,
        TableStaticIndexAdapter unitStaticIndex) {
        CheckMsg msg = null;
        final int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);

        String footerTableName = setting.getString(rec, "footerTableName");

        String proField = setting.getString(rec, "proFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String locField = setting.getString(rec, "locFieldName");
        String lotnoField = setting.getString(rec, "lotnoName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");
        String lotnoUnitField = setting.getString(rec, "lotnoUnitName");
        String lotnoLocField = setting.getString(rec, "lotnoLocName");

        final String footerKey = footer.getValueStr(index, "footerKey");
        final String proValStr = footer.getValueStr(index, proField);
        final String unitValStr = footer.getValueStr(index, unitField);
        final String locValStr = footer.getValueStr(index, locField);

        int row = unitStaticIndex.seek(proValStr + "^v^" + unitValStr);
        if (row <= 0) {
            msg = CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
            return msg;
        }

        final boolean isPositive = setting.getValueStr(rec, "qtyType").equals("positive");
        int sign = isPositive ? 1 : -1;

        // Unlike the decreasing builders, mqty keeps the footer's own sign; the comparisons below
        // multiply by sign instead.
        double mqty = MathLib.round(footer.getDouble(index, qtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);
        double oldQty = mqty;

        final List<Integer> recList = ListLib.newList();

        boolean newDualLotno = false;
        // A zero main quantity with a non-zero dual quantity still needs a lot row to carry the
        // dual quantity.
        if (mqty == 0 && footer.isFieldExist("dualQty")) {
            newDualLotno = footer.getDouble(index, "dualQty") != 0;
        }

        ITableDelete delete = new TableDeleteAdapter(lotno) {
            @Override
            public boolean condition() {
                // Rows of other footer rows, and rows appended in this pass, are kept.
                if (!lotno.getValueStr(srcRow, "footerKey").equals(footerKey)) {
                    return false;
                } else if (lotno.getBoolean(srcRow, "isNewAppendLotno")) {
                    return false;
                } else if (lotno.getValueStr(srcRow, "proId").equals(proValStr) && !MacUtil
                    .isIn(lotno.getValueStr(srcRow, lotnoField),
                        new String[] {TradeUtil.getdefaNonLotno(beId) + "",
                            TradeUtil.getdefaProLotno(beId) + ""})) {
                    // Same product with a real lot number: kept when its unit is known for the
                    // product, removed otherwise.
                    int row = unitStaticIndex.seek(
                        proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                    return row <= 0;
                } else {
                    // Removed: a different product, or a default non-lot/default product lot
                    // number, which has no place on an increasing lot-tracked row.
                    return true;
                }
            }
        };

        // Must run before the sum so removed rows do not count toward the covered quantity.
        delete.action();

        ITableSum sum = new TableSumAdapter(lotno) {
            @Override
            public boolean condition() {
                return lotno.getValueStr(srcRow, "footerKey").equals(footerKey);
            }

            @Override
            public double sumExpr() {
                // Lot rows without a location take the footer location.
                if (lotno.getLong(srcRow, lotnoLocField) == 0) {
                    lotno.setValue(srcRow, lotnoLocField, locValStr);
                }
                // recList only records whether any lot rows remain; it is used for the
                // dual-quantity decision below.
                recList.add(srcRow);
                int row = unitStaticIndex.seek(
                    proValStr + "^v^" + lotno.getValueStr(srcRow, lotnoUnitField));
                double mqty = MathLib.round(lotno.getDouble(srcRow, lotnoQtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);

                return mqty;
            }
        };

        // Example: footer 10 boxes with ratioN 6, ratioD 1 gives 60 basic units; an existing lot
        // row of 24 units leaves mqty 36.
        double value = MathLib.round(sum.action(), moduleDeci);
        mqty = MathLib.round(mqty - value, moduleDeci);

        // When lot rows already exist for this footer, no extra dual-only row is added.
        if (newDualLotno && recList.size() > 0) {
            newDualLotno = false;
        }

        // Existing lot rows hold more than the footer quantity in the footer's direction, which is
        // reported on the footer qty cell.
        if (sign * mqty < 0) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.qtyLTLotnoTableQty"));
            MsgLocator locator = new MsgLocator(footerTableName, qtyField);
            locator.setRow(index);
            msg.getLocators().add(locator);
            return msg;
        } else if (sign * mqty > 0 || newDualLotno) {

            double lotnoQty = 0;
            // If nothing was covered, the footer quantity is copied as entered, avoiding a
            // conversion round trip.
            if (Math.abs(MathLib.round(mqty - oldQty, moduleDeci)) == 0) {
                lotnoQty = footer.getDouble(index, qtyField);
            } else { // diff latest and old qty
                // Otherwise the basic remainder is converted back to the footer unit; in the
                // example above 36 becomes 6 boxes.
                lotnoQty = MathLib.round(mqty * unitList.getInteger(row, "ratioD") / unitList.getInteger(row, "ratioN"), moduleDeci);
            }

            // Written in the footer unit, with lot id 0 and newLotno 1 marking a lot number that
            // the transaction creates.
            appendLotno(newDualLotno, 1, moduleName, lotnoQty, footer.getLong(index, unitField), 0,
                locValStr, footer, index, lotno, setting, rec);
        }

        return msg;
    }

    /**
     * Default-lot path for decreasing stock: reuses or adds the lot row of this footer, picks a
     * stock location for the footer from stock held under the default product lot, and fills the
     * lot row. Returns a message only when the footer unit is unknown.
     */
    public static CheckMsg appendDefaLotnoTable(long beId, String moduleName, SqlTable footer,
        int index, SqlTable lotno, SqlTable stock, SqlTable setting,
        int rec, SqlTable unitList, TableStaticIndexAdapter unitStaticIndex) {

        String footerKey = footer.getValueStr(index, "footerKey");
        int rowIndex = 0;
        // The first lot row already linked to this footer is reused, so a footer row has one
        // default-lot row.
        for (int l : lotno) {
            if (lotno.getValueStr(l, "footerKey").equals(footerKey)) {
                rowIndex = l;
                break;
            }
        }

        if (rowIndex == 0) {
            rowIndex = lotno.addRow();
        }

        // Stock rows are matched on the default product lot id, the lot these products carry.
        long lotNoId = TradeUtil.getdefaProLotno(beId);

        final int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);

        String proField = setting.getString(rec, "proFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String locField = setting.getString(rec, "locFieldName");

        final String proValStr = footer.getValueStr(index, proField);
        final String unitValStr = footer.getValueStr(index, unitField);
        final String locValStr = footer.getValueStr(index, locField);

        int row = unitStaticIndex.seek(proValStr + "^v^" + unitValStr);
        if (row <= 0) {
            return CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
        }

        // Basic quantity without sign, so stock rows are compared against the footer quantity as
        // entered.
        double basicQty = MathLib.round(footer.getDouble(index, qtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);

        // assign loc id
        boolean assigned = false;
        int l = 0;
        for (int st = 1; st <= stock.size(); st++) {
            // Location "0" lets any location of the product serve; otherwise only the footer
            // location can.
            if (stock.getValueStr(st, "proId").equals(proValStr) && ("0".equals(locValStr) || stock.getValueStr(st, "locId").equals(locValStr))
                && stock.getLong(st, "lotNoId") == lotNoId) {
                if (l == 0) {
                    l = st;
                }
                // The first stock row with enough qty sets the footer location and loses the basic
                // quantity.
                if (stock.getDouble(st, "qty") >= basicQty) {
                    footer.setValue(index, locField, stock.getLong(st, "locId"));

                    stock.setValue(st, "qty", MathLib.round(stock.getDouble(st, "qty") - basicQty, moduleDeci));
                    assigned = true;
                    break;
                }
            }
        }

        // Fallback: the first matching stock row gives its location and is emptied, even though it
        // holds less than needed.
        if (!assigned && l > 0) {
            footer.setValue(index, locField, stock.getLong(l, "locId"));
            stock.setValue(l, "qty", 0);
        }

        // The lot row is filled after the footer location is set, so it copies the chosen
        // location.
        appendDefaLotnoTable(beId, moduleName, footer, index, lotno, rowIndex, setting, rec);

        // No shortage is reported here even when no stock matched; the footer keeps its location.
        return null;
    }

    /**
     * Default-lot path without stock: reuses the lot row of this footer or adds one, then fills it
     * as is.
     */
    public static void appendDefaLotnoTable(long beId, String moduleName, SqlTable footer,
        int index, SqlTable lotno, SqlTable setting, int rec) {

        String footerKey = footer.getValueStr(index, "footerKey");
        int rowIndex = 0;
        for (int l : lotno) {
            if (lotno.getValueStr(l, "footerKey").equals(footerKey)) {
                rowIndex = l;
                break;
            }
        }

        if (rowIndex == 0) {
            rowIndex = lotno.addRow();
        }

        appendDefaLotnoTable(beId, moduleName, footer, index, lotno, rowIndex, setting, rec);
    }

    /**
     * Fills one lot row from the footer with the default product lot number and the footer's
     * quantity, unit and location. newLotno is set to 0 and isNewAppendLotno is not set.
     */
    public static void appendDefaLotnoTable(long beId, String moduleName, SqlTable footer,
        int index, SqlTable lotno, int rowIndex, SqlTable setting, int rec) {
        String unitField = setting.getString(rec, "unitFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String locField = setting.getString(rec, "locFieldName");
        String lotnoField = setting.getString(rec, "lotnoName");
        String lotnoQtyField = setting.getString(rec, "lotnoQtyName");
        String lotnoUnitField = setting.getString(rec, "lotnoUnitName");
        String lotnoLocField = setting.getString(rec, "lotnoLocName");

        String footerKey = footer.getValueStr(index, "footerKey");

        lotno.setValue(rowIndex, "newLotno", 0);
        lotno.setValue(rowIndex, "footerKey", footerKey);
        lotno.setValue(rowIndex, "ce01Module", moduleName);
        lotno.setValue(rowIndex, "proId", footer.getValue(index, "proId"));
        lotno.setValue(rowIndex, "unitId", footer.getValue(index, "unitId"));

        // default lot no
        lotno.setValue(rowIndex, lotnoLocField, footer.getValue(index, locField));
        lotno.setValue(rowIndex, lotnoQtyField, footer.getValue(index, qtyField));
        lotno.setValue(rowIndex, lotnoUnitField, footer.getValue(index, unitField));
        lotno.setValue(rowIndex, lotnoField, TradeUtil.getdefaProLotno(beId));
    }

    /**
     * Lot-on-footer variant: lot numbers and locations are written directly into the footer rows.
     * Increasing rows get newLotno and expiry dates. Decreasing rows get a lot and consume stock
     * at their location; rows without a location are deferred to three matching passes at the end.
     * Returns a message for an unknown unit or a row left without a lot number, else null.
     */
    public static CheckMsg assignFooterTable(long beId, String moduleName, SqlEntity entity,
        SqlTable footer, SqlTable stock,
        SqlTable setting, int rec, SqlTable unitList,
        TableStaticIndexAdapter unitStaticIndex, List<AssignLotnoHelper> lotnoHelperList) {

        CheckMsg msg = null;

        String footerTableName = setting.getString(rec, "footerTableName");
        String proField = setting.getString(rec, "proFieldName");
        String unitField = setting.getString(rec, "unitFieldName");
        String qtyField = setting.getString(rec, "qtyFieldName");
        String locField = setting.getString(rec, "locFieldName");
        String lotnoField = setting.getString(rec, "lotnoName");

        String condFormula = setting.getString(rec, "condFormula");

        String stkType = setting.getString(rec, "stkType");
        final boolean isPositive = setting.getValueStr(rec, "qtyType").equals("positive");
        int sign = isPositive ? 1 : -1;

        long tranId = entity.getMainData().getLong(1, "id");
        Date tranDate = (Date) entity.getMainData().getValue(1, "tDate");

        Map<String, SqlTable> refDatas = new HashMap<>();
        if (!StringLib.isEmpty(condFormula)) {
            refDatas = StockCheckerUtil.processRefTableMap(condFormula, entity.getMainTableName(),
                entity.getMainData(), footerTableName, footer);
        }

        SqlEntity calcEntity = new SqlEntity();
        calcEntity.setMainData(entity.getMainData());
        calcEntity.setMainTableName(entity.getMainTableName());

        int moduleDeci = TradeUtil.getQtyDecimal(beId, moduleName);
        List<Integer> recList = ListLib.newList();

        // Label used to move to the next footer row from inside the stock scan.
        nextFooterRow:
        for (int index = 1; index <= footer.size(); index++) {
            boolean status = true;

            if ((isPositive && footer.getDouble(index, qtyField) < 0)
                || (!isPositive && footer.getDouble(index, qtyField) > 0)) {
                status = false;
            }

            // chk formula valid
            if (status && !StringLib.isEmpty(condFormula)) {

                Map<String, SqlTable> subDatas = new HashMap<>();

                SqlTable chkTable = SqlTableLib.copyRow(index, footer); // create a sub footer table for loop footer table
                subDatas.put(footerTableName, chkTable);// with chk table

                subDatas.putAll(StockCheckerUtil.getRefTableMap(refDatas, entity.getMainTableName(),
                    footerTableName, chkTable));

                calcEntity.setSubDatas(subDatas);
                FilterGroupDto dto = MacJSONUtil.jsonToObject(condFormula, FilterGroupDto.class);

                if (!EntityCalcLib.isConditionPass(calcEntity, dto)) {
                    status = false;
                }
            }

            if (!footer.getBoolean(index, "skipInsertLotCost")) {
                footer.setValue(index, "skipInsertLotCost", status);
            }

            if (status) {
                String proValStr = footer.getValueStr(index, proField);
                String locValStr = footer.getValueStr(index, locField);
                // Lot handling applies only when both the row and the business entity use lot
                // numbers; everything else falls to the default-lot branch.
                if (footer.getBoolean(index, "useLotno") && TradeUtil.getUseLotno(beId)) {

                    if (stkType.equals("inc")) {
                        // A row with neither a lot id nor a lot text becomes a new lot created by
                        // this transaction.
                        if (footer.getLong(index, lotnoField) == 0 && StringLib
                            .isEmpty(footer.getValueStr(index, "lotno"))) {
                            footer.setValue(index, "newLotno", 1);
                        }

                        // Expiry dates are filled only for new lots and only when expiry tracking
                        // is on.
                        if (TradeUtil.checkUseLotnoExpDate(beId)
                            && footer.getInteger(index, "newLotno") == 1) {

                            int expDay = (int) footer.getValueNum(index, "expDay");
                            String expDayUnit = footer.getValueStr(index, "expDayUnit");
                            // lotnoExpDate is preferred over expDate; when the footer has neither
                            // field nothing is set.
                            String expDateField =
                                footer.isFieldExist("lotnoExpDate") ? "lotnoExpDate"
                                    : footer.isFieldExist("expDate") ? "expDate" : "";

                            if (!expDateField.isEmpty() && (footer
                                .getValue(index, expDateField) == null || DateLib
                                .isEmptyDate((Date) footer.getValue(index, expDateField)))) {
                                // Zero expiry days means no expiry (the maximum date); otherwise
                                // the date is tranDate plus expDay in expDayUnit.
                                if (expDay == 0) {
                                    footer.setValue(index, expDateField, DateLib.getMaxDate());
                                } else {
                                    footer.setValue(index, expDateField,
                                        DateLib.dateAdd(tranDate, expDay, expDayUnit));
                                }
                            }
                        }

                    } else if (stkType.equals("dec")) {
                        // The footer unit must be known for the product before the quantity can be
                        // converted.
                        int row = unitStaticIndex.seek(footer.getValueStr(index, proField)
                            + "^v^" + footer.getValueStr(index, unitField));
                        if (row <= 0) {
                            msg =
                                CheckMsgLib.createMsg(TrdgError.STKCHK_PRICE, "ce01_trdg.stockCheckPrice");
                            return msg;
                        }

                        // Signed basic quantity, positive for rows that go in the configured
                        // direction.
                        double mqty = MathLib.round(sign * footer.getDouble(index, qtyField)
                            * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);

                        if (footer.getLong(index, lotnoField) == 0) {

                            if (footer.getInteger(index, "newLotno") == 1) {
                                // A new-lot row is kept as new when its quantity is not positive
                                // or non-stock is allowed; otherwise it loses the new-lot mark and
                                // must be served from stock.
                                if (!(mqty > 0) || TradeUtil.isAllowNs(beId)) {
                                    // keep new lot no, skip assignment
                                    continue;
                                }
                                footer.setValue(index, "newLotno", 0);
                            }

                            // Automatic assignment only; rows without autoAssign and without a lot
                            // number reach the empty-lot error below.
                            if (footer.getBoolean(index, "autoAssign")) {
                                // assign lot no
                                if ("0".equals(locValStr)){
                                    recList.add(index);
                                    continue;
                                } else {
                                    boolean assigned = false;
                                    // The first stock row at the footer location that passes
                                    // isStockFit and holds the whole quantity supplies both lot id
                                    // and lot text.
                                    for (int st = 1; st <= stock.size(); st++) {
                                        if (stock.getValueStr(st, "proId").equals(proValStr) && stock
                                            .getValueStr(st, "locId").equals(locValStr)
                                            && isStockFit(lotnoHelperList, beId, tranId, tranDate, moduleName, stock, st, footer, index)
                                            && stock.getDouble(st, "qty") >= mqty) {
                                            footer.setValue(index, lotnoField,
                                                stock.getValue(st, "lotNoId"));

                                            footer.setValue(index, "lotno",
                                                stock.getValue(st, "lotno"));

                                            stock.setValue(st, "qty", MathLib
                                                .round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                                            assigned = true;
                                            break;
                                        }
                                    }
                                    // Without a fitting stock row, the row gets the default
                                    // non-lot number when non-stock is allowed.
                                    if (!assigned && TradeUtil.isAllowNs(beId)) {
                                        footer
                                            .setValue(index, lotnoField, TradeUtil.getdefaNonLotno(beId));
                                    }
                                }
                            }

                            // The row still has no lot number, so a required-field message points
                            // at it and stops the method.
                            if (footer.getLong(index, lotnoField) == 0) {
                                return getEmpLotnoMsg(footerTableName, index);
                            }

                        } else {
                            // check stock
                            if ("0".equals(locValStr)) {
                                // A given lot without a location is deferred so the passes below
                                // can find a location holding that lot.
                                recList.add(index);
                            } else {
                                // A given lot at a given location only consumes stock, clamped at
                                // zero; shortages are not reported here.
                                for (int st = 1; st <= stock.size(); st++) {
                                    if (stock.getValueStr(st, "proId").equals(proValStr) && stock
                                        .getValueStr(st, "locId").equals(locValStr) && stock
                                        .getValueStr(st, "lotNoId")
                                        .equals(footer.getValueStr(index, lotnoField))) {
                                        if (mqty <= stock.getDouble(st, "qty")) {
                                            stock.setValue(st, "qty", MathLib
                                                .round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                                        } else {
                                            stock.setValue(st, "qty", 0);
                                        }
                                        // Nothing else follows in the row's processing, so
                                        // continuing the outer loop only ends the stock scan.
                                        continue nextFooterRow;
                                    }
                                }
                            }

                        }
                    }

                } else {
                    // default lot no
                    footer.setValue(index, lotnoField, TradeUtil.getdefaProLotno(beId)); // to default lotno
                    // Rows without lot tracking carry the default product lot; those decreasing
                    // stock without a location are deferred too.
                    footer.setValue(index, "newLotno", 0);
                    if ("0".equals(locValStr) && stkType.equals("dec")) {
                        recList.add(index);
                    }
                }
            }
        }

        // Three passes for deferred rows, each reading the remaining stock in sort order: same lot
        // with enough quantity, same lot with more than needed from the saved candidates, then any
        // lot of the product.
        if (recList.size() > 0) {
            // match specific lot no stock data
            Map<Integer, List<Integer>> lotnoMap = new LinkedHashMap<>();
            List<Integer> locList = ListLib.newList();
            for (int index : recList) {

                // Deferred rows passed the unit check earlier, or had no unit check for the
                // default-lot case, before being queued.
                int row = unitStaticIndex.seek(footer.getValueStr(index, proField) + "^v^" + footer.getValueStr(index, unitField));
                double mqty = MathLib.round(sign * footer.getDouble(index, qtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);

                String proValStr = footer.getValueStr(index, proField);
                String lotnoValStr = footer.getValueStr(index, lotnoField);

                boolean assigned = false;
                List<Integer> lotnoList = ListLib.newList();
                // Pass one: collect every stock row with the footer's lot; the first one holding
                // the whole positive quantity gives its location.
                for (int st = 1; st <= stock.size(); st++) {
                    if (stock.getValueStr(st, "proId").equals(proValStr) && stock
                        .getValueStr(st, "lotNoId").equals(lotnoValStr)) {
                        lotnoList.add(st);
                        // Zero or negative quantities are never assigned here and fall through to
                        // the later passes.
                        if (mqty > 0 && mqty <= stock.getDouble(st, "qty")) {
                            stock.setValue(st, "qty",
                                MathLib.round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                            footer.setValue(index, locField, stock.getValue(st, "locId"));
                            assigned = true;
                            break;
                        }
                    }
                }


                // Rows with candidate stock rows go to pass two; rows with none go straight to
                // pass three.
                if (!assigned) {
                    if (lotnoList.size() == 0) {
                        locList.add(index);
                    } else {
                        lotnoMap.put(index, lotnoList);
                    }
                }
            }

            // LinkedHashMap keeps footer order, so earlier rows keep first claim in pass two.
            for (int index : lotnoMap.keySet()) {
                boolean assigned = false;

                int row = unitStaticIndex.seek(footer.getValueStr(index, proField) + "^v^" + footer.getValueStr(index, unitField));
                double mqty = MathLib.round(sign * footer.getDouble(index, qtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);

                List<Integer> lotnoList = lotnoMap.get(index);

                for (int st : lotnoList) {
                    // Pass two needs strictly more than the quantity, because by now a candidate
                    // equal to it has already been used or reduced.
                    if (stock.getDouble(st, "qty") > mqty) {
                        footer.setValue(index, locField, stock.getValue(st, "locId"));
                        stock.setValue(st, "qty",
                            MathLib.round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                        assigned = true;
                        break;
                    }
                }

                if (!assigned) {
                    locList.add(index);
                }

            }

            // Pass three: any stock of the product, with the lot number taken from the stock row,
            // overwriting the row's lot.
            for (int index : locList) {

                boolean assigned = false;

                String proValStr = footer.getValueStr(index, proField);

                int row = unitStaticIndex.seek(footer.getValueStr(index, proField) + "^v^" + footer.getValueStr(index, unitField));
                double mqty = MathLib.round(sign * footer.getDouble(index, qtyField) * unitList.getInteger(row, "ratioN") / unitList.getInteger(row, "ratioD"), moduleDeci);


                List<Integer> stockList = ListLib.newList();
                // The first stock row holding more than the quantity gives lot and location.
                for (int st = 1; st <= stock.size(); st++) {
                    if (stock.getValueStr(st, "proId").equals(proValStr)) {
                        stockList.add(st);
                        if (stock.getDouble(st, "qty") > mqty) {
                            footer.setValue(index, lotnoField, stock.getValue(st, "lotNoId"));
                            footer.setValue(index, locField, stock.getValue(st, "locId"));

                            stock.setValue(st, "qty",
                                MathLib.round(stock.getDouble(st, "qty") - mqty, moduleDeci));
                            assigned = true;
                            break;
                        }
                    }
                }

                // Otherwise the first stock row of the product is used and emptied, whatever it
                // holds.
                if (!assigned && stockList.size() > 0) {
                    int st = stockList.get(0);
                    footer.setValue(index, lotnoField, stock.getValue(st, "lotNoId"));
                    footer.setValue(index, locField, stock.getValue(st, "locId"));
                    stock.setValue(st, "qty", 0);
                    assigned = true;
                }

                // Only a row with no stock of its product and no lot number produces the empty-lot
                // message.
                if (!assigned && footer.getLong(index, lotnoField) == 0) {
                    return getEmpLotnoMsg(footerTableName, index);
                }

            }
        }

        return msg;
    }

    /**
     * Uses "lotno" as the field part of the locator id.
     */
    public static CheckMsg getEmpLotnoMsg(String tableName, int rowIndex) {
        return getEmpLotnoMsg(tableName, "lotno", rowIndex);
    }

    /**
     * Builds a required-field message whose locator points at the lotNoId column of the given row;
     * the locator id is table, field and row joined by dots.
     */
    public static CheckMsg getEmpLotnoMsg(String tableName, String lotnoField, int rowIndex) {

        CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "");
        msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.emptyLotnoError"));
        MsgLocator locator = new MsgLocator(tableName + "." + lotnoField + "." + rowIndex);
        locator.setTableName(tableName);
        locator.setColName("lotNoId");
        locator.setRow(rowIndex);
        msg.getLocators().add(locator);
        return msg;
    }

    /**
     * Schema of the shortfall table that allocateLotno fills and autoAssignedLotno sends as JSON.
     */
    public static SqlTable genNonLotnoTable() {

        SqlTable noLotnoTable = new SqlTable();

        noLotnoTable.addField(new SqlTableField("itemNo", String.class));
        noLotnoTable.addField(new SqlTableField("proId", Long.class));
        noLotnoTable.addField(new SqlTableField("proCode", String.class));
        noLotnoTable.addField(new SqlTableField("bDesc", String.class));
        noLotnoTable.addField(new SqlTableField("qty", Double.class));

        noLotnoTable.addField(new SqlTableField("unitId", Long.class));
        noLotnoTable.addField(new SqlTableField("unitCode", String.class));

        return noLotnoTable;
    }

    /**
     * Builds the stock sort order: product ascending first, then the configured sort fields or
     * expDate ascending, and fifoOrder ascending last as the tie-breaker.
     */
    public static void appendLotnoAssignInfo(long beId, String moduleName, List<String> sortFieldList, List<Boolean> sortTypeList){
        sortFieldList.add("proId");
        sortTypeList.add(true);
        SqlTable lotnoAssign = TradeUtil.getLotnoAssignedConfTable(beId, moduleName);

        if (lotnoAssign != null && lotnoAssign.size() > 0) {
            for (int index = 1; index <= lotnoAssign.size(); index++) {
                sortFieldList.add(lotnoAssign.getValueStr(index, "sortField"));
                // Only "ASC" in any letter case sorts ascending; any other sorting value sorts
                // descending.
                sortTypeList.add(lotnoAssign.getValueStr(index, "sorting").toUpperCase().equals("ASC"));
            }
        } else {
            sortFieldList.add("expDate");
            sortTypeList.add(true);
        }


        // last default sort
        sortFieldList.add("fifoOrder");
        // Appended last so that the configured fields take precedence over FIFO order.
        sortTypeList.add(true);

    }

    /**
     * Loads every implementation of AssignLotnoHelper and keeps those whose isAccept() is true; an
     * empty list means no extra filtering in isStockFit.
     */
    public static List<AssignLotnoHelper> getAssignLotnoHelper(){
        List<AssignLotnoHelper> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.share.interfaces.AssignLotnoHelper", AssignLotnoHelper.class);
        List<AssignLotnoHelper> retList = new ArrayList<>();
        for (AssignLotnoHelper impl : instanceList){
            if (impl.isAccept()){
              retList.add(impl);
            }
        }
        return retList;
    }

    /**
     * Appends available lot stock for the footer's product/location pairs to the shared stock
     * table, then sorts it and lets helpers adjust it. Off a shop server it queries local stock;
     * on a shop server with a token it fetches HQ stock and subtracts local stock. On a shop
     * server without a token the table is left as it was.
     */
    public static void appendStockData(boolean isShopServer, long beId, String moduleName, SqlEntity entity,
                                        String dateTableName, String dateField, String proField, String locField, String lotnoLocField,
                                        SqlTable footer, SqlTable lotno, SqlTable stock, ShopServerInfo ssInfo, List<String> sortFieldList, List<Boolean> sortTypeList, List<AssignLotnoHelper> lotnoHelperList) {
        SqlTable mainTable = entity.getMainData();
        // "-1" is passed when virtual-department lots are off or the main table has no virDeptId
        // field.
        String virDeptId = "-1";
        if (TradeUtil.useVirDeptLotno(beId) && mainTable.isFieldExist("virDeptId")) {
            virDeptId = mainTable.getValueStr(1, "virDeptId");
        }

        SqlTable dateTable = entity.getData(dateTableName);
        // Stock date comes from the first row of the configured date table, which must be present.
        String tDate = DateLib.dateToString((Date) dateTable.getValue(1, dateField));
        String tranId = mainTable.getValueStr(1, "id");

        String beIds = ConvertLib.toString(beId);
        SqlTable proLocList = new SqlTable();
        proLocList.addField(new SqlTableField(proField, Long.class));
        proLocList.addField(new SqlTableField(locField, Long.class));

        // keyList de-duplicates product/location pairs so each pair is queried once.
        List<String> keyList = ListLib.newList();

        // footer table joined
        for (int rec : footer) {
            long proId = footer.getLong(rec, proField);
            long locId = footer.getLong(rec, locField);
            String key = proId + "^v^" + locId;

            if (!keyList.contains(key)) {
                keyList.add(key);
                int i = proLocList.addRow();
                proLocList.setValue(i, proField, proId);
                proLocList.setValue(i, locField, locId);
            }
        }

        // lotno table joined
        for (int rec : lotno) {
            // Lot rows add their own product/location pairs, so stock at a lot row's location is
            // loaded even when the footer names another.
            long proId = lotno.getLong(rec, "proId");
            long locId = lotno.getLong(rec, lotnoLocField);
            String key = proId + "^v^" + locId;

            if (!keyList.contains(key)) {
                keyList.add(key);
                int i = proLocList.addRow();
                proLocList.setValue(i, proField, proId);
                proLocList.setValue(i, locField, locId);
            }
        }

        SqlTable assignStock = null;

        // The final argument "0" here and "1" for the shop server's local query select which stock
        // the query returns.
        if (!isShopServer) {
            String proLocXml = MacXMLUtil.buildXmlString(proLocList, new String[]{proField, locField}, new String[]{"proId", "locId"});
            assignStock = StockCheckerUtil.excuteQuery("getAssignLotno", beIds, proLocXml, tDate, "1", moduleName, tranId, virDeptId, "0");
        } else if (ssInfo != null && !StringLib.isEmpty(ssInfo.getAccess_token())) {
            String proLocXml = MacXMLUtil.buildXmlString(proLocList, new String[]{proField, locField}, new String[]{"proId", "locId"});
            // Local stock on the shop server, subtracted from the HQ figures below.
            SqlTable localStock = StockCheckerUtil.excuteQuery("getAssignLotno", beIds, proLocXml, tDate, "1", moduleName, tranId, virDeptId, "1");

            // mapping local Ids to server Ids
            Map<String, Map<Long, Long>> mappingMap = ShopServerUtil.getServerMap(proLocList, proField, locField, "");

            // The business entity id is translated to its server id before the HQ call.
            String newbeIds = ShopServerUtil.getServerId("dept", ConvertLib.toLong(beIds));
            // The XML is built again after getServerMap, which is given proLocList, before the HQ
            // request.
            proLocXml = MacXMLUtil.buildXmlString(proLocList, new String[]{proField, locField}, new String[]{"proId", "locId"});

            assignStock = ShopServerUtil.getHQLotno(ssInfo, newbeIds, proLocXml, tDate, "1", moduleName, tranId, virDeptId);

            if (assignStock != null) {
                // convert server Ids back to local Ids
                ShopServerUtil.restoreLocalId(mappingMap, assignStock, "proId", "locId", "");
                // Unit and lot ids in the HQ result are converted back to local ids so they match
                // the footer and lot rows.
                ShopServerUtil.restoreLocalId(assignStock, "price", "unitId", "basicUnitId");
                ShopServerUtil.restoreLocalId(assignStock, "lotcost", "lotNoId");

                if (localStock != null && localStock.size() > 0) {
                    // minus Local Lotno
                    int qtyDeci = TradeUtil.getCalcQtyDecimal(ConvertLib.toLong(beIds));
                    // HQ quantities are reduced by local stock using the stock calculation
                    // decimals.
                    ShopServerUtil.reduceLocalLotno(qtyDeci, assignStock, localStock);
                }
            }


        }

        // Stock columns come from the query result, so the stock table takes its structure from
        // the first non-empty result.
        if (assignStock != null && assignStock.size() > 0) {
            for (SqlTableField field : assignStock.getFields()) {
                stock.addField(field);
            }

            ITableAppend append = new TableAppendAuto(stock, assignStock) {
                @Override
                public boolean condition() {
                    // Only stock rows with a positive quantity are appended, so the assign loops
                    // never see empty stock rows at load time.
                    return getIncData().getDouble(incRow, "qty") > 0;
                }
            };

            append.action();

            // order by configured sort fields
            MacSqlTableLib.changeOrder(stock, sortFieldList.toArray(new String[sortFieldList.size()]), sortTypeList.toArray(new Boolean[sortTypeList.size()]));

            // Each helper may change the stock rows and re-sort them with the same sort lists.
            for (AssignLotnoHelper lotnoHelper : lotnoHelperList){
                if (lotnoHelper!=null) {
                    lotnoHelper.getAssignLotno(beId, moduleName, stock);
                    // sort list again if necessary
                    lotnoHelper.sortStock(moduleName, stock, sortFieldList, sortTypeList);
                }
            }

        }
    }

    /**
     * @deprecated 使用更加精確的方法 {@link #isStockFit(List, long, long, Date, String, SqlTable, int, SqlTable, int)}
     */
    @Deprecated
    public static boolean isStockFit(List<AssignLotnoHelper> lotnoHelperList, String moduleName, SqlTable stock, int stockIndex, SqlTable footer, int footerIndex) {
        // Older check without transaction context: true when there are no helpers, else every
        // helper must accept the stock row.
        boolean retValue = true;
        if (lotnoHelperList.size() < 1) {
            return true;
        }
        for (AssignLotnoHelper lotnoHelper : lotnoHelperList) {
            if (!lotnoHelper.isStockFit(moduleName, stock, stockIndex, footer, footerIndex)) {
                retValue = false;
                break;
            }
        }
        return retValue;
    }

    /**
     * Decides whether a stock row may serve a footer row. An expired lot (expiry tracking on,
     * expiry date set and before the transaction date) is refused when the "explotno" business
     * rule prohibits it for the current user. Otherwise every accepted helper must agree; with no
     * helpers the row fits.
     */
    public static boolean isStockFit(List<AssignLotnoHelper> lotnoHelperList, long beId, long tranId, Date tranDate, String moduleName, SqlTable stock, int stockIndex, SqlTable footer, int footerIndex) {
        boolean retValue = true;
        Date expDate = (Date) stock.getValue(stockIndex, "expDate");
        // A lot expiring on the transaction date is not before it and stays usable.
        if (TradeUtil.checkUseLotnoExpDate(beId) && !DateLib.isEmptyDate(expDate) && expDate.before(tranDate)){
            SqlTable bsrule = BsRuleUtil.getBsRulet(beId, moduleName, "explotno");
            if (bsrule != null && bsrule.size() > 0) {
                // Only the first row of the business rule table is read.
                boolean probitted = BsRuleUtil.checkProbitted(bsrule.getBoolean(1, "probitted"), beId, bsrule.getString(1, "roleList"), bsrule.getString(1, "userList"));
                if (probitted) {
                    return false;
                }
            }
        }
        // Reached only when the expiry rule allows the lot; with no helpers that is the final
        // answer.
        if (lotnoHelperList.size() < 1) {
            return true;
        }
        for (AssignLotnoHelper lotnoHelper : lotnoHelperList) {
            if (!lotnoHelper.isStockFit(beId, tranId, tranDate, moduleName, stock, stockIndex, footer, footerIndex)) {
                retValue = false;
                break;
            }
        }
        return retValue;
    }


    /**
     * Adds lot attribute fields to chkTable and fills them from lotcost for each row's lotNoId. A
     * null table is ignored, and an empty table only gets the fields.
     */
    public static void updateLotnoAttrField(SqlTable chkTable) {

        if (chkTable != null) {
            // Fields are added even for an empty table so callers always see the same columns.
            LotnoUtil.addLotnoInfoFields(chkTable);

            if (chkTable.size() > 0) {
                String lotNoIds = "";
                Map<Long, List<Integer>> lotnoMap = new HashMap<>();

                // Builds a comma-separated id list and groups row numbers by lotNoId, so rows
                // sharing a lot are filled from one lotcost row.
                for (int rec : chkTable) {
                    if (!StringLib.isEmpty(lotNoIds)) {
                        lotNoIds += ",";
                    }
                    long lotNoId = chkTable.getLong(rec, "lotNoId");
                    lotNoIds += lotNoId;

                    List<Integer> recList = ListLib.newList();
                    if (lotnoMap.containsKey(lotNoId)) {
                        recList = lotnoMap.get(lotNoId);
                    }
                    recList.add(rec);
                    lotnoMap.put(lotNoId, recList);
                }

                StringBuilder sb = new StringBuilder();
                sb.append(" select * from lotcost where id in (" + lotNoIds + ")");

                // One query for all ids; lotcost rows that are not found leave their footer rows'
                // attribute fields as they were.
                SqlTable lotnoTable = CawDs.getResult(sb.toString());

                if (lotnoTable != null && lotnoTable.size() > 0) {
                    for (int index : lotnoTable) {
                        long lotNoId = lotnoTable.getLong(index, "id");

                        if (lotnoMap.containsKey(lotNoId)) {
                            List<Integer> recList = lotnoMap.get(lotNoId);
                            for (int rec : recList) {
                                // Copies the lotcost row's attributes into each chkTable row that
                                // references it.
                                LotnoUtil.assignedLotnoFieldValue(chkTable, rec, lotnoTable, index);
                            }
                        }
                    }
                }
            }


        }
    }
}
