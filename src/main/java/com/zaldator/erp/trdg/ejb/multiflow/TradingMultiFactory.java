/*
 * Adjusts a target document generated from a source document in a multi-step flow, on top of the
 * checks and copying done by MultiFlowFactory. run adds a check that every footer row names a
 * product. resetLotno moves lot number data from source to target, using addProcoFields,
 * assignLotnoInfo, addLotnoInfoFields and copyLotnoInfoFields to enrich the tables first.
 * assignedSourceField rewrites source references and prices by matching a five-part key against
 * the rows returned by getSourceTable. The currency helpers fill the target's main row, where
 * assignCurRate sets the currency and clears the rate so that assignRate then computes it.
 */
package com.zaldator.erp.trdg.ejb.multiflow;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.multiflow.MultiFlowFactory;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.ejb.checker.StockCheckerUtil;
import com.zaldator.erp.trdg.ejb.checker.TradeCheckUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TradingMultiFactory extends MultiFlowFactory {

    @Override
    public CheckMsg run(SqlEntity srcEntity, SqlEntity tarEntity) {
        // The parent's message takes precedence; the product check below runs only when the parent
        // found nothing.
        CheckMsg msg = super.run(srcEntity, tarEntity);
        if (msg != null) {
            return msg;
        }

        Module curModule = CawGlobal.getModule(tarEntity.getModuleType());
        if (curModule != null) {
            // The footer check applies only to modules that configure a mainFooter table in their
            // parameters; otherwise null is returned.
            if (curModule.getParam().containsKey("mainFooter")) {
                SqlTable mainFooter = tarEntity.getData(curModule.getParam().get("mainFooter"));
                if (mainFooter != null && mainFooter.size() > 0) {
                    // Stops at the first footer row whose proId is 0, so at most one message is
                    // produced however many rows lack a product.
                    for (int rec : mainFooter) {
                        if (mainFooter.getLong(rec, "proId") == 0) {
                            msg = CheckMsgLib.createMsg(TrdgError.MULTIFLOW_MAPREF_PRO, "");
                            break;
                        }
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Fills target fields that plain field mapping cannot supply. Only the codes upOrigin,
     * descOrigin and sourceCliId are handled; any other code leaves the target unchanged.
     */
    public void handlerHardcodeField(Long beId, String entityRefCode, String tarTableName, SqlEntity tarEntity, final String srcTableName, SqlEntity srcEntity) {
        if (MacUtil.isIn(entityRefCode, new String[]{"upOrigin", "descOrigin"})) {
            final SqlTable tarTable = tarEntity.getData(tarTableName);
            // The origin table is looked up from the business entity and the target table; if it
            // is null or empty, upOrigin and descOrigin are left as they were.
            SqlTable originTable = TrdgGenBsFlowRecoredUtil.getModuleOrigin(beId, tarTable, tarEntity.getModuleType());
            if (originTable != null && originTable.size() > 0) {
                if ("upOrigin".equals(entityRefCode)) {
                    // Only row 1 is written, and only from row 1 of the origin table, so upOrigin
                    // takes the default price text and descOrigin the default description.
                    tarTable.setValue(1, "upOrigin", originTable.getString(1, "defaultPrice"));
                }
                if ("descOrigin".equals(entityRefCode)) {
                    tarTable.setValue(1, "descOrigin", originTable.getString(1, "defaultDesc"));
                }
            }
        } else if ("sourceCliId".equals(entityRefCode)) {
            final SqlTable tarTable = tarEntity.getData(tarTableName);
            // sourceCliId is reset to 0 on every row rather than being carried over from the
            // source.
            for (int rec : tarTable) {
                tarTable.setValue(rec, entityRefCode, 0L);
            }
        }
    }

    /**
     * Finds the target product's price row whose unit has the same unit code as the source price
     * row and whose effective range covers tranDate. For example, if source price row 10 of
     * product 5 uses unit code BOX and target product 7 has price rows 21 (PC) and 22 (BOX) valid
     * on that date, the result is 22. It returns 0 when nothing matches, and takes the first row
     * if several match.
     */
    public static long getUnitField(Date tranDate, long srcProId, long tarProId, long srcUnitId) {
        long unitId = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(" select b.id");
        sb.append("  from price a, unit u1, price b, unit u2");
        sb.append(" where a.hId = " + srcProId);
        sb.append(" and a.id = " + srcUnitId);
        sb.append(" and b.hId = " + tarProId);
        sb.append(" and a.unitId = u1.id ");
        sb.append(" and b.unitId = u2.id ");
        sb.append(" and u1.code = u2.code ");
        // The transaction date is written as a quoted string and compared inclusively against both
        // effDate and endDate of the target price row.
        sb.append(" and '" + DateLib.dateToString(tranDate) + "' between b.effDate and b.endDate");
        SqlTable myTable = CawDs.getResult(sb.toString());
        if (myTable != null && myTable.size() > 0) {
            unitId = ConvertLib.toLong(myTable.getValue(1, "id"));
        }
        return unitId;
    }

    public static void assignedSourceField(SqlTable srcTable, SqlTable tarTable, SqlTable sourceTable) {
        assignedSourceField(srcTable, tarTable, sourceTable, false);
    }

    /**
     * Rows of srcTable and tarTable are matched by position, so row n of the source copy must
     * correspond to row n of the target. Each source row is looked up in sourceTable by
     * sourceType, sourceId, sourceLot, proId and lot.
     */
    public static void assignedSourceField(SqlTable srcTable, SqlTable tarTable, SqlTable sourceTable, boolean updateRefcode) {
        if (sourceTable != null && sourceTable.size() > 0) {
            Map<String, Integer> sourceMap = new HashMap<>();
            for (int rec = 1; rec <= sourceTable.size(); rec++) {
                // The five values are joined with the separator ^v^, e.g. SO^v^42^v^3^v^7^v^1. If
                // two rows of sourceTable share a key, the later row wins.
                String key = sourceTable.getValueStr(rec, "sourceType") + "^v^" + sourceTable.getValueStr(rec, "sourceId") + "^v^" + sourceTable.getValueStr(rec, "sourceLot") +
                        "^v^" + sourceTable.getValueStr(rec, "proId") + "^v^" + sourceTable.getValueStr(rec, "lot");
                sourceMap.put(key, rec);
            }

            for (int rec = 1; rec <= srcTable.size(); rec ++) {
                String key = srcTable.getValueStr(rec, "sourceType") + "^v^" + srcTable.getValueStr(rec, "sourceId") + "^v^" + srcTable.getValueStr(rec, "sourceLot") +
                        "^v^" + srcTable.getValueStr(rec, "proId") + "^v^" + srcTable.getValueStr(rec, "lot");
                if (sourceMap.containsKey(key)) {
                    int sourceIndex = sourceMap.get(key);
                    // Target rows beyond the end of tarTable are skipped, and source rows without
                    // a match leave their target row unchanged.
                    if (tarTable.size() >= rec) {
                        // The source reference is replaced with the multi-flow source module, id
                        // and lot, and the unit price and discount are taken from the matched row.
                        tarTable.setValue(rec, "sourceType", sourceTable.getValue(sourceIndex, "multiFlowSrcModule"));
                        tarTable.setValue(rec, "sourceId", sourceTable.getValue(sourceIndex, "multiFlowSrcId"));
                        tarTable.setValue(rec, "sourceLot", sourceTable.getValue(sourceIndex, "multiFlowSrcLot"));
                        tarTable.setValue(rec, "up", sourceTable.getValue(sourceIndex, "up"));
                        tarTable.setValue(rec, "disc", sourceTable.getValue(sourceIndex, "disc"));
                        if (updateRefcode) {
                            // refCode is copied only when the caller asks for it and both tables
                            // have the column.
                            if (sourceTable.isFieldExist("refCode") && tarTable.isFieldExist("refCode"))
                                tarTable.setValue(rec, "refCode", sourceTable.getValue(sourceIndex, "refCode"));
                        }

                        // Each optional reference pair is copied only when both tables carry it.
                        if (tarTable.isFieldExist("soId") && tarTable.isFieldExist("soLot")
                                && sourceTable.isFieldExist("soId") && sourceTable.isFieldExist("soLot")) {
                            tarTable.setValue(rec, "soId", sourceTable.getValue(sourceIndex, "soId"));
                            tarTable.setValue(rec, "soLot", sourceTable.getValue(sourceIndex, "soLot"));
                        }

                        if (tarTable.isFieldExist("poId") && tarTable.isFieldExist("poLot")
                                && sourceTable.isFieldExist("poId") && sourceTable.isFieldExist("poLot")) {
                            tarTable.setValue(rec, "poId", sourceTable.getValue(sourceIndex, "poId"));
                            tarTable.setValue(rec, "poLot", sourceTable.getValue(sourceIndex, "poLot"));
                        }

                        // The existence check covers reDeliveryType and reDeliveryId;
                        // reDeliveryLot is copied alongside them.
                        if (tarTable.isFieldExist("reDeliveryType") && tarTable.isFieldExist("reDeliveryId") &&
                                sourceTable.isFieldExist("reDeliveryType") && sourceTable.isFieldExist("reDeliveryId")) {
                            tarTable.setValue(rec, "reDeliveryType", sourceTable.getValue(sourceIndex, "reDeliveryType"));
                            tarTable.setValue(rec, "reDeliveryId", sourceTable.getValue(sourceIndex, "reDeliveryId"));
                            tarTable.setValue(rec, "reDeliveryLot", sourceTable.getValue(sourceIndex, "reDeliveryLot"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null unless mainTable has all five key columns used by assignedSourceField.
     * Otherwise it returns the stored procedure result for the main table's key values, which are
     * serialised as XML.
     */
    public static SqlTable getSourceTable(long srcBeId, long tarBeId, String type, String tarModuleType, SqlTable mainTable) {
        if (mainTable.isFieldExist("sourceType") && mainTable.isFieldExist("sourceId") && mainTable.isFieldExist("sourceLot")
                        && mainTable.isFieldExist("proId") && mainTable.isFieldExist("lot")) {
            String[] keys = new String[]{"sourceType", "sourceId", "sourceLot", "proId", "lot"};
            // Every string argument is passed through toSqlLiteral before being placed between
            // single quotes.
            return CawDs.getSqlResult(" call get_multiflow_source (" + srcBeId + "," + tarBeId + ",'" + toSqlLiteral(type) + "','" + toSqlLiteral(tarModuleType) + "', '" + toSqlLiteral(MacXMLUtil.buildXmlString(mainTable, keys)) + "')");
        } else {
            return null;
        }
    }

    /**
     * Doubles each backslash and each single quote, e.g. O'Brien\x becomes O''Brien\\x, so the
     * value stays inside a quoted SQL string. null becomes an empty string.
     */
    private static String toSqlLiteral(String value) {
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first; reversing the order would double the backslashes added
        // while escaping quotes.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Carries lot information from source to target according to whether each module is an
     * inventory module, whether it keeps lots in a separate table, and whether both belong to the
     * same business entity. Always returns null.
     */
    public static CheckMsg resetLotno(SqlEntity srcEntity, SqlEntity tarEntity) {
        CheckMsg msg = null;
        final Date tranDate = (Date) srcEntity.getMainData().getValue(1, "tDate");
        final long srcBeId = srcEntity.getMainData().getLong(1, "beId");
        final String srcModuleType = srcEntity.getModuleType();
        Module srcModule = CawGlobal.getModule(srcModuleType);
        // Both flags are read per business entity and module type; the branches below depend on
        // how the source values compare with the target values.
        boolean srcIsStock = TradeUtil.checkInventoryModule(srcBeId, srcModuleType);
        boolean srcUseLotTable = TradeUtil.checkUseLotnoTable(srcBeId, srcModuleType);

        final long tarBeId = tarEntity.getMainData().getLong(1, "beId");
        final String tarModuleType = tarEntity.getModuleType();
        Module tarModule = CawGlobal.getModule(tarModuleType);
        boolean tarIsStock = TradeUtil.checkInventoryModule(tarBeId, tarModuleType);
        boolean tarUseLotTable = TradeUtil.checkUseLotnoTable(tarBeId, tarModuleType);

        // Table names default to empty when the module does not configure them.
        String srcFooterTableName = "";
        String srcLotnoTableName = "";
        if (srcModule.getParam().containsKey("mainFooter")) {
            srcFooterTableName = srcModule.getParam().get("mainFooter");
        }
        if (srcModule.getParam().containsKey("mainLotno")) {
            srcLotnoTableName = srcModule.getParam().get("mainLotno");
        }

        String tarFooterTableName = "";
        String tarLotnoTableName = "";
        if (tarModule.getParam().containsKey("mainFooter")) {
            tarFooterTableName = tarModule.getParam().get("mainFooter");
        }
        if (tarModule.getParam().containsKey("mainLotno")) {
            tarLotnoTableName = tarModule.getParam().get("mainLotno");
        }

        // Lots are carried over only when both sides are stock modules of the same business entity
        // and both keep lots the same way. A different entity only resets the target, and a
        // non-stock target has its lot fields cleared.
        if (srcIsStock && tarIsStock) {
            if (srcBeId == tarBeId) {
                SqlTable srcFooterTable = srcEntity.getData(srcFooterTableName);
                SqlTable tarFooterTable = tarEntity.getData(tarFooterTableName);
                // Adds soleLotno and other product flags to the target footer; soleLotno is read
                // in both branches below.
                addProcoFields(tarBeId, tarFooterTable);
                boolean sysSoleLotno = TradeUtil.checkSoleLotno(tarBeId);
                // When one module uses a lot table and the other does not, nothing is changed.
                if (srcUseLotTable == tarUseLotTable) {
                    if (tarUseLotTable) {
                        SqlTable srcLotnoTable = srcEntity.getData(srcLotnoTableName);
                        SqlTable tarLotnoTable = tarEntity.getData(tarLotnoTableName);

                        // Maps each target footer's footerKey to its row so copied lot rows can
                        // find their footer line.
                        Map<String, Integer> keyMap = new HashMap<>();
                        for (int rec  : tarFooterTable) {
                            String footerKey = tarFooterTable.getValueStr(rec, "footerKey");
                            keyMap.put(footerKey, rec);
                        }

                        // The source lot table is enriched before copying, so the copied rows
                        // bring lot number, expiry and attribute values with them.
                        assignLotnoInfo(srcBeId, srcLotnoTable);
                        addLotnoInfoFields(tarLotnoTable);
                        for (int rec : srcLotnoTable) {
                            // copyRow returns the new target row; its id is set to 0 so the row is
                            // treated as new.
                            int i = SqlTableLib.copyRow(rec, srcLotnoTable, tarLotnoTable);
                            tarLotnoTable.setValue(i, "id", 0);
                            String footerKey = tarLotnoTable.getValueStr(i, "footerKey");
                            if (keyMap.containsKey(footerKey)) {
                                int index = keyMap.get(footerKey);
                                long srcProId = tarLotnoTable.getLong(i, "proId");
                                long tarProId = tarFooterTable.getLong(index, "proId");
                                boolean soleLotno = tarFooterTable.getBoolean(index, "soleLotno");
                                // When the target footer has a different product from the lot row,
                                // the lot cannot be reused. The unit is mapped to the target
                                // product's matching unit, or falls back to the footer unit, and
                                // the lot reverts to the module's default newLotno with no lot
                                // reference.
                                if (srcProId != tarProId) {
                                    long srcUnitId = tarLotnoTable.getLong(i, "unitId");
                                    long tarUnitId = getUnitField(tranDate, srcProId, tarProId, srcUnitId);
                                    if (tarUnitId == 0)
                                        tarUnitId = tarFooterTable.getLong(index, "unitId"); // assign master if get 0
                                    tarLotnoTable.setValue(i, "unitId", tarUnitId);
                                    tarLotnoTable.setValue(i, "newLotno", TradeUtil.getDefNewLotno(tarBeId, tarModuleType));
                                    tarLotnoTable.setValue(i, "lotNoId", 0);
                                    tarLotnoTable.setValue(i, "lotnoLot", "");
                                } else {
                                    int newLotno = tarLotnoTable.getInteger(i, "newLotno");
                                    // The direction of the flow is reversed: a source value of 0
                                    // becomes 1 in the target, and 1 becomes 0.
                                    newLotno = 1 - newLotno;// 0 and 1 change => 1 and 0
                                    tarLotnoTable.setValue(i, "newLotno", newLotno);
                                    // When the target creates a lot, the lot's link is cleared.
                                    // The number itself is also cleared for products or systems
                                    // that require unique lot numbers, so a duplicate is not
                                    // created.
                                    if (newLotno == 1) {
                                        tarLotnoTable.setValue(i, "lotnoLot", "");
                                        if (soleLotno || sysSoleLotno)
                                            tarLotnoTable.setValue(i, "lotno", "");
                                    }
                                }
                            } else {
                                // A copied lot row whose footer line no longer exists in the
                                // target is removed.
                                tarLotnoTable.deleteRow(i);
                            }
                        }

                    } else {
                        // Without a lot table, lot data sits on the footer rows themselves, so
                        // source footers are indexed by footerKey and read directly.
                        Map<String, Integer> keyMap = new HashMap<>();
                        for (int rec  : srcFooterTable) {
                            String footerKey = srcFooterTable.getValueStr(rec, "footerKey");
                            keyMap.put(footerKey, rec);
                        }

                        assignLotnoInfo(srcBeId, srcFooterTable);
                        addLotnoInfoFields(tarFooterTable);
                        // Target footer rows with no matching source footer keep whatever values
                        // they already have.
                        for (int rec : tarFooterTable) {
                            String footerKey = tarFooterTable.getValueStr(rec, "footerKey");
                            long tarProId = tarFooterTable.getLong(rec, "proId");
                            boolean soleLotno = tarFooterTable.getBoolean(rec, "soleLotno");
                            if (keyMap.containsKey(footerKey)) {
                                int index = keyMap.get(footerKey);
                                long srcProId = srcFooterTable.getLong(index, "proId");
                                if (tarProId != srcProId) {
                                    tarFooterTable.setValue(rec, "newLotno", TradeUtil.getDefNewLotno(tarBeId, tarModuleType));
                                    tarFooterTable.setValue(rec, "lotNoId", 0);
                                    tarFooterTable.setValue(rec, "lotnoLot", "");
                                } else {
                                    // newLotno is read from the source row and inverted the same
                                    // way as in the lot-table branch.
                                    int newLotno = srcFooterTable.getInteger(index, "newLotno");
                                    newLotno = 1 - newLotno;// 0 and 1 change => 1 and 0
                                    tarFooterTable.setValue(rec, "newLotno", newLotno);

                                    // The lot id, number and attributes are copied before the
                                    // clearing below, which may then blank lotnoLot and lotno.
                                    copyLotnoInfoFields(srcFooterTable, index, tarFooterTable, rec);

                                    if (newLotno == 1) {
                                        tarFooterTable.setValue(rec, "lotnoLot", "");
                                        if (soleLotno || sysSoleLotno) {
                                            tarFooterTable.setValue(rec, "lotno", "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Across business entities, lot references from the source cannot be used. The
                // target footer is reset to the default only when the source keeps lots on its
                // footer; a source lot table leaves the target untouched.
                if (!srcUseLotTable) {
                    SqlTable tarFooterTable = tarEntity.getData(tarFooterTableName);
                    for (int rec : tarFooterTable) {
                        tarFooterTable.setValue(rec, "newLotno", TradeUtil.getDefNewLotno(tarBeId, tarModuleType));
                        tarFooterTable.setValue(rec, "lotNoId", 0);
                        tarFooterTable.setValue(rec, "lotnoLot", "");
                    }
                }
            }
        } else {
            // A non-stock target keeps no lot: newLotno, lotNoId and lotnoLot are zeroed on every
            // footer row. A stock target with a non-stock source is left unchanged.
            if (!tarIsStock) {
                SqlTable tarFooterTable = tarEntity.getData(tarFooterTableName);
                for (int rec : tarFooterTable) {
                    tarFooterTable.setValue(rec, "newLotno", 0);
                    tarFooterTable.setValue(rec, "lotNoId", 0);
                    tarFooterTable.setValue(rec, "lotnoLot", "");
                }
            }
        }
        return msg;
    }

    /**
     * Copies lot id, number, lot reference, expiry date and each numbered attribute set from 1 to
     * TradeStaticVar.numLotnoAttr between two rows with the same lotno column names.
     */
    private static void copyLotnoInfoFields(SqlTable srcTable, int srcIndex, SqlTable tarTable, int tarIndex) {
        tarTable.setValue(tarIndex, "lotNoId", srcTable.getValue(srcIndex, "lotNoId"));
        tarTable.setValue(tarIndex, "lotno", srcTable.getValue(srcIndex, "lotno"));
        tarTable.setValue(tarIndex, "lotnoLot", srcTable.getValue(srcIndex, "lotnoLot"));
        tarTable.setValue(tarIndex, "lotnoExpDate", srcTable.getValue(srcIndex, "lotnoExpDate"));
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            tarTable.setValue(tarIndex, "lotnoTextAttr" + i, srcTable.getValue(srcIndex, "lotnoTextAttr" + i));
            tarTable.setValue(tarIndex, "lotnoDateAttr" + i, srcTable.getValue(srcIndex, "lotnoDateAttr" + i));
            tarTable.setValue(tarIndex, "lotnoNumAttr" + i, srcTable.getValue(srcIndex, "lotnoNumAttr" + i));
            tarTable.setValue(tarIndex, "lotnoLookupAttr" + i, srcTable.getValue(srcIndex, "lotnoLookupAttr" + i));
        }

    }

    /**
     * Adds the lotno columns whose names copyLotnoInfoFields and assignLotnoInfo write, with one
     * text, date, number and lookup attribute per index up to numLotnoAttr.
     */
    private static void addLotnoInfoFields(SqlTable lotno) {
        lotno.addField(new SqlTableField("lotno", String.class));
        lotno.addField(new SqlTableField("lotnoLot", String.class));
        lotno.addField(new SqlTableField("lotnoExpDate", Date.class));
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            lotno.addField(new SqlTableField("lotnoTextAttr" + i, String.class));
            lotno.addField(new SqlTableField("lotnoDateAttr" + i, Date.class));
            lotno.addField(new SqlTableField("lotnoNumAttr" + i, Double.class));
            lotno.addField(new SqlTableField("lotnoLookupAttr" + i, Long.class));
        }
    }

    private static void assignLotnoInfo(long beId, SqlTable lotnoTable) {
        // Runs only when the table has proId and lotNoId but no lotno column yet, so a table is
        // enriched at most once. If the query bean is missing or returns nothing, the columns are
        // added but stay empty.
        if (!lotnoTable.isFieldExist("lotno") && lotnoTable.isFieldExist("proId") && lotnoTable.isFieldExist("lotNoId")) {
            addLotnoInfoFields(lotnoTable);
            CommonLocal CommonEJB = TradeCheckUtil.getQueryEJB();
            if (CommonEJB != null) {
                SqlTable lotnoInfo = CommonEJB.getLotnoList(beId + "", MacXMLUtil.buildXmlString(lotnoTable, new String[]{"proId", "lotNoId"}));
                if (lotnoInfo != null && lotnoInfo.size() > 0) {
                    TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(lotnoInfo) {
                        @Override
                        public String getIndexKey() {
                            // Lot rows are indexed by proId and lotNoId joined with ^v^, the same
                            // form used for the seek below.
                            return src.getValueStr(srcRow, "proId") + "^v^" + src.getValueStr(srcRow, "lotNoId");
                        }
                    };

                    accStaticIndex.action();
                    for (int tarIndex : lotnoTable) {
                        int srcIndex = accStaticIndex.seek(lotnoTable.getValueStr(tarIndex, "proId") + "^v^" + lotnoTable.getValueStr(tarIndex, "lotNoId"));
                        // seek returns a positive row number on a match; rows without a match keep
                        // empty lot columns.
                        if (srcIndex > 0) {
                            lotnoTable.setValue(tarIndex, "lotno", lotnoInfo.getValue(srcIndex, "lotno"));
                            lotnoTable.setValue(tarIndex, "lotnoLot", lotnoInfo.getValue(srcIndex, "lotnoLot"));
                            lotnoTable.setValue(tarIndex, "lotnoExpDate", lotnoInfo.getValue(srcIndex, "lotnoExpDate"));
                            for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
                                // Query columns textAttrN, dateAttrN, numAttrN and lookupAttrN map
                                // to the lotno-prefixed columns of the same index.
                                lotnoTable.setValue(tarIndex, "lotnoTextAttr" + i, lotnoInfo.getValue(srcIndex, "textAttr" + i));
                                lotnoTable.setValue(tarIndex, "lotnoDateAttr" + i, lotnoInfo.getValue(srcIndex, "dateAttr" + i));
                                lotnoTable.setValue(tarIndex, "lotnoNumAttr" + i, lotnoInfo.getValue(srcIndex, "numAttr" + i));
                                lotnoTable.setValue(tarIndex, "lotnoLookupAttr" + i, lotnoInfo.getValue(srcIndex, "lookupAttr" + i));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the product flags useLotno, autoAssign, soleLotno, inventoryItem, expDay and expDayUnit
     * to a table keyed by proId, filled from the getProcoInfo query. Tables without proId are left
     * alone, and the columns are added only when the query returns rows.
     */
    private static void addProcoFields(long beId, SqlTable proTable) {
        if (!proTable.isFieldExist("proId")) {
            return;
        }
        SqlTable proInfo = StockCheckerUtil.excuteQuery("getProcoInfo", beId + "", MacXMLUtil.buildXmlString(proTable, new String[]{"proId"}));
        if (proInfo != null && proInfo.size() > 0) {
            TableStaticIndexAdapter proStaticIndex = new TableStaticIndexAdapter(proInfo) {
                @Override
                public String getIndexKey() {
                    return src.getValueStr(srcRow, "proId");
                }
            };

            proStaticIndex.action();

            if (!proTable.isFieldExist("useLotno")) {
                proTable.addField(new SqlTableField("useLotno", Boolean.class));
            }
            if (!proTable.isFieldExist("autoAssign")) {
                proTable.addField(new SqlTableField("autoAssign", Boolean.class));
            }
            if (!proTable.isFieldExist("soleLotno")) {
                proTable.addField(new SqlTableField("soleLotno", Boolean.class));
            }
            if (!proTable.isFieldExist("inventoryItem")) {
                proTable.addField(new SqlTableField("inventoryItem", Boolean.class));
            }
            if (!proTable.isFieldExist("expDay")) {
                proTable.addField(new SqlTableField("expDay", Integer.class));
            }
            if (!proTable.isFieldExist("expDayUnit")) {
                proTable.addField(new SqlTableField("expDayUnit", String.class));
            }

            // Rows whose product is not found in the query result keep their existing or empty
            // flag values.
            for (int index = 1; index <= proTable.size(); index++) {
                int row = proStaticIndex.seek(proTable.getValueStr(index, "proId"));
                if (row > 0) {
                    proTable.setValue(index, "useLotno", proInfo.getValue(row, "useLotno"));
                    proTable.setValue(index, "autoAssign", proInfo.getValue(row, "autoAssign"));
                    proTable.setValue(index, "soleLotno", proInfo.getValue(row, "soleLotno"));
                    proTable.setValue(index, "inventoryItem", proInfo.getValue(row, "inventoryItem"));
                    proTable.setValue(index, "expDay", proInfo.getValue(row, "expDay"));
                    proTable.setValue(index, "expDayUnit", proInfo.getValue(row, "expDayUnit"));
                }
            }
        }
    }


    /**
     * Sets the main row's currency from the customer or vendor account only when curId is not yet
     * positive and the reference id is non-zero. Row 1 of the account query supplies curId.
     */
    public static void assignCurRate(boolean isCus, SqlTable mainTable, String refField) {
        if (mainTable.isFieldExist(refField) && mainTable.isFieldExist("curId") && mainTable.isFieldExist("rate")) {
            if (mainTable.getLong(1, "curId") <= 0) {
                long refId = mainTable.getLong(1, refField);
                if (refId != 0) {
                    String tableName = isCus ? "cusacc" : "venacc";
                    StringBuilder sb = new StringBuilder();
                    sb.append(" select id, curId ");
                    sb.append(" from " + tableName);
                    sb.append(" where hId = " + refId + ";");
                    SqlTable myTable = CawDs.getResult(sb.toString());

                    if (myTable != null && myTable.size() > 0) {
                        mainTable.setValue(1, "curId", myTable.getValue(1, "curId"));
                        // The rate is set to 0 so that assignRate treats it as missing and looks
                        // up the rate for the new currency.
                        mainTable.setValue(1, "rate", 0.0);
                        assignRate(mainTable);
                    }
                }
            }
        }
    }

    /**
     * Fills the rate on row 1 only when it is zero or negative, using the business entity and
     * transaction date of that row. If the map returned by resetCurrency has no entry for curId,
     * the rate stays as it was.
     */
    public static void assignRate(SqlTable mainTable) {
        if (mainTable.isFieldExist("curId") && mainTable.isFieldExist("rate")) {
            if (mainTable.getValueNum(1, "rate") <= 0) {
                long curId = mainTable.getLong(1, "curId");
                long beId = mainTable.getLong(1, "beId");
                Date tDate = (Date) mainTable.getValue(1, "tDate");
                Map<Long, Double> rateMap = new HashMap<>();
                rateMap = resetCurrency(mainTable, beId, tDate, rateMap);
                if (rateMap.get(curId) != null) {
                    mainTable.setValue(1, "rate", rateMap.get(curId));
                }
            }
        }
    }

    /**
     * Customer flows use cusId and vendor flows use venId. assignRate also runs after
     * assignCurRate, so an existing currency with a missing rate still gets its rate filled.
     */
    public static void assignMainCurRate(boolean isCus, SqlEntity tarEntity) {
        SqlTable main = tarEntity.getMainData();
        String refField = isCus ? "cusId" : "venId";
        assignCurRate(isCus, main, refField);
        assignRate(main);
    }
}
