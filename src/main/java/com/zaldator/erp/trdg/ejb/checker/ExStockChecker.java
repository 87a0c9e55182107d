/*
 * Runs three before-save checks on a stock document made of a main table and an "exstkt" row
 * table, each marked to stop the save when it fails. The first fills in or demands a lot number on
 * each row. The second converts each row's quantity by its unit ratios and compares it with the
 * stock on hand. The third stops changes to lot, quantity or unit on rows that quality-control
 * records already point at. Each check adds scratch columns to the shared row table and returns
 * null on pass or one message with a locator per failing row. The lot default written by the first
 * check is part of the key the second uses to find stock.
 */
package com.zaldator.erp.trdg.ejb.checker;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.share.interfaces.local.QcLocal;
import com.zaldator.erp.trdg.share.interfaces.local.StockLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.message.TrdgError;
import com.zaldator.erp.trdg.share.util.TradeUtil;

import java.util.HashMap;
import java.util.Map;

public class ExStockChecker {

    @EntityCheck(type=CheckType.SAVE, range=CheckRange.BEFORE, checkOrder=80,actionBreaker = true)
    public CheckMsg chkLotnoRequired(SeSaveParam param){
        // Built up front but returned only when at least one row is left without a lot number.
        CheckMsg msg = CheckMsgLib.createMsg(CawError.REQUIRED_FIELD, "module.required");
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        long beId = main.getLong(1,"beId");
        // When the business entity does not use lot numbers, the whole check is skipped and
        // passes.
        if(TradeUtil.getUseLotno(beId)){
            SqlTable footer = entity.getData("exstkt");
            // Scratch columns that hold each row's product flags, filled from the stored procedure
            // below.
            footer.addField(new SqlTableField("useLotno",Boolean.class));
            footer.addField(new SqlTableField("inventoryItem",Boolean.class));
            {
                MacQuery query = new MacQuery();
                // The user id falls back to 0 when the context has no user.
                long uId = 0l;
                if(CawContext.getUser() != null){
                    uId = CawContext.getUser().getUid();
                }
                // The rows' proId values are sent as XML to info_pro with the business entity and
                // user id, and each result row carries that product's useLotno and inventoryItem
                // flags.
                query.setQuery("CALL info_pro("+beId +"," + uId + ", '" +
                        MacXMLUtil.buildXmlString(footer,new String[]{"proId"}) +
                        "')");
                SqlTable pro = CawDs.getSqlResult(query);
                if(pro != null) {
                    for (int i = 1; i <= footer.size(); i++){
                        // Matches on proId; -1 means the product came back without a result row,
                        // so that row's flags stay unset.
                        int rec =  MacSqlTableLib.seek(pro, new String[]{"proId"},footer,i);
                        if(rec != -1){
                            footer.setValue(i, "useLotno", pro.getValue(rec,"useLotno"));
                            footer.setValue(i, "inventoryItem", pro.getValue(rec,"inventoryItem"));
                        }
                    }
                }
            }

            boolean fileMiss = false;
            for (int i = 1; i <= footer.size(); i++) {
                // Only rows without a lot number are looked at; rows with a lotNoId keep it.
                if(footer.getLong(i,"lotNoId") == 0){
                    // A stock item that is not lot-tracked gets the entity's default lot, for
                    // example useLotno false and inventoryItem true. A lot-tracked product, or one
                    // that is not an inventory item, is flagged for the lotNoId field instead.
                    if(!footer.getBoolean(i,"useLotno") && footer.getBoolean(i,"inventoryItem")){
                        footer.setValue(i,"lotNoId", TradeUtil.getdefaProLotno(beId));
                    }else {
                        fileMiss = true;
                        MsgLocator locator = new MsgLocator("exstkt", "lotNoId");
                        locator.setId(footer.getLong(i, "id"));
                        locator.setRow(i);
                        msg.getLocators().add(locator);
                    }
                }
            }
            // All rows are scanned first, so the one message carries a locator for every row that
            // is missing a lot.
            if(fileMiss){
                return msg;
            }
        }
        return null;
    }

    @EntityCheck(type=CheckType.SAVE, range=CheckRange.BEFORE, checkOrder=90,actionBreaker = true)
    public CheckMsg chkOverPhy(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable footer = entity.getData("exstkt");
        // qtyPhy is set only for rows that are found in the stock result below.
        footer.addField(new SqlTableField("qtyPhy", Double.class));
        footer.addField(new SqlTableField("ratioD", Integer.class));
        footer.addField(new SqlTableField("ratioN", Integer.class));
        {
            // Starting with "0" keeps the IN list from being empty when there are no rows; unit
            // ids 5 and 7 give "0, 5, 7".
            String idStr = "0";
            for(int i = 1; i <= footer.size(); i++){
                idStr += ", "+footer.getLong(i,"unitId");
            }
            // Each row's unitId is looked up in the price table, and the matching record's ratioD
            // and ratioN are copied onto that row.
            SqlTable pro = CawDs.getSqlResult
                    ("select * from price where id in ("+idStr+")");
            if(pro != null) {
                for (int i = 1; i <= footer.size(); i++){
                    int rec =  MacSqlTableLib.seek(pro, new String[]{"id"},footer, new String[]{"unitId"},i);
                    if(rec != -1){
                        footer.setValue(i, "ratioD", pro.getValue(rec,"ratioD"));
                        footer.setValue(i, "ratioN", pro.getValue(rec,"ratioN"));
                    }
                }
            }
        }


        StockLocal search = TradeCheckUtil.getStockEJB();
        // With no stock bean available, this check passes instead of failing the save.
        if(search == null){
           return null;
        }

        long uId = 0l;
        UserDto user = CawContext.getUser();
        if(user != null){
            uId = user.getUid();
        }
        // Stock is fetched for the document date and for each row's product, location, lot and
        // unit, for module "exstk", with the current document id passed as well.
        SqlTable myTable = search.getExStock(
                main.getLong(1, "beId"),
                uId,
                main.getValueStr(1, "tDate"),
                MacXMLUtil.buildXmlString(footer,
                        new String[]{"proId", "locId", "lotNoId", "unitId"}),
                "exstk",
                main.getLong(1, "id"));
        TableStaticIndexAdapter myTableIndex = null;
        if(myTable != null && myTable.size() > 0) {
            // The index key is proId, lotNoId and locId joined by a separator, and the rows build
            // the same key so they can seek into it.
            myTableIndex = new TableStaticIndexAdapter(myTable) {
                @Override
                public String getIndexKey() {
                    return src.getLong(srcRow, "proId")
                            +"^v^"+
                            src.getLong(srcRow, "lotNoId")
                            +"^v^"+
                            src.getLong(srcRow, "locId")
                            ;
                }
            };
            myTableIndex.action();
        }

        CheckMsg validError = CheckMsgLib.createMsg(TrdgError.OVERPHY, "");
        for (int i = 1; i <= footer.size(); i++) {
            if(myTable != null && myTableIndex != null){
                int myIndex = myTableIndex.seek(
                        footer.getLong(i,"proId")+"^v^"+
                        footer.getLong(i,"lotNoId")+"^v^"+
                        footer.getLong(i,"locId")
                );
                // A positive result is a matching stock row; unmatched rows keep qtyPhy unset.
                if(myIndex > 0){
                    footer.setValue(i,"qtyPhy", myTable.getDouble(myIndex,"qty"));
                }
            }
        }
        for (int i = 1; i <= footer.size(); i++) {
            // Quantity is converted as qty × ratioN / ratioD and rounded to the module's quantity
            // decimals before the compare. For example, qty 2 with ratioN 12 and ratioD 1 gives
            // 24, which is flagged when qtyPhy is 20.
            if(MathLib.round(
                    footer.getDouble(i,"qty")
                    * footer.getInteger(i,"ratioN")
                            / footer.getInteger(i,"ratioD")
                    , TradeUtil.getQtyDecimal(main.getLong(1, "beId"), "exstk")
            ) > footer.getDouble(i,"qtyPhy")) {
                MsgLocator locator = new MsgLocator("exstkt", "qty");
                locator.setRow(i);
                validError.getLocators().add(locator);
            }
        }
        // One message lists every row that is over, not just the first.
        if(validError.getLocators().size() > 0){
            return validError;
        }

        return null;
    }

    @EntityCheck(type=CheckType.SAVE, range=CheckRange.BEFORE, checkOrder=100,actionBreaker = true)
    public CheckMsg chkHasQct(SeSaveParam param){
        SqlEntity entity = param.getSqlEntity();
        SqlTable main = entity.getMainData();
        SqlTable footer = entity.getData("exstkt");
        // Scratch columns added to the row table; this check does not read them.
        footer.addField(new SqlTableField("qcId", Long.class));
        footer.addField(new SqlTableField("qcLot", String.class));

        long beId = main.getLong(1, "beId");
        long tranId = main.getLong(1, "id");
        // Runs only for a document that is already saved (id > 0) when quality control is enabled.
        if(TradeUtil.isQCEnabled(beId) && tranId > 0){
            CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE, CawGlobal.getMess("ce01_trdg.hasQcNotModQty"));
            msg.setInfo_desc(CawGlobal.getMess("ce01_trdg.hasQcNotModQty"));
            QcLocal qcEJB = TrdgEJBLib.getQcEJB();
            if(qcEJB != null){
                // Returns the quality-control rows whose source is this document in this module.
                SqlTable qct = qcEJB.checkQcSource(beId,
                        tranId, param.getModule()
                );

                if(qct != null && qct.size() > 0){
                    // Loads the rows as they are stored before this save, indexed by proId and
                    // lot, so that edited rows can be compared with them.
                    SqlTable oldFooter = CawDs.getResult("select * from exstkt a where a.hId = "+tranId+";");
                    TableStaticIndexAdapter
                                oldFooterIndex = MacUtil.getStaticIndex(oldFooter,
                            new String[]{"proId", "lot"});
                    // QC rows are keyed by sourceType, sourceId, proId and sourceLot; a duplicate
                    // key only overwrites, and only the key's presence is used.
                    Map<String, Integer> keyMap = new HashMap<>();
                    for(int rec = 1; rec <= qct.size(); rec++){
                        String key = qct.getValueStr(rec, "sourceType")+"^v^"+
                                qct.getValueStr(rec, "sourceId")+"^v^"+
                                qct.getValueStr(rec, "proId")+"^v^"+
                                qct.getValueStr(rec, "sourceLot");
                        keyMap.put(key, rec);
                    }

                    for(int rec = 1; rec <= footer.size(); rec++){
                        // The key uses the same order as the QC key, with the module and document
                        // id standing in for the source type and source id.
                        String key = param.getModule()+"^v^"+
                                tranId+"^v^"+
                                footer.getValueStr(rec, "proId")+"^v^"+
                                footer.getValueStr(rec, "lot");
                        if(keyMap.containsKey(key)){
                            int oldRec = oldFooterIndex.seek(MacUtil.getIndexStr(footer, rec,
                                    new String[]{"proId", "lot"}));
                            // A row with no stored counterpart, such as a newly added row, is not
                            // checked.
                            if(oldRec > 0){
                                // Each changed field adds its own locator, so one row can add up
                                // to three.
                                if(footer.getLong(rec, "lotNoId") != oldFooter.getLong(oldRec, "lotNoId")){
                                    MsgLocator locator = new MsgLocator("exstkt", "lotno");
                                    locator.setRow(rec);
                                    msg.getLocators().add(locator);
                                }
                                if(footer.getValueNum(rec, "qty") != oldFooter.getValueNum(oldRec, "qty")){
                                    MsgLocator locator = new MsgLocator("exstkt", "qty");
                                    locator.setRow(rec);
                                    msg.getLocators().add(locator);
                                }
                                if(footer.getLong(rec, "unitId") != oldFooter.getLong(oldRec, "unitId")){
                                    MsgLocator locator = new MsgLocator("exstkt", "unitId");
                                    locator.setRow(rec);
                                    msg.getLocators().add(locator);
                                }

                            }
                        }

                    }

                   if(msg.getLocators().size() > 0){
                       return msg;
                   }

                }
            }
        }
        return null;
    }

}
