/*
 * Prepares a quantity-type reset. It backs up each row's qtyTypeId reference and qtytype code from
 * five tables into the datafix_204376 history table, then clears those references. It then deletes
 * the qtytype rows with sysUse = 1 and their messages, drops the v_availstock views, and renames
 * the backed-up codes. It then backfills re-delivery, re-ship, QC and inventory fields on ant,
 * apt, prett, dnt, art and srett. ResetAvailConfDataFix2 later reads the shared history table to
 * restore qtyTypeId by code. Each SQL batch runs through CawDs.runUpdate, and a failing batch is
 * only logged, so later steps still run.
 */
package com.zaldator.erp.trdg.ejb.datafix;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.logging.CawLog;

public class ResetAvailConfDataFix extends DataFixAdapter{

    /**
     * Returns 0 in every case. If the history table cannot be created, nothing else runs, so no
     * reference is cleared without a place to keep it.
     */
    @Override
    public int run() {
        // back up the qty type references before the system qty types are removed
        if (createHisTable()) {
            // Each listed table is read for id and qtyTypeId and then has qtyTypeId reset, so any
            // table added here needs both columns.
            String[] tables = new String[]{"availformulaconf", "prqmrpdemandqty", "prqmrpsupplyqty",
                    "prqdemandt", "prqsupplyt"};
            for (String tableName :tables) {
                insertHisData(tableName);
            }
            // Must follow the backups: insertHisData finds codes through a join on qtytype, and
            // once the sysUse = 1 rows are deleted their codes could no longer be saved.
            removeQtyType();
            removeView();
            // Renames codes only in the history table, after the backups exist, so
            // ResetAvailConfDataFix2 can match them against qtytype codes.
            updateNewQtyCode();
            updateFieldValue();
        }
        return 0;
    }

    /**
     * Returns false only when the create statement throws. Because of "if not exists", a rerun
     * against an existing table returns true and the table keeps its earlier rows, so
     * insertHisData appends to them.
     */
    public boolean createHisTable() {
        boolean status = true;
        StringBuilder sb = new StringBuilder();

        sb.append(" create table if not exists datafix_204376");
        sb.append(" as ");
        // The aliases give the columns read later: tableName, tranId, qtyTypeId and qtyCode. The
        // where 1 = 2 filter copies column definitions from mainso without any rows.
        sb.append(" select ce01Module tableName, id tranId, id qtyTypeId, `code` as qtyCode");
        sb.append(" from mainso ");
        sb.append(" where 1 = 2");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * Copies one row per reference into the history table, then clears the references. Only rows
     * whose qtyTypeId joins a qtytype row are saved. Example: availformulaconf row id 15 with
     * qtyTypeId 3, where qtytype 3 has code 'ETA', saves ('availformulaconf', 15, 3, 'ETA') and
     * then has qtyTypeId set to 0.
     */
    public void insertHisData(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append(" insert into datafix_204376");
        sb.append(" select '" + tableName + "', a.id, a.qtyTypeId, b.`code`");
        sb.append(" from " + tableName + " a, qtytype b");
        sb.append(" where a.qtyTypeId = b.id");
        sb.append(" ; ");
        // The reset covers every row with id != 0, not just those saved above, and both statements
        // go to the database in one runUpdate call.
        sb.append(" update " + tableName);
        sb.append(" set qtyTypeId = 0");
        sb.append(" where id != 0");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Deletes in one batch, in dependency order: first the availsourceconf rows pointing at sysUse
     * = 1 qty types, then those qty types, then mymess rows whose code starts with
     * ce01_trdg.qtyType. availsourceconf goes first because its exists test needs the qtytype rows
     * still present.
     */
    public void removeQtyType() {
        StringBuilder sb = new StringBuilder();
        sb.append(" delete from availsourceconf");
        sb.append(" where exists (select 1 from qtytype b where availsourceconf.qtyTypeId = b.id and b.sysUse = 1)");
        sb.append(" ;");
        sb.append(" delete from qtytype where sysUse = 1");
        sb.append(" ;");
        sb.append(" delete from mymess where `code` like 'ce01_trdg.qtyType%'");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Lists tables and views in the current schema whose names match v_availstock%, then drops
     * each one as a view in a single batch of drop view statements. Nothing runs when the lookup
     * returns null or no rows, and a failed batch is only logged.
     */
    public void removeView() {
        StringBuilder sb = new StringBuilder();
        sb.append(" select TABLE_NAME");
        sb.append(" FROM information_schema.`TABLES` ");
        sb.append(" where TABLE_SCHEMA = (SELECT database())");
        sb.append(" and TABLE_NAME like 'v_availstock%'");
        SqlTable chkTable = CawDs.getResult(sb.toString());

        if (chkTable != null && chkTable.size() > 0) {
            sb = new StringBuilder();
            for (int rec : chkTable) {
                sb.append("drop view " + chkTable.getValueStr(rec, "TABLE_NAME") + ";");
            }
            try {
                CawDs.runUpdate(sb.toString());
            } catch (Exception e) {
                CawLog.error(e.getMessage());
            }
        }
    }

    /**
     * Maps old codes to new ones in the history table only, and codes outside the five pairs stay
     * as they are. No new code is also an old code in another statement, so each row changes at
     * most once and the order of the five updates does not matter. For example, 'ETD' becomes
     * 'ETD_SO' and is not touched again.
     */
    public void updateNewQtyCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update datafix_204376 set qtyCode='ETA_PO' where qtyCode ='ETA';");
        sb.append(" update datafix_204376 set qtyCode='VSN' where qtyCode ='ETA_VSN';");
        sb.append(" update datafix_204376 set qtyCode='ETD_SO' where qtyCode ='ETD';");
        sb.append(" update datafix_204376 set qtyCode='CSN' where qtyCode ='ETD_CSN';");
        sb.append(" update datafix_204376 set qtyCode='ETD_CO' where qtyCode ='CONSIGNETD';");
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    public void updateFieldValue() {
        // if have poId, poLot db have to do here
        updateReDeliveryField();
        // if have asnId db have to do here
        updateReShipField();
        // if have sourceId db have to do here
        updateQcField();
        updateInventory();
    }

    /**
     * Fills reDeliveryType, reDeliveryId and reDeliveryLot from the existing source columns. ant,
     * apt and prett use poId and poLot with type 'po', while dnt, art and srett use soId and soLot
     * with type 'oldso'. Rows with a zero source id keep their current values.
     */
    public void updateReDeliveryField() {
        StringBuilder sb = new StringBuilder();
        // an
        sb.append(" update ant ");
        sb.append(" set reDeliveryType='po', reDeliveryId = poId, reDeliveryLot = poLot");
        sb.append(" where id != 0 and poId != 0");
        sb.append(" ;");
        // pi
        sb.append(" update apt ");
        sb.append(" set reDeliveryType='po', reDeliveryId = poId, reDeliveryLot = poLot");
        sb.append(" where id != 0 and poId != 0");
        sb.append(" ;");
        // ret
        sb.append(" update prett ");
        sb.append(" set reDeliveryType='po', reDeliveryId = poId, reDeliveryLot = poLot");
        sb.append(" where id != 0 and poId != 0");
        sb.append(" ;");
        // dn
        sb.append(" update dnt ");
        sb.append(" set reDeliveryType='oldso', reDeliveryId = soId, reDeliveryLot = soLot");
        sb.append(" where id != 0 and soId != 0");
        sb.append(" ;");
        // ar
        sb.append(" update art ");
        sb.append(" set reDeliveryType='oldso', reDeliveryId = soId, reDeliveryLot = soLot");
        sb.append(" where id != 0 and soId != 0");
        sb.append(" ;");
        // sret
        sb.append(" update srett ");
        sb.append(" set reDeliveryType='oldso', reDeliveryId = soId, reDeliveryLot = soLot");
        sb.append(" where id != 0 and soId != 0");
        sb.append(" ;");
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Sets reShipType only on rows with a nonzero asnId: 'asi' for ant, apt and prett, and 'aso'
     * for dnt, art and srett. No id is copied.
     */
    public void updateReShipField() {
        StringBuilder sb = new StringBuilder();
        // an
        sb.append(" update ant ");
        sb.append(" set reShipType='asi'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        // pi
        sb.append(" update apt ");
        sb.append(" set reShipType='asi'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        // ret
        sb.append(" update prett ");
        sb.append(" set reShipType='asi'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        // dn
        sb.append(" update dnt ");
        sb.append(" set reShipType='aso'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        // ar
        sb.append(" update art ");
        sb.append(" set reShipType='aso'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        // sret
        sb.append(" update srett ");
        sb.append(" set reShipType='aso'");
        sb.append(" where id != 0 and asnId != 0");
        sb.append(" ;");
        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Both passes only set isInventory to 1 and never back to 0, so a row matched by neither keeps
     * its prior value.
     */
    public void updateInventory() {
        // mark lines found in allstock, then lines whose product is not an inventory item
        StringBuilder sb = new StringBuilder();
        // an
        sb.append(" update ant ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        // Each table is matched against allstock by header id, item number and its own tranType:
        // ant 'an', apt 'pi', prett 'pret', dnt 'dn', art 'siso', srett 'sret'.
        sb.append(" select 1 from allstock b where ant.hId = b.tranId and ant.itemNo=b.itemNo and b.tranType='an'");
        sb.append(" );");
        // pi
        sb.append(" update apt ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        sb.append(" select 1 from allstock b where apt.hId = b.tranId and apt.itemNo=b.itemNo and b.tranType='pi'");
        sb.append(" );");
        // ret
        sb.append(" update prett ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        sb.append(" select 1 from allstock b where prett.hId = b.tranId and prett.itemNo=b.itemNo and b.tranType='pret'");
        sb.append(" );");
        // dn
        sb.append(" update dnt ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        sb.append(" select 1 from allstock b where dnt.hId = b.tranId and dnt.itemNo=b.itemNo and b.tranType='dn'");
        sb.append(" );");
        // ar
        sb.append(" update art ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        sb.append(" select 1 from allstock b where art.hId = b.tranId and art.itemNo=b.itemNo and b.tranType='siso'");
        sb.append(" );");
        // sret
        sb.append(" update srett ");
        sb.append(" set isInventory=1");
        sb.append(" where id != 0 and exists(");
        sb.append(" select 1 from allstock b where srett.hId = b.tranId and srett.itemNo=b.itemNo and b.tranType='sret'");
        sb.append(" );");

        // an
        sb.append(" update ant a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");
        // pi
        sb.append(" update apt a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");
        // ret
        sb.append(" update prett a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");
        // dn
        sb.append(" update dnt a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");
        // ar
        sb.append(" update art a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");
        // sret
        sb.append(" update srett a, proco b");
        sb.append(" set a.isInventory=1");
        sb.append(" where a.id !=0 and a.isInventory = 0");
        sb.append(" and a.proId = b.hId and b.inventoryItem = 0");
        sb.append(";");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }

    /**
     * Fills qcId in two stages within one batch, so later statements see values written by earlier
     * ones. First, ant, apt, dnt and art rows with sourceType 'qc' take their sourceId; prett and
     * srett are not part of this stage.
     */
    public void updateQcField() {
        StringBuilder sb = new StringBuilder();
        // get qcId from sourceId
        sb.append(" update ant ");
        sb.append(" set qcId=sourceId");
        sb.append(" where sourceType='qc'");
        sb.append(" ;");

        sb.append(" update apt ");
        sb.append(" set qcId=sourceId");
        sb.append(" where sourceType='qc'");
        sb.append(" ;");

        sb.append(" update dnt ");
        sb.append(" set qcId=sourceId");
        sb.append(" where sourceType='qc'");
        sb.append(" ;");

        sb.append(" update art ");
        sb.append(" set qcId=sourceId");
        sb.append(" where sourceType='qc'");
        sb.append(" ;");
        // get qcId from source tran detail
        sb.append(" update srett a, dnt b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='dn'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update prett a, ant b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='an'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update art a, dnt b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='dn'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update apt a, ant b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='an'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update art a, srett b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='sret'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update apt a, prett b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='pret'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update srett a, art b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='siso'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update prett a, apt b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='pi'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        // These two statements repeat the art-from-srett and apt-from-prett copies after srett and
        // prett have also taken values from art and apt, so those later values also reach the art
        // and apt lines.
        sb.append(" update art a, srett b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='sret'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        sb.append(" update apt a, prett b ");
        sb.append(" set a.qcId=b.qcId");
        sb.append(" where a.sourceType='pret'");
        sb.append(" and a.sourceId= b.hId");
        sb.append(" and a.sourceLot=b.lot");
        sb.append(" and a.proId=b.proId");
        sb.append(" and b.qcId != 0");
        sb.append(" ;");

        try {
            CawDs.runUpdate(sb.toString());
        } catch (Exception e) {
            CawLog.error(e.getMessage());
        }
    }
}
