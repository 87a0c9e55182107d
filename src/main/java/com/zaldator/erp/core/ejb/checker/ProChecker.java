/*
 * Validates and rewrites a product entity at save time; the entity has a main row and the child
 * tables price, prophoto, produalunit and proco. The BEFORE checks return a CheckMsg, or a list of
 * them, to reject input, and null when the save may continue. Several of them also rewrite the
 * entity in place: unit ratios, the basic, stock, sale and purchase unit flags, end dates, proco's
 * default unit fields, and the main row's imgCode and unit ids. checkUnitInvalid writes the main
 * row's unitId, and checkDualUnitInvalid reads that value as the basic unit for produalunit, so
 * the second relies on the first having run. Saved products (main id not 0) are also compared with
 * stored rows and with usage data fetched through the ProLocal EJB, and the AFTER checks put unit
 * lookups into the StLookupLib cache, keyed by row id.
 */
package com.zaldator.erp.core.ejb.checker;

import com.zaldator.core.ejb.checker.ModuleCheckerUtil;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.ProLocal;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no fields; each check reads and writes only the entity in its param and the data it
 * queries.
 */
public class ProChecker {

    /**
     * Rejects two price rows that share both unitId and effDate, then requires each unit in price
     * to have at least one row with an empty effDate. For example, unit 7 with only dated rows
     * fails with UNIT_EMPEFFDATE naming unit 7's code, while unit 7 with one undated and one dated
     * row passes. A null price table returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicatedUnitId(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = null;
        SqlTable price = entity.getData("price");
        if (price != null && price.size() > 0)
            msg = ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), price, "price", "unitId,effDate");

        // The empty-date rule runs only when no duplicate was found, so at most one message comes
        // back. An empty price table has no distinct units and passes.
        if (msg == null && price != null) {
            // One row per distinct unitId; each one is then matched by a linear scan over all
            // price rows.
            SqlTable disUnit = MacSqlTableLib.selectDistinctTable(price, "unitId");
            for (int rec = 1; rec <= disUnit.size(); rec++) {
                boolean empEffDateExists = false;
                long unitId = disUnit.getLong(rec, "unitId");

                for (int k = 1; k <= price.size(); k++) {
                    if (price.getLong(k, "unitId") == unitId && DateLib.isEmptyDate((Date) price.getValue(k, "effDate"))) {
                        empEffDateExists = true;
                        break;
                    }
                }

                if (!empEffDateExists) {
                    // The unit row is read only to put its code into the message; if it is not
                    // found, the %Unit% placeholder becomes an empty string.
                    SqlTable unit = MacCheckerUtil.excuteQuery("unit", unitId);
                    String unitCode = "";
                    if (unit != null && unit.size() > 0) {
                        unitCode = unit.getValueStr(1, "code");
                    }

                    msg = CheckMsgLib.createMsg(CoreError.UNIT_EMPEFFDATE, "");

                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.unitNotExistsEmptyEffDate").replace("%Unit%", unitCode));

                    return msg;
                }
            }
        }

        return msg;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicatedPhoto(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable prophoto = entity.getData("prophoto");
        if (prophoto != null && prophoto.size() > 0)
            return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), prophoto, "prophoto", "photoCode");

        return null;
    }

    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkDuplicatedDual(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable produalunit = entity.getData("produalunit");
        if (produalunit != null && produalunit.size() > 0)
            return ModuleCheckerUtil.checkDupTableField(param.getModuleInfo(), produalunit, "produalunit", "unitId");

        return null;
    }

    /**
     * Copies into the main row's imgCode the first non-blank imgCode among the non-expired
     * prophoto rows, in the table's iteration order. The main row is written on every call, so if
     * every row is expired, or the table is empty, the field is set to the empty string and any
     * earlier image is cleared. Never reports an error.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg updateProPhoto(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable mainTable = entity.getMainData();
        SqlTable prophoto = entity.getData("prophoto");
        String imgCode = "";
        // The iterator yields row numbers as Integer, which then index the table.
        for (Iterator iterator = prophoto.iterator(); iterator.hasNext(); ) {
            int rec = (Integer) iterator.next();
            if (prophoto.getBoolean(rec, "expired")) {
                continue;
            }
            // The value is assigned before the blank test, so the loop stops only at the first
            // non-blank code.
            imgCode = prophoto.getValueStr(rec, "imgCode");
            if (!StringLib.isEmpty(imgCode)) {
                break;
            }
        }
        mainTable.setValue(1, "imgCode", imgCode);

        return null;
    }

    /**
     * Flags every price and produalunit row whose showRatioN or showRatioD is zero or negative.
     * All bad cells go into one INPUT_INVALID message, with one locator per cell; for example, row
     * 2 of price with showRatioD 0 adds (price, showRatioD, row 2). Returns an empty list, never
     * null, when all ratios are positive. Both tables are read without a null check, so both must
     * be present on the entity.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 85, actionBreaker = true)
    public List<CheckMsg> checkInvalid(SeSaveParam param) {
        List<CheckMsg> msgs = ListLib.newList();
        SqlEntity entity = param.getSqlEntity();
        String[] tables = new String[]{"price", "produalunit"};
        // Created up front and added to the result only if at least one locator was attached.
        CheckMsg validError = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        for (String tableName : tables) {
            SqlTable data = entity.getData(tableName);
            for (int i = 1; i <= data.size(); i++) {
                if (data.getInteger(i, "showRatioN") <= 0) {
                    MsgLocator locator = new MsgLocator(tableName, "showRatioN");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                }
                if (data.getInteger(i, "showRatioD") <= 0) {
                    MsgLocator locator = new MsgLocator(tableName, "showRatioD");
                    locator.setRow(i);
                    validError.getLocators().add(locator);
                }
            }
        }
        if (validError.getLocators().size() > 0) {
            msgs.add(validError);
        }

        return msgs;
    }

    /**
     * Validates the price table's units and then fills in the unit fields of the main row and
     * proco. The steps run in this order: set proco's inventory flags, pick the basic unit as the
     * non-expired row with the smallest showRatioN/showRatioD, refuse conflicts with stored usage,
     * rewrite each row's ratioN/ratioD relative to the basic unit, settle one stock, sale and
     * purchase unit, check units already in use, derive endDate for each row, and default proco's
     * unit and currency fields. Returns the first failure, or null after all rewrites. A param
     * that is not a SeSaveParam passes untouched.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 90, actionBreaker = true)
    public CheckMsg checkUnitInvalid(SeCurdParam param) {
        if (!(param instanceof SeSaveParam)) {
            return null;
        }
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();

        SqlTable data = entity.getData("price");
        SqlTable proco = entity.getData("proco");

        // An attrib of "vir" turns off inventoryItem and all three lot-number options; any other
        // attrib forces inventoryItem on. A later chkUseLotnoValid, which reads useLotno,
        // soleLotno and autoAssign, therefore sees these values.
        if (proco.getValueStr(1, "attrib").equals("vir")) {
            proco.setValue(1, "inventoryItem", false);
            proco.setValue(1, "useLotno", false);
            proco.setValue(1, "autoAssign", false);
            proco.setValue(1, "soleLotno", false);
        } else {
            if (!proco.getBoolean(1, "inventoryItem")) {
                proco.setValue(1, "inventoryItem", true);
            }
        }

        // seek* record whether some row already holds each role flag. ratio is the smallest ratio
        // found so far, with 0 meaning none yet. basicUnitIndex is the row flagged basicUnit,
        // firstUnitIndex is the first non-expired row, and ucCur and upCur are the currencies
        // picked for proco.
        CheckMsg msg = null;
        boolean seekStkUnit = false,
                seekSaleUnit = false,
                seekPurUnit = false;
        double ratio = 0,
                chkRatio = 0;
        int basicUnitIndex = 0,
                firstUnitIndex = 0,
                basicRatioN = 1,
                basicRatioD = 1;
        long basicUnit = 0,
                saleUnit = 0,
                purUnit = 0,
                stkUnit = 0,
                ucCur = 0,
                upCur = 0;

        for (int i = 1; i <= data.size(); i++) {
            // itemNo gets the row's current position, so the original order can be restored after
            // the sort by unitId and effDate further down.
            data.setValue(i, "itemNo", i);
            // Expired rows and rows with a zero showRatioD take no part in choosing the basic
            // unit. The strict comparison keeps the earliest row on a tie; for example, ratios
            // 12/1, 1/1 and 2/2 pick the 1/1 row.
            if (!data.getBoolean(i, "expired") && data.getInteger(i, "showRatioD") != 0) {
                chkRatio = MathLib.round(data.getValueNum(i, "showRatioN") / data.getValueNum(i, "showRatioD"), 8);
                if (ratio == 0 || ratio > chkRatio) {
                    ratio = chkRatio;

                    basicUnit = data.getLong(i, "unitId");
                    basicRatioN = data.getInteger(i, "showRatioN");
                    basicRatioD = data.getInteger(i, "showRatioD");
                }

                // A second non-expired row flagged basicUnit is rejected at once, with a locator
                // on that row's unitId.
                if (data.getBoolean(i, "basicUnit")) {
                    if (basicUnitIndex != 0) {
                        msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "basicUnit is dup");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));

                        MsgLocator locator = new MsgLocator("price", "unitId");
                        locator.setRow(i);
                        msg.getLocators().add(locator);
                        msg.addLocators(locator);
                        return msg;
                    }
                    basicUnitIndex = i;
                }
            }
        }

        // A row flagged basicUnit must carry the smallest ratio. For example, flagging the 12/1
        // row while a 1/1 row exists gives BASICUNIT_INVALID, with locators on both ratio cells of
        // the flagged row. That row's showRatioD is non-zero, because the first loop only flags
        // rows that pass that test.
        if (basicUnitIndex != 0 && ratio != MathLib.round(data.getValueNum(basicUnitIndex, "showRatioN") / data.getValueNum(basicUnitIndex, "showRatioD"), 8)) {
            msg = CheckMsgLib.createMsg(CoreError.BASICUNIT_INVALID, "Ratio of basic unit must be minimum");

            MsgLocator locator = new MsgLocator("price", "showRatioN");
            locator.setRow(basicUnitIndex);
            msg.getLocators().add(locator);
            locator = new MsgLocator("price", "showRatioD");
            locator.setRow(basicUnitIndex);
            msg.getLocators().add(locator);
            msg.addLocators(locator);

            return msg;
        }

        // For a saved product, chkTranUsed returns usage counts and the stored basicRatio. Once
        // stkCtn or comCtn is positive, the smallest ratio may no longer differ from basicRatio.
        if (entity.getMainData().getLong(1, "id") != 0) {
            ProLocal proSearch = MacEJBLib.getProEJB();

            SqlTable tranUsed = proSearch.chkTranUsed(0L, entity.getMainData().getLong(1, "id"));
            if (tranUsed != null && tranUsed.size() > 0) {
                if ((tranUsed.getLong(1, "stkCtn") > 0 || tranUsed.getLong(1, "comCtn") > 0) && ratio != tranUsed.getDouble(1, "basicRatio")) {
                    msg = CheckMsgLib.createMsg(CoreError.BASICUNIT_USED, "Ratio of basic unit cannot be changed");

                    return msg;
                }

                // The stored proco row is loaded by hId so its flags can be compared with the
                // incoming ones.
                SqlTable v_proco = MacCheckerUtil.excuteQuery("proco", "hId = " + entity.getMainData().getLong(1, "id"));

                // Because && binds tighter than ||, a soleLotno change counts only while the
                // ce01_trdg flag is off, whereas a useLotno or inventoryItem change always counts.
                // Any of these changes is refused only when stkCtn is positive.
                if (v_proco != null && v_proco.size() > 0 &&
                        (!v_proco.getValue(1, "useLotno").equals(proco.getValue(1, "useLotno"))
                                || !v_proco.getValue(1, "soleLotno").equals(proco.getValue(1, "soleLotno")) && !MacUtil.getFlag("ce01_trdg")
                                || !v_proco.getValue(1, "inventoryItem").equals(proco.getValue(1, "inventoryItem")))
                        && tranUsed.getLong(1, "stkCtn") > 0) {
                    msg = CheckMsgLib.createMsg(CoreError.FROZENLOTNO, "");

                    return msg;
                }

                // When frozenCtn is positive, a change of stkMth or stkMth2 against the single
                // stored proco row is refused.
                if (tranUsed.getLong(1, "frozenCtn") > 0 && v_proco != null && v_proco.size() == 1 &&
                        (!v_proco.getValueStr(1, "stkMth").equals(proco.getValueStr(1, "stkMth")) || !v_proco.getValueStr(1, "stkMth2").equals(proco.getValueStr(1, "stkMth2")))) {
                    msg = CheckMsgLib.createMsg(CoreError.FROZENPRO, "");

                    return msg;
                }
            }
        }

        // A flagged basic row overrides the smallest-ratio candidate. After the check above its
        // ratio is the same, but on a tie its unitId may differ.
        if (basicUnitIndex != 0) {
            basicUnit = data.getLong(basicUnitIndex, "unitId");
            basicRatioN = data.getInteger(basicUnitIndex, "showRatioN");
            basicRatioD = data.getInteger(basicUnitIndex, "showRatioD");
        }

        // Reduces the basic ratio when one side divides the other: 4/2 becomes 2/1, 2/6 becomes
        // 1/3, and 4/6 stays as it is. basicRatioD is never 0 here, because it is either its
        // initial 1 or comes from a row with a non-zero showRatioD.
        if (basicRatioN % basicRatioD == 0) {
            basicRatioN = basicRatioN / basicRatioD;
            basicRatioD = 1;
        } else if (basicRatioD % basicRatioN == 0) {
            basicRatioD = basicRatioD / basicRatioN;
            basicRatioN = 1;
        }

        // The main row's unitId becomes the basic unit, or 0 when no row qualified.
        entity.getMainData().setValue(1, "unitId", basicUnit);

        int basicUnitCount = 0;
        // Every row is rewritten here, expired or not. A row with the basic unitId gets ratio 1/1
        // and the reduced basic ratio as its display ratio, and any second row with that same
        // unitId is reported as a duplicate.
        for (int i = 1; i <= data.size(); i++) {
            if (basicUnit == data.getLong(i, "unitId")) {
                // When no row was flagged, the first row carrying the basic unitId becomes the
                // flagged one.
                if (basicUnitIndex == 0 || basicUnitIndex == i) {
                    data.setValue(i, "basicUnit", true);
                    basicUnitIndex = i;
                }

                if (++basicUnitCount > 1) {
                    msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "basicUnit is dup");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));
                    MsgLocator locator = new MsgLocator("price", "unitId");
                    locator.setRow(i);
                    msg.getLocators().add(locator);
                    msg.addLocators(locator);

                    return msg;
                } else {
                    data.setValue(i, "ratioN", 1);
                    data.setValue(i, "ratioD", 1);
                    data.setValue(i, "showRatioN", basicRatioN);
                    data.setValue(i, "showRatioD", basicRatioD);
                }
            } else {
                // Every other row stores in ratioN/ratioD its size in basic units, that is
                // (showRatioN/showRatioD) divided by (basicRatioN/basicRatioD). Both values are
                // first scaled by the same power of ten, and that factor cancels in the quotient.
                data.setValue(i, "basicUnit", false);

                int showRatioN = data.getInteger(i, "showRatioN");
                int showRatioD = data.getInteger(i, "showRatioD");
                double ratioN_d = 0;
                double ratioD_d = 0;

                // The divisor is the smallest power of ten, from 10 up to 10000000, that is above
                // the larger display value, so both values become fractions below 1. For example,
                // 12 and 1 become 0.12 and 0.01.
                if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10) {
                    ratioN_d = showRatioN / 10.0;
                    ratioD_d = showRatioD / 10.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 100) {
                    ratioN_d = showRatioN / 100.0;
                    ratioD_d = showRatioD / 100.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 1000) {
                    ratioN_d = showRatioN / 1000.0;
                    ratioD_d = showRatioD / 1000.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10000) {
                    ratioN_d = showRatioN / 10000.0;
                    ratioD_d = showRatioD / 10000.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 100000) {
                    ratioN_d = showRatioN / 100000.0;
                    ratioD_d = showRatioD / 100000.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 1000000) {
                    ratioN_d = showRatioN / 1000000.0;
                    ratioD_d = showRatioD / 1000000.0;
                } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10000000) {
                    ratioN_d = showRatioN / 10000000.0;
                    ratioD_d = showRatioD / 10000000.0;
                }

                // Cross-multiplying by the basic ratio makes the pair relative to the basic unit.
                // With a basic ratio of 1/3, a row of 2/1 gives 0.2*3 = 0.6 over 0.1*1 = 0.1.
                ratioN_d = MathLib.round(ratioN_d * basicRatioD, 8);
                ratioD_d = MathLib.round(ratioD_d * basicRatioN, 8);

                // A whole-number quotient collapses the pair to N/1; for example, 0.6/0.1 becomes
                // 6/1 and 0.12/0.01 becomes 12/1.
                if (MathLib.round(ratioN_d / ratioD_d, 8) % 1 == 0) {
                    ratioN_d = MathLib.round(ratioN_d / ratioD_d, 8);
                    ratioD_d = 1;
                }

                // Both values are scaled up so that the larger one reaches about seven whole
                // digits. For example, a 3/2 row over a 1/1 basic unit gives 0.3 and 0.2, which
                // become roughly 3000000 and 2000000, keeping the 1.5 ratio. An already collapsed
                // 12/1 is scaled as well, to 1200000/100000.
                if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1) {
                    ratioN_d = ratioN_d * 10000000;
                    ratioD_d = ratioD_d * 10000000;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 10) {
                    ratioN_d = ratioN_d * 1000000;
                    ratioD_d = ratioD_d * 1000000;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 100) {
                    ratioN_d = ratioN_d * 100000;
                    ratioD_d = ratioD_d * 100000;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1000) {
                    ratioN_d = ratioN_d * 10000;
                    ratioD_d = ratioD_d * 10000;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 10000) {
                    ratioN_d = ratioN_d * 1000;
                    ratioD_d = ratioD_d * 1000;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 100000) {
                    ratioN_d = ratioN_d * 100;
                    ratioD_d = ratioD_d * 100;
                } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1000000) {
                    ratioN_d = ratioN_d * 10;
                    ratioD_d = ratioD_d * 10;
                }

                // The second collapse turns a whole-number quotient back into N/1, so
                // 1200000/100000 is stored as 12/1.
                if (MathLib.round(ratioN_d / ratioD_d, 8) % 1 == 0) {
                    ratioN_d = MathLib.round(ratioN_d / ratioD_d, 8);
                    ratioD_d = 1;
                }

                data.setValue(i, "ratioN", ratioN_d);
                data.setValue(i, "ratioD", ratioD_d);
            }
        }

        // For each of stkUnit, saleUnit and purUnit, only the first flagged row keeps its flag and
        // later flagged rows lose it. firstUnitIndex marks the first non-expired row, which below
        // takes any role left unset.
        for (int i = 1; i <= data.size(); i++) {
            if (firstUnitIndex == 0 && !data.getBoolean(i, "expired")) {
                firstUnitIndex = i;
            }

            if (data.getBoolean(i, "stkUnit")) {
                if (seekStkUnit) {
                    data.setValue(i, "stkUnit", false);
                }
                seekStkUnit = true;
                stkUnit = data.getLong(i, "unitId");
            }

            if (data.getBoolean(i, "saleUnit")) {
                if (seekSaleUnit) {
                    data.setValue(i, "saleUnit", false);
                }
                seekSaleUnit = true;
                saleUnit = data.getLong(i, "unitId");
            }

            if (data.getBoolean(i, "purUnit")) {
                if (seekPurUnit) {
                    data.setValue(i, "purUnit", false);
                }
                seekPurUnit = true;
                purUnit = data.getLong(i, "unitId");
            }

            // When proco has no maxUcUnitId, ucCurId is taken from the last row; otherwise it
            // comes from the last row with that unit. minUpUnitId and upCurId work the same way.
            if (proco.getLong(1, "maxUcUnitId") == 0 || proco.getLong(1, "maxUcUnitId") == data.getLong(i, "unitId")) {
                ucCur = data.getLong(i, "ucCurId");
            }

            if (proco.getLong(1, "minUpUnitId") == 0 || proco.getLong(1, "minUpUnitId") == data.getLong(i, "unitId")) {
                upCur = data.getLong(i, "upCurId");
            }
        }

        // A missing purchase, sale or stock unit goes to the first non-expired row; when there is
        // no such row, a REQUIRED_FIELD message is built. The three blocks share one message,
        // whose text comes from the first missing role and which collects a var locator for each
        // missing role. The message is returned only after all three blocks have run.
        if (!seekPurUnit) {
            if (data.size() == 0 || firstUnitIndex == 0) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "ce01_core.purUnit");
                }

                MsgLocator locator = new MsgLocator("var", "purUnit");
                locator.setRow(1);
                msg.getLocators().add(locator);
            } else {
                data.setValue(firstUnitIndex, "purUnit", true);
                purUnit = data.getLong(firstUnitIndex, "unitId");
            }
        }

        if (!seekSaleUnit) {
            if (data.size() == 0 || firstUnitIndex == 0) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "ce01_core.saleUnit");
                }
                MsgLocator locator = new MsgLocator("var", "saleUnit");
                locator.setRow(1);
                msg.getLocators().add(locator);
            } else {
                data.setValue(firstUnitIndex, "saleUnit", true);
                saleUnit = data.getLong(firstUnitIndex, "unitId");
            }
        }

        if (!seekStkUnit) {
            if (data.size() == 0 || firstUnitIndex == 0) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "ce01_core.stkUnit");
                }
                MsgLocator locator = new MsgLocator("var", "stkUnit");
                locator.setRow(1);
                msg.getLocators().add(locator);
            } else {
                data.setValue(firstUnitIndex, "stkUnit", true);
                stkUnit = data.getLong(firstUnitIndex, "unitId");
            }
        }

        if (msg != null) {
            return msg;
        }

        // Expired rows may not hold any of the four roles. This includes a basicUnit flag set by
        // the ratio loop above, which does not skip expired rows. All offending rows are collected
        // into one INPUT_INVALID message.
        for (int i = 1; i <= data.size(); i++) {
            if (data.getBoolean(i, "expired") && (data.getBoolean(i, "basicUnit") || data.getBoolean(i, "stkUnit")
                    || data.getBoolean(i, "saleUnit") || data.getBoolean(i, "purUnit"))) {
                if (msg == null) {
                    msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "ce01_core.expired");
                }

                MsgLocator locator = new MsgLocator("price", "expired");
                locator.setRow(i);
                msg.getLocators().add(locator);
            }
        }

        if (msg != null) {
            return msg;
        }

        // For a saved product, chkUnitUsed lists the price rows already in use, with their stored
        // ratios. Each one is looked up in the current table by row id. If it is absent, the unit
        // was removed (UNIT_REMOVED); if its recomputed ratioN/ratioD quotient differs, the ratio
        // changed (UNIT_USED). The loop does not stop at a failure, so only the message for the
        // last failing row is returned.
        if (entity.getMainData().getLong(1, "id") != 0) {
            ProLocal proSearch = MacEJBLib.getProEJB();

            SqlTable unitUsed = proSearch.chkUnitUsed(entity.getMainData().getLong(1, "id"));
            // Indexes the current price rows by their id string; a seek result above 0 is the
            // matching row number.
            TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(data) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            priceStaticIndex.action();

            int curIndex = 0;
            for (int i = 1; i <= unitUsed.size(); i++) {
                curIndex = priceStaticIndex.seek(unitUsed.getValueStr(i, "id"));

                if (curIndex > 0) {
                    double oldRatio = MathLib.round(unitUsed.getValueNum(i, "ratioN") / unitUsed.getValueNum(i, "ratioD"), 8);
                    double newRatio = MathLib.round(data.getValueNum(curIndex, "ratioN") / data.getValueNum(curIndex, "ratioD"), 8);

                    if (oldRatio != newRatio) {
                        msg = CheckMsgLib.createMsg(CoreError.UNIT_USED, "");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.unitChanged").replace("%unit%", unitUsed.getValueStr(i, "code")));

                        MsgLocator locator = new MsgLocator("price", "showRatioN");
                        locator.setRow(curIndex);
                        msg.getLocators().add(locator);

                        locator = new MsgLocator("price", "showRatioD");
                        locator.setRow(curIndex);
                        msg.getLocators().add(locator);
                    }
                } else {
                    msg = CheckMsgLib.createMsg(CoreError.UNIT_REMOVED, "");
                    msg.setInfo_desc(CawGlobal.getMess("ce01_core.unitRemoved").replace("%unit%", unitUsed.getValueStr(i, "code")));
                }
            }

            if (msg != null) {
                return msg;
            }
        }

        // These role ids reach the main row only after every check above has passed.
        entity.getMainData().setValue(1, "stkUnitId", stkUnit);
        entity.getMainData().setValue(1, "purUnitId", purUnit);
        entity.getMainData().setValue(1, "saleUnitId", saleUnit);

        // Groups the rows by unit before the endDate loop below.
        MacSqlTableLib.changeOrder(data, new String[]{"unitId", "effDate"}, false);

        Date tempDate;
        // unitList collects the distinct unit ids in price. It is used afterwards to test whether
        // proco's unit fields still name a unit of this product.
        List<Long> unitList = new ArrayList<>();
        tempDate = DateLib.toEndTime(DateLib.getMaxDate());
        Long tempUnitId = 0L;
        // The first row read for each unit gets the end of the maximum date. Each following row of
        // the same unit gets the end of the day before the effDate of the row read just before it.
        // For example, rows read with effDate day 40 and then day 10 get the maximum date and the
        // end of day 39.
        for (int i = 1; i <= data.size(); i++) {
            if (tempUnitId != data.getLong(i, "unitId")) {
                tempDate = DateLib.toEndTime(DateLib.getMaxDate());
            }

            data.setValue(i, "endDate", tempDate);

            tempDate = DateLib.dateAdd((Date) data.getValue(i, "effDate"), -1, "day");
            tempDate = DateLib.toEndTime(tempDate);
            tempUnitId = data.getLong(i, "unitId");
            if (!unitList.contains(data.getLong(i, "unitId"))) {
                unitList.add(data.getLong(i, "unitId"));
            }
        }
        // Restores the original row order from the itemNo values set in the first loop.
        MacSqlTableLib.changeOrder(data, new String[]{"itemNo"}, true);

        // Currency fields on proco are filled only when unset. Unit fields are also replaced when
        // they name a unit no longer in price. maxUcUnitId defaults to the purchase unit,
        // minUpUnitId to the sale unit, rolUnitId to the stock unit, and the rest to the basic
        // unit.
        if (proco.getLong(1, "maxUcCurId") == 0) {
            proco.setValue(1, "maxUcCurId", ucCur);
        }

        if (proco.getLong(1, "maxUcUnitId") == 0 || !unitList.contains(proco.getLong(1, "maxUcUnitId"))) {
            proco.setValue(1, "maxUcUnitId", purUnit);
        }

        if (proco.getLong(1, "minUpCurId") == 0) {
            proco.setValue(1, "minUpCurId", upCur);
        }

        if (proco.getLong(1, "minUpUnitId") == 0 || !unitList.contains(proco.getLong(1, "minUpUnitId"))) {
            proco.setValue(1, "minUpUnitId", saleUnit);
        }

        if (proco.getLong(1, "rolUnitId") == 0 || !unitList.contains(proco.getLong(1, "rolUnitId"))) {
            proco.setValue(1, "rolUnitId", stkUnit);
        }

        if (proco.getLong(1, "minBQtyUnitId") == 0 || !unitList.contains(proco.getLong(1, "minBQtyUnitId"))) {
            proco.setValue(1, "minBQtyUnitId", basicUnit);
        }

        if (proco.getLong(1, "batchQtyUnitId") == 0 || !unitList.contains(proco.getLong(1, "batchQtyUnitId"))) {
            proco.setValue(1, "batchQtyUnitId", basicUnit);
        }

        if (proco.getLong(1, "poqUnitId") == 0 || !unitList.contains(proco.getLong(1, "poqUnitId"))) {
            proco.setValue(1, "poqUnitId", basicUnit);
        }

        if (proco.getLong(1, "mpqUnitId") == 0 || !unitList.contains(proco.getLong(1, "mpqUnitId"))) {
            proco.setValue(1, "mpqUnitId", basicUnit);
        }

        if (proco.getLong(1, "maxAvailUnitId") == 0 || !unitList.contains(proco.getLong(1, "maxAvailUnitId"))) {
            proco.setValue(1, "maxAvailUnitId", basicUnit);
        }

        // beId on proco is reset to 0 whenever this point is reached.
        proco.setValue(1, "beId", 0);

        return null;
    }

    /**
     * For a saved product, refuses to place a price row's effDate on or before the last
     * transaction date of its unit. A saved row whose effDate changed is tested on both its old
     * and new dates. With a last transaction on day 50, moving from day 60 to day 70 passes, while
     * moving from day 40 to day 60 fails because the old date is not after day 50. The first
     * failure is returned, with a locator on that row's effDate.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 200, actionBreaker = true)
    public CheckMsg checkUnitEffDate(SeSaveParam param) {
        // Built up front and returned only on failure; its description is then replaced by the
        // text naming the unit code and the transaction date.
        CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
        SqlEntity entity = param.getSqlEntity();
        String priceName = "price";
        SqlTable data = entity.getData(priceName);

        long proId = entity.getMainData().getLong(1, "id");
        if (proId > 0) {
            // effDate_v is an extra column on the incoming rows. For saved rows it receives the
            // stored effDate, so both the old and the new date are available below.
            data.addDupCol("effDate", "effDate_v");

            SqlTable price_v = MacCheckerUtil.excuteQuery("price", "hId = " + proId);
            TableStaticIndexAdapter curStaticIndex = new TableStaticIndexAdapter(price_v) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "id");
                }
            };
            curStaticIndex.action();

            List<Integer> recList = ListLib.newList();
            List<Long> unitList = ListLib.newList();
            for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                int rec = (Integer) iterator.next();
                long unitId = data.getLong(rec, "unitId");
                // Rows with id 0 or below are new. unitList grows only as saved rows are met, so a
                // new row is queued only when a saved row of its unit came earlier in the
                // iteration.
                if (data.getLong(rec, "id") <= 0) {
                    if (unitList.contains(unitId)) {
                        recList.add(rec);
                    }
                } else {
                    unitList.add(unitId);

                    int curIndex = curStaticIndex.seek(data.getValueStr(rec, "id"));
                    // A saved row that is not found among the stored rows is skipped.
                    if (curIndex > 0) {
                        Date effDate_v = (Date) price_v.getValue(curIndex, "effDate");
                        Date effDate = (Date) data.getValue(rec, "effDate");

                        data.setValue(rec, "effDate_v", effDate_v);
                        if (!DateLib.isEqualsDate(effDate, effDate_v)) {
                            recList.add(rec);
                        }
                    }
                }
            }

            if (recList.size() > 0) {
                ProLocal proSearch = MacEJBLib.getProEJB();
                // chkUnitEffDate gives the last transaction date tDate and the code for each unit;
                // when it returns no rows, nothing is refused.
                SqlTable tranUsedUnitLastDate = proSearch.chkUnitEffDate(proId);
                if (tranUsedUnitLastDate != null && tranUsedUnitLastDate.size() > 0) {
                    for (int i : recList) {
                        long unitId = data.getLong(i, "unitId");
                        Date effDate = (Date) data.getValue(i, "effDate");
                        Date effDate_v = (Date) data.getValue(i, "effDate_v");

                        for (int rec = 1; rec <= tranUsedUnitLastDate.size(); rec++) {
                            long unitId2 = tranUsedUnitLastDate.getLong(rec, "unitId");
                            Date effDate2 = (Date) tranUsedUnitLastDate.getValue(rec, "tDate");

                            // Refused when either the new effDate or the kept effDate_v is not
                            // strictly after tDate.
                            if (unitId == unitId2 && (!effDate.after(effDate2) || !effDate_v.after(effDate2))) {
                                String unitCode = tranUsedUnitLastDate.getValueStr(rec, "unitCode");
                                String message = CawGlobal.getMess("ce01_core.unitEffDateInfo")
                                        .replace("%unitCode%", unitCode)
                                        .replace("%tDate%", DateLib.dateToString(effDate2));
                                msg.setInfo_desc(message);

                                MsgLocator locator = new MsgLocator(priceName, "effDate");
                                locator.setRow(i);
                                msg.addLocators(locator);

                                return msg;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * After the save, caches one proUnit lookup for each price row. Each lookup is keyed by the
     * price row's id and carries the code and description of that row's unit from the unit lookup.
     * Always returns null.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updateUnitCache(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = null;

        SqlTable price = entity.getData("price");
        for (int rec = 1; rec <= price.size(); rec++) {
            StLookupDto untiDto = StLookupLib.getDto("unit", price.getLong(rec, "unitId"));

            StLookupDto dto = new StLookupDto();
            dto.setId(price.getLong(rec, "id"));
            dto.setCode(untiDto.getCode());
            dto.setDesc(untiDto.getDesc());

            StLookupLib.cacheDto("proUnit", dto);
        }


        return msg;
    }

    /**
     * Does the same as updateUnitCache for produalunit rows, caching them under proDualUnit.
     */
    @EntityCheck(range = CheckRange.AFTER, type = CheckType.SAVE)
    public CheckMsg updateDualUnitCache(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        CheckMsg msg = null;

        SqlTable price = entity.getData("produalunit");
        for (int rec = 1; rec <= price.size(); rec++) {
            StLookupDto untiDto = StLookupLib.getDto("unit", price.getLong(rec, "unitId"));

            StLookupDto dto = new StLookupDto();
            dto.setId(price.getLong(rec, "id"));
            dto.setCode(untiDto.getCode());
            dto.setDesc(untiDto.getDesc());

            StLookupLib.cacheDto("proDualUnit", dto);
        }


        return msg;
    }

    /**
     * Only rewrites proco and always returns null.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE)
    public CheckMsg checkBeSepData(SeSaveParam param) {
        SqlEntity entity = param.getSqlEntity();
        SqlTable proco = entity.getData("proco");

        if (!MacUtil.isBESeparate("pro") && MacUtil.isBESeparate("ven")) {	// BE not separated by pro, but by ven
            proco.setValue(1, "venId", 0);
        }

        if (!MacUtil.isBESeparate("pro") && MacUtil.isBESeparate("loc")) {	// BE not separated by pro, but by loc
            proco.setValue(1, "locId", 0);
        }

        return null;
    }

    /**
     * Normalizes produalunit the way checkUnitInvalid normalizes price, with the main row's
     * unitId, written by checkUnitInvalid, as the fallback basic unit. Dual units count as enabled
     * only when MacUtil.enableDualUnit allows them for the main row's beId and the module, and
     * proco.dualUnitNeed is set. For an enabled saved product, stored usage is then checked, and
     * the last failure found is returned.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 99, actionBreaker = true)
    public CheckMsg checkDualUnitInvalid(SeCurdParam param) {
        CheckMsg msg = null;

        // The param is cast without an instanceof test, so callers must pass a SeSaveParam.
        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();
        SqlTable proco = entity.getData("proco");
        long basicUnit = entity.getMainData().getLong(1, "unitId");
        long beId = entity.getMainData().getLong(1, "beId");

        boolean enable = MacUtil.enableDualUnit(beId, param.getModule());
        if (!proco.getBoolean(1, "dualUnitNeed")) {
            enable = false;
        }

        SqlTable data = entity.getData("produalunit");

        if (data.size() <= 1) {
            // An empty table gets one new row; otherwise the single existing row is used.
            int i = data.size() == 0 ? data.addRow() : data.size();

            // With dual units disabled, the unit is always the basic unit. When they are enabled,
            // a chosen unit is kept and only a blank one is filled.
            if (data.getLong(i, "unitId") == 0 || !enable) {
                data.setValue(i, "unitId", basicUnit);
            }
            data.setValue(i, "ratioN", 1);
            data.setValue(i, "ratioD", 1);
            // Display ratios are reset to 1/1 only if either side is 0, so an entered display
            // ratio survives while ratioN/ratioD are forced to 1/1.
            if (data.getInteger(i, "showRatioN") == 0 || data.getInteger(i, "showRatioD") == 0) {
                data.setValue(i, "showRatioN", 1);
                data.setValue(i, "showRatioD", 1);
            }
            data.setValue(i, "basicUnit", 1);
            data.setValue(i, "default", 1);
        } else {
            double ratio = 0,
                    chkRatio = 0;
            int defaultIndex = 0,
                    basicUnitIndex = 0,
                    basicRatioN = 1,
                    basicRatioD = 1;
            // Only the first row flagged default keeps that flag. Unlike the price check, expired
            // rows are not skipped when the smallest-ratio row is chosen. If no row has a non-zero
            // showRatioD, the basic unit stays the main row's unitId, with a 1/1 ratio.
            for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                int i = (Integer) iterator.next();
                if (data.getBoolean(i, "default")) {
                    if (defaultIndex > 0) {
                        data.setValue(i, "default", false);
                    } else {
                        defaultIndex = i;
                    }
                }

                if (data.getInteger(i, "showRatioD") != 0) {
                    chkRatio = MathLib.round(data.getValueNum(i, "showRatioN") / data.getValueNum(i, "showRatioD"), 8);
                    if (ratio == 0 || ratio > chkRatio) {
                        ratio = chkRatio;

                        basicUnit = data.getLong(i, "unitId");
                        basicRatioN = data.getInteger(i, "showRatioN");
                        basicRatioD = data.getInteger(i, "showRatioD");
                    }

                    if (data.getBoolean(i, "basicUnit")) {
                        if (basicUnitIndex != 0) {
                            msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "basicUnit is dup");
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));
                            MsgLocator locator = new MsgLocator("produalunit", "unitId");
                            locator.setRow(i);
                            msg.getLocators().add(locator);
                            msg.addLocators(locator);

                            return msg;
                        }
                        basicUnitIndex = i;
                    }
                }
            }

            // As for price, a row flagged basicUnit must carry the smallest ratio, or
            // BASICUNIT_INVALID points at its two ratio cells.
            if (basicUnitIndex != 0 && ratio != MathLib.round(data.getValueNum(basicUnitIndex, "showRatioN") / data.getValueNum(basicUnitIndex, "showRatioD"), 8)) {
                msg = CheckMsgLib.createMsg(CoreError.BASICUNIT_INVALID, "Ratio of basic unit must be minimum");

                MsgLocator locator = new MsgLocator("produalunit", "showRatioN");
                locator.setRow(basicUnitIndex);
                msg.getLocators().add(locator);
                locator = new MsgLocator("produalunit", "showRatioD");
                locator.setRow(basicUnitIndex);
                msg.getLocators().add(locator);

                return msg;
            }

            if (basicUnitIndex != 0) {
                basicUnit = data.getLong(basicUnitIndex, "unitId");
                basicRatioN = data.getInteger(basicUnitIndex, "showRatioN");
                basicRatioD = data.getInteger(basicUnitIndex, "showRatioD");
            }

            // Uses the same reduction as for price: 4/2 becomes 2/1 and 2/6 becomes 1/3.
            if (basicRatioN % basicRatioD == 0) {
                basicRatioN = basicRatioN / basicRatioD;
                basicRatioD = 1;
            } else if (basicRatioD % basicRatioN == 0) {
                basicRatioD = basicRatioD / basicRatioN;
                basicRatioN = 1;
            }

            // Uses the same rewrite as the price loop. The basic unit's row is set to 1/1, and
            // each other row stores its size in basic units, scaled and collapsed the same way.
            int basicUnitCount = 0;
            for (int i = 1; i <= data.size(); i++) {
                if (basicUnit == data.getLong(i, "unitId")) {
                    if (basicUnitIndex == 0 || basicUnitIndex == i) {
                        data.setValue(i, "basicUnit", true);
                        basicUnitIndex = i;
                    }

                    if (++basicUnitCount > 1) {
                        msg = CheckMsgLib.createMsg(CawError.DUP_TABLE_FIELD, "basicUnit is dup");
                        msg.setInfo_desc(CawGlobal.getMess("ce01_core.duplicated_key").replace("%dupMess%", CawGlobal.getMess("ce01_core.basicUnit")));
                        MsgLocator locator = new MsgLocator("produalunit", "unitId");
                        locator.setRow(i);
                        msg.getLocators().add(locator);
                        msg.addLocators(locator);

                        return msg;
                    } else {
                        data.setValue(i, "ratioN", 1);
                        data.setValue(i, "ratioD", 1);
                        data.setValue(i, "showRatioN", basicRatioN);
                        data.setValue(i, "showRatioD", basicRatioD);
                    }
                } else {
                    data.setValue(i, "basicUnit", false);

                    int showRatioN = data.getInteger(i, "showRatioN");
                    int showRatioD = data.getInteger(i, "showRatioD");
                    double ratioN_d = 0;
                    double ratioD_d = 0;

                    if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10) {
                        ratioN_d = showRatioN / 10.0;
                        ratioD_d = showRatioD / 10.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 100) {
                        ratioN_d = showRatioN / 100.0;
                        ratioD_d = showRatioD / 100.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 1000) {
                        ratioN_d = showRatioN / 1000.0;
                        ratioD_d = showRatioD / 1000.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10000) {
                        ratioN_d = showRatioN / 10000.0;
                        ratioD_d = showRatioD / 10000.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 100000) {
                        ratioN_d = showRatioN / 100000.0;
                        ratioD_d = showRatioD / 100000.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 1000000) {
                        ratioN_d = showRatioN / 1000000.0;
                        ratioD_d = showRatioD / 1000000.0;
                    } else if (ConvertLib.toInteger(MathLib.max(showRatioN, showRatioD)) < 10000000) {
                        ratioN_d = showRatioN / 10000000.0;
                        ratioD_d = showRatioD / 10000000.0;
                    }

                    ratioN_d = MathLib.round(ratioN_d * basicRatioD, 8);
                    ratioD_d = MathLib.round(ratioD_d * basicRatioN, 8);

                    if (MathLib.round(ratioN_d / ratioD_d, 8) % 1 == 0) {
                        ratioN_d = MathLib.round(ratioN_d / ratioD_d, 8);
                        ratioD_d = 1;
                    }

                    if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1) {
                        ratioN_d = ratioN_d * 10000000;
                        ratioD_d = ratioD_d * 10000000;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 10) {
                        ratioN_d = ratioN_d * 1000000;
                        ratioD_d = ratioD_d * 1000000;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 100) {
                        ratioN_d = ratioN_d * 100000;
                        ratioD_d = ratioD_d * 100000;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1000) {
                        ratioN_d = ratioN_d * 10000;
                        ratioD_d = ratioD_d * 10000;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 10000) {
                        ratioN_d = ratioN_d * 1000;
                        ratioD_d = ratioD_d * 1000;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 100000) {
                        ratioN_d = ratioN_d * 100;
                        ratioD_d = ratioD_d * 100;
                    } else if (ConvertLib.toInteger(MathLib.max(ratioN_d, ratioD_d)) < 1000000) {
                        ratioN_d = ratioN_d * 10;
                        ratioD_d = ratioD_d * 10;
                    }

                    if (MathLib.round(ratioN_d / ratioD_d, 8) % 1 == 0) {
                        ratioN_d = MathLib.round(ratioN_d / ratioD_d, 8);
                        ratioD_d = 1;
                    }

                    data.setValue(i, "ratioN", ratioN_d);
                    data.setValue(i, "ratioD", ratioD_d);
                }
            }
        }

        long proId = entity.getMainData().getLong(1, "id");
        // chkDualUnitUsed, scoped by beId, lists the dual units already in use. A missing row
        // gives UNIT_REMOVED and a changed ratio gives DUALUNIT_USED. Scanning continues after a
        // failure, so the last failure found is the one returned; a null result skips the check.
        if (proId != 0 && enable) {
            if (entity.getMainData().getLong(1, "id") != 0) {
                ProLocal proSearch = MacEJBLib.getProEJB();

                SqlTable unitUsed = proSearch.chkDualUnitUsed(beId, proId);
                if (unitUsed != null) {
                    TableStaticIndexAdapter priceStaticIndex = new TableStaticIndexAdapter(data) {
                        @Override
                        public String getIndexKey() {
                            return src.getValueStr(srcRow, "id");
                        }
                    };
                    priceStaticIndex.action();

                    int curIndex = 0;
                    for (int i = 1; i <= unitUsed.size(); i++) {
                        curIndex = priceStaticIndex.seek(unitUsed.getValueStr(i, "id"));

                        if (curIndex > 0) {
                            double oldRatio = MathLib.round(unitUsed.getValueNum(i, "ratioN") / unitUsed.getValueNum(i, "ratioD"), 8);
                            double newRatio = MathLib.round(data.getValueNum(curIndex, "ratioN") / data.getValueNum(curIndex, "ratioD"), 8);

                            if (oldRatio != newRatio) {
                                msg = CheckMsgLib.createMsg(CoreError.DUALUNIT_USED, "");
                                msg.setInfo_desc(CawGlobal.getMess("ce01_core.unitChanged").replace("%unit%", unitUsed.getValueStr(i, "code")));

                                MsgLocator locator = new MsgLocator("produalunit", "showRatioN");
                                locator.setRow(curIndex);
                                msg.getLocators().add(locator);

                                locator = new MsgLocator("produalunit", "showRatioD");
                                locator.setRow(curIndex);
                                msg.getLocators().add(locator);
                            }
                        } else {
                            msg = CheckMsgLib.createMsg(CoreError.UNIT_REMOVED, "");
                            msg.setInfo_desc(CawGlobal.getMess("ce01_core.unitRemoved").replace("%unit%", unitUsed.getValueStr(i, "code")));
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Refuses soleLotno or autoAssign while useLotno is off. soleLotno is checked first, and the
     * single message names the offending field. A param that is not a SeSaveParam passes.
     */
    @EntityCheck(range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 100, actionBreaker = true)
    public CheckMsg chkUseLotnoValid(SeCurdParam param) {
        if (!(param instanceof SeSaveParam)) {
            return null;
        }

        CheckMsg msg = null;

        SqlEntity entity = ((SeSaveParam) param).getSqlEntity();

        SqlTable proco = entity.getData("proco");
        boolean useLotno = proco.getBoolean(1, "useLotno");

        if (!useLotno && proco.getBoolean(1, "soleLotno")) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");

            msg.setInfo_desc(CawGlobal.getMess("ce01_core.needUseLotno").replace("%field%", CawGlobal.getMess("ce01_core.soleLotno")));

            return msg;
        }

        if (!useLotno && proco.getBoolean(1, "autoAssign")) {
            msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");

            msg.setInfo_desc(CawGlobal.getMess("ce01_core.needUseLotno").replace("%field%", CawGlobal.getMess("ce01_core.autoAssign")));

            return msg;
        }
        return null;
    }
}
