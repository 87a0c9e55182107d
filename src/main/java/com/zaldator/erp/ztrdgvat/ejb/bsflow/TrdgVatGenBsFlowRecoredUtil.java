/*
 * Fills VAT data on trade footer rows created by a business-flow copy, then rolls the row amounts
 * up into the header row. fillinSourceVatInfo takes one group of rows that share a source type and
 * sends it to the sales EJB or the purchase EJB. genProSourceTable builds the keys sent with that
 * call, and resetVatField matches the returned VAT rows back by source id, product and lot and
 * recalculates the row amounts. fillProVatInfo sets row VAT from product or vendor settings
 * instead. updateVatCalFields reads the per-row amounts, so it has to run after they are set.
 */
package com.zaldator.erp.ztrdgvat.ejb.bsflow;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.ejb.util.bsflow.TrdgGenBsFlowRecoredUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.erp.vat.share.interfaces.local.VatTaxSettingLocal;
import com.zaldator.erp.vat.share.util.VatUtil;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatPurLocal;
import com.zaldator.erp.ztrdgvat.share.interfaces.local.ZTrdgVatSalesLocal;
import com.zaldator.erp.ztrdgvat.share.util.VatTrdgUtil;
import com.zaldator.logging.CawLog;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Holds only static methods and keeps no state between calls; each EJB is looked up again on every
 * call.
 */
public class TrdgVatGenBsFlowRecoredUtil {

    /**
     * Description:  Use for genereate bsflow item.
     * @param moduleName specific module name.
     * @param beId business entity id.
     * @param mainTable main table.
     * @return default vat value.
     */
    public static double getDefVatPer(long beId, String moduleName, SqlTable mainTable) {
        // Starts from the business entity's default rate, and replaces it only when a vendor id is
        // found and its ven row exists. Example: entity default 5 and vendor defVatPer 7 gives 7.
        double defVatPer = VatUtil.getDefVat(beId);
        long venId = 0;
        // When both asn reference fields exist, venId is not consulted at all, and a reference
        // type other than "ven" leaves the vendor id at 0. Only header row 1 is read.
        if (mainTable.isFieldExist("asnRefId") && mainTable.isFieldExist("asnRefType")) {
            if (mainTable.getValueStr(1, "asnRefType").equals("ven")) {
                venId = mainTable.getLong(1, "asnRefId");
            }
        } else if (mainTable.isFieldExist("venId")) {
            venId = mainTable.getLong(1, "venId");
        }

        // A vendor id of 0 means no vendor, so the entity default is returned unchanged.
        if (venId != 0) {
            SqlTable venTable = CawDs.getResult("select defVatPer from ven where id = " + venId);
            // When the query finds no row, the entity default is kept.
            if (venTable != null && venTable.size() > 0) {
                defVatPer = venTable.getValueNum(1, "defVatPer");
            }
        }
        return defVatPer;
    }


    /**
     * Sums footer VAT into header row 1 of mainData: preTaxAmt = preTaxTtlAmt - preTaxTtlDisc +
     * preTaxTtlCharge, and each domestic amount is the matching amount times the header rate. A
     * null or empty footer leaves the header untouched.
     */
    public static void updateVatCalFields(long beId, SqlTable mainFooter, SqlTable mainData) {
        double ttlPreTaxAmt = 0; // sum for main footer preTaxAmt
        double ttlTaxAmt = 0;
        int amtDecimal  = MacUtil.getAmtDecimal(beId);
        if (mainFooter != null && mainFooter.size() > 0) {
            for (int i = 1; i <= mainFooter.size(); i++) {
                // In per-item VAT mode the stored row taxAmt values are summed. Otherwise tax is
                // recomputed as preTaxAmt * vatPer / 100, e.g. 200 at 5 adds 10, and is rounded
                // only once on the total.
                if (VatUtil.isVatPerItem(beId)) {
                    ttlTaxAmt += mainFooter.getDouble(i, "taxAmt");
                } else {
                    ttlTaxAmt += (mainFooter.getDouble(i, "preTaxAmt") * (mainFooter.getDouble(i, "vatPer") / 100));
                }
                // Each row's preTaxAmt is rounded before it is added, unlike tax, which is rounded
                // only as a total.
                ttlPreTaxAmt += MathLib.round(mainFooter.getDouble(i, "preTaxAmt"), MacUtil.getAmtDecimal(beId));

            }

            mainData.setValue(1, "taxAmt", MathLib.round(ttlTaxAmt, amtDecimal));
            mainData.setValue(1, "preTaxTtlAmt", MathLib.round(ttlPreTaxAmt, amtDecimal));
            // Example: preTaxTtlAmt 1000, preTaxTtlDisc 50, preTaxTtlCharge 20 gives preTaxAmt
            // 970. This reads preTaxTtlAmt, so it must follow the line that sets it.
            mainData.setValue(1, "preTaxAmt", MathLib.round(mainData.getDouble(1, "preTaxTtlAmt")
                    - mainData.getDouble(1, "preTaxTtlDisc") + mainData.getDouble(1, "preTaxTtlCharge"), amtDecimal));
            // These read the header values just written, so taxAmt and preTaxAmt must be set
            // first; with rate 7.8, a preTaxAmt of 970 gives a preTaxDomAmt of 7566.
            mainData.setValue(1, "preTaxDomAmt", MathLib.round(mainData.getDouble(1, "preTaxAmt") * mainData.getDouble(1, "rate"), amtDecimal));
            mainData.setValue(1, "taxDomAmt", MathLib.round(mainData.getDouble(1, "taxAmt") * mainData.getDouble(1, "rate"), amtDecimal));
            // domAmt uses the header amt as stored; this method does not recompute amt.
            mainData.setValue(1, "domAmt", MathLib.round(mainData.getDouble(1, "amt") * mainData.getDouble(1, "rate"), amtDecimal));
        }
    }

    /**
     * Older variant: every listed row gets the single given rate, then the VAT formula is run in
     * "up" mode with the entity's decimal mapping so the row's other VAT fields follow.
     */
    @Deprecated
    public static void fillProVatInfo(final long beId, final double defVatPer, SqlEntity myEntity,
                                      final String mainFooterName, final SqlTable mainFooter, final List<Integer> recList, final JSONObject jsonParam){
        final Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(beId);
        for (final int rec : recList) {
            TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "vatPer", defVatPer);
            VatUtil.triggerVatFormula(beId, mainFooterName, mainFooter, rec, "up", true, decimapMapping);
        }
    }

    /**
     * Gets the VAT tax-setting EJB once, then sets each listed row's taxCodeId and vatPer. For
     * "supply" the rates come from product details, and for "purchase" from vendor-and-product
     * details, both at the header tDate. Any other module type keeps the row's values but still
     * runs the formula.
     */
    public static void fillProVatInfo(final long beId, final String vatModuleType, SqlEntity myEntity,
                                      final String mainFooterName, final SqlTable mainFooter, final List<Integer> recList, final JSONObject jsonParam){
        final Map<String, Integer> decimapMapping = VatTrdgUtil.getDefDeciMapping(beId);
        VatTaxSettingLocal vatTaxEJB = null;
        try {
            // A lookup failure is only logged, and the loop below still runs.
            vatTaxEJB = JNDILocator.getInstance().lookupEJB("ce01_vat/VatVenEJB", VatTaxSettingLocal.class);
        } catch (Exception e) {
            CawLog.error(e);
        }

        for (final int rec : recList) {
            if (vatModuleType.equals("supply")) {
                final SqlTable vatDetails = vatTaxEJB.getProVatDetails(beId, mainFooter.getLong(rec, "proId"),
                        (Date)myEntity.getMainData().getObject(1, "tDate"));
                // Only the first row of the returned details is used.
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "vatPer", vatDetails.getValue(1, "taxRate"));
            } else if (vatModuleType.equals("purchase")) {
                final SqlTable vatDetails = vatTaxEJB.getVenVatDetails(beId, myEntity.getMainData().getLong(1, "venId"),
                        mainFooter.getLong(rec, "proId"), (Date)myEntity.getMainData().getObject(1, "tDate"));
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "taxCodeId", vatDetails.getValue(1, "taxCodeId"));
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, rec, "vatPer", vatDetails.getValue(1, "taxRate"));
            }

            // Runs for every listed row, whichever branch was taken, so dependent VAT fields are
            // recomputed from the rate now in the row.
            VatUtil.triggerVatFormula(beId, mainFooterName, mainFooter, rec, "up", true, decimapMapping);
        }
    }

    /**
     * Looks up the flow item for this module type and source type, then uses its key lookup type
     * to choose the sales or purchase EJB for the listed rows.
     */
    public static void fillinSourceVatInfo(long beId, SqlEntity myEntity, String mainFooterName, SqlTable mainFooter,
                                           String sourceType, List<Integer> recList, JSONObject jsonParam) {
        String tranType = myEntity.getModuleType();
        BsFlowItem bsItem = BsFlowUtil.getBsFlowItem(tranType, sourceType);
        // When no flow item is defined, the rows are left unchanged.
        if (bsItem != null) {
            String lookupType = bsItem.getKeyLookupType();
            // Both flags are passed on as ints: loadAll is 0 when the item loads outstanding
            // quantities and 1 otherwise, and loadGpCoData is 1 when group-company data loads by
            // default.
            int loadAll = bsItem.isLoadOutstanding() ? 0 : 1;
            int loadGpCoData = MacUtil.isDefaultLoadGroupCo(beId) ? 1 : 0;

            // Without a logged-in user the EJB receives user id 0.
            long uId = 0;
            UserDto user = CawContext.getUser();
            if (user != null) {
                uId = user.getUid();
            }

            int calTranType = 0; // sales or purchase
            // Example: "sofooter" selects the sales path (1) and "pofooter" the purchase path (2).
            if (MacUtil.isIn(lookupType, new String[]{"qufooter", "asofooter", "sofooter", "dnfooter", "sretfooter"})) {
                calTranType = 1;
            } else if (MacUtil.isIn(lookupType, new String[]{"vqufooter", "asifooter", "pofooter", "anfooter", "pretfooter"})) {
                calTranType = 2;
            }

            // Quality-check footers can be either kind, so the editor type of the current module
            // decides.
            if (lookupType.equals("qcfooter")) {
                calTranType = TradeUtil.isSalesEditor(tranType) ? 1 : 2;
            }

            // Any value other than 1, including 0 for an unlisted lookup type, takes the purchase
            // path.
            if (calTranType == 1) { // call the related ejb calcucate the sales vat
                add_sales_footer(beId, uId, myEntity, mainFooterName, mainFooter, lookupType, sourceType,
                        recList, loadAll, loadGpCoData, jsonParam);
            } else {// call the purchase ejb
                add_purchase_footer(beId, uId, myEntity, mainFooterName, mainFooter, lookupType, sourceType,
                        recList, loadAll, loadGpCoData, jsonParam);
            }
        }
    }


    /**
     * Sends the listed rows' keys and the header's id, cusId, curId and tDate to the sales EJB.
     * When no row has a full key it returns early, since there is nothing to match.
     */
    public static void add_sales_footer(long beId, long uId, SqlEntity myEntity, String mainFooterName, SqlTable mainFooter,
                                        String lookupType, String sourceType, List<Integer> recList,
                                        int loadAll, int loadGpCoData, JSONObject jsonParam) {
        final SqlTable proTable = genProSourceTable(mainFooter, recList);
        if (proTable == null || proTable.size() == 0) {
            return;
        }

        final SqlTable mainTable = myEntity.getMainData();
        final long tranId = mainTable.getLong(1, "id");
        long cusId = mainTable.getLong(1, "cusId");
        long curId = mainTable.getLong(1, "curId");
        // tDate is sent as a string formatted by DateLib, not as a Date.
        final String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));

        final List<SqlTable> myTables = getSalesFooter(beId, uId, lookupType, proTable, cusId, curId, tDate, tranId,
                myEntity.getModuleType(), loadAll, loadGpCoData);
        if (myTables != null && myTables.size() > 0) {
            // Only the first returned table is used to update the rows.
            SqlTable footer_vat = myTables.get(0);
            resetVatField(beId, myEntity, mainFooter, footer_vat, recList);
        }
    }

    /**
     * Mirrors add_sales_footer, but sends the header venId to the purchase EJB.
     */
    public static void add_purchase_footer(long beId, long uId, SqlEntity myEntity, String mainFooterName, SqlTable mainFooter,
                                           String lookupType, String sourceType, List<Integer> recList,
                                           int loadAll, int loadGpCoData, JSONObject jsonParam) {
        final SqlTable proTable = genProSourceTable(mainFooter, recList);
        if (proTable == null || proTable.size() == 0) {
            return;
        }

        final SqlTable mainTable = myEntity.getMainData();
        final long tranId = mainTable.getLong(1, "id");
        long venId = mainTable.getLong(1, "venId");
        long curId = mainTable.getLong(1, "curId");
        final String tDate = DateLib.dateToString((Date) mainTable.getValue(1, "tDate"));

        final List<SqlTable> myTables = getPurchaseFooter(beId, uId, lookupType, proTable, venId, curId, tDate, tranId,
                myEntity.getModuleType(), loadAll, loadGpCoData);
        if (myTables != null && myTables.size() > 0) {
            SqlTable footer_vat = myTables.get(0);
            resetVatField(beId, myEntity, mainFooter, footer_vat, recList);
        }
    }

    /**
     * Older variant of the method below: same matching, but it does not copy taxCodeId and does
     * not set domestic amounts.
     */
    @Deprecated
    public static void resetVatField(final long beId, SqlTable mainFooter, SqlTable footer_vat, List<Integer> recList) {
        // Keys the EJB rows as orderId~^~proId~^~lot. The seek key below is built from sourceId,
        // proId and sourceLot in the same format and must stay in step with this one.
        final TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(footer_vat) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "orderId") + "~^~"
                        + src.getValueStr(srcRow, "proId") + "~^~" + src.getValueStr(srcRow, "lot");
            }
        };
        // Builds the index, so it must run before any seek.
        footerIndex.action();
        int amtDecimal = MacUtil.getAmtDecimal(beId);
        for (int i : recList) {
            int rowIndex = footerIndex.seek(mainFooter.getValueStr(i, "sourceId") + "~^~"
                    + mainFooter.getValueStr(i, "proId") + "~^~" + mainFooter.getValueStr(i, "sourceLot"));
            // Rows with no matching EJB row keep their existing values.
            if (rowIndex > 0) {
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, i, footer_vat, rowIndex, "vatPer");
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, i, footer_vat, rowIndex, "preTaxUp");
                double outQty = mainFooter.getDouble(i, "qty");
                // When buy-X-get-Y is enabled and the footer has qty1, that quantity replaces qty.
                if (BuyXGetYUtil.enableBuyXGetY(beId) && mainFooter.isFieldExist("qty1")) {
                    outQty = mainFooter.getDouble(i, "qty1");
                }
                double sourceDisc = mainFooter.getDouble(i, "disc");
                double vatPer = mainFooter.getDouble(i, "vatPer");
                double preTaxUp = mainFooter.getDouble(i, "preTaxUp");
                double taxAmt = outQty * preTaxUp * vatPer / 100;
                // Tax is charged on the undiscounted amount, while preTaxAmt applies the row's
                // disc percentage. Example: qty 10, preTaxUp 20, vatPer 5, disc 10 gives taxAmt 10
                // and preTaxAmt 180.
                double preTaxAmt = outQty * preTaxUp * (1 - (sourceDisc / 100));
                mainFooter.setValue(i, "taxAmt", MathLib.round(taxAmt, amtDecimal));
                mainFooter.setValue(i, "preTaxAmt", MathLib.round(preTaxAmt, amtDecimal));
            }
        }
    }

    /**
     * Description:
     * @param mainFooter main footer table.
     * @param footer_vat returned footer table result.
     * @param recList specific info. list for footer iterator.
     */
    public static void resetVatField(final long beId, SqlEntity myEntity, SqlTable mainFooter, SqlTable footer_vat, List<Integer> recList) {
        final TableStaticIndexAdapter footerIndex = new TableStaticIndexAdapter(footer_vat) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "orderId") + "~^~"
                        + src.getValueStr(srcRow, "proId") + "~^~" + src.getValueStr(srcRow, "lot");
            }
        };
        footerIndex.action();
        final int amtDecimal = MacUtil.getAmtDecimal(beId);
        for (int i : recList) {
            final int rowIndex = footerIndex.seek(mainFooter.getValueStr(i, "sourceId") + "~^~"
                    + mainFooter.getValueStr(i, "proId") + "~^~" + mainFooter.getValueStr(i, "sourceLot"));
            if (rowIndex > 0) {
                // The source values are copied into the row first, so the reads below use the
                // EJB's tax code, rate and unit price.
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, i, footer_vat, rowIndex, "taxCodeId");
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, i, footer_vat, rowIndex, "vatPer");
                TrdgGenBsFlowRecoredUtil.assignField(mainFooter, i, footer_vat, rowIndex, "preTaxUp");
                double outQty = mainFooter.getDouble(i, "qty");
                // When buy-X-get-Y is enabled and the footer has qty1, that quantity is used
                // instead of qty.
                if (BuyXGetYUtil.enableBuyXGetY(beId) && mainFooter.isFieldExist("qty1")) {
                    outQty = mainFooter.getDouble(i, "qty1");
                }
                double sourceDisc = mainFooter.getDouble(i, "disc");
                double vatPer = mainFooter.getDouble(i, "vatPer");
                double preTaxUp = mainFooter.getDouble(i, "preTaxUp");
                // Same formulas as the deprecated variant: tax on the undiscounted amount,
                // preTaxAmt after the disc percentage.
                double taxAmt = outQty * preTaxUp * vatPer / 100;
                double preTaxAmt = outQty * preTaxUp * (1 - (sourceDisc / 100));
                mainFooter.setValue(i, "taxAmt", MathLib.round(taxAmt, amtDecimal));
                mainFooter.setValue(i, "preTaxAmt", MathLib.round(preTaxAmt, amtDecimal));
                // Domestic amounts multiply the unrounded values by the header rate; taxAmt 10 at
                // rate 7.8 gives 78.
                mainFooter.setValue(i, "taxDomAmt", MathLib.round(taxAmt * myEntity.getMainData().getDouble(1, "rate"), amtDecimal));
                mainFooter.setValue(i, "preTaxDomAmt", MathLib.round(preTaxAmt * myEntity.getMainData().getDouble(1, "rate"), amtDecimal));
            }
        }
    }


    /**
     * Builds the key table sent to the EJBs from the listed footer rows. It always returns a
     * table, possibly empty, and never null.
     */
    public static SqlTable genProSourceTable(SqlTable mainFooter, List<Integer> recList) {
        SqlTable proTable = new SqlTable();
        proTable.addField(new SqlTableField("orderId", Long.class));
        proTable.addField(new SqlTableField("proId", Long.class));
        proTable.addField(new SqlTableField("lot", String.class));
        int i;
        long sourceId, proId;
        String sourceLot;
        for (int rec : recList) {
            sourceId = mainFooter.getLong(rec, "sourceId");
            proId = mainFooter.getLong(rec, "proId");
            sourceLot = mainFooter.getValueStr(rec, "sourceLot");

            // Rows with a zero sourceId or proId, or an empty sourceLot, are left out, so
            // resetVatField never finds a match for them.
            if (sourceId != 0 && proId != 0 && !StringLib.isEmpty(sourceLot)) {
                i = proTable.addRow();
                proTable.setValue(i, "orderId", sourceId);
                proTable.setValue(i, "proId", proId);
                proTable.setValue(i, "lot", sourceLot);
            }
        }
        return proTable;
    }

    /**
     * Looks up the sales EJB on every call. A lookup failure is printed, and the method returns
     * null, which callers treat as no data.
     */
    public static List<SqlTable> getSalesFooter(long beId, long uId, String lookupType, SqlTable proInfo,
                                                long cusId, long curId, String tDate, long tranId, String tranType,
                                                int loadAll, int loadGpCoData) {
        ZTrdgVatSalesLocal salesEJB = null;
        try {
            salesEJB = JNDILocator.getInstance().lookupEJB("ce01_ztrdgvat/SalesZTrdgVatEJB", ZTrdgVatSalesLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (salesEJB != null) {
            return salesEJB.getSalesFooter(beId, uId, lookupType, proInfo, cusId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
        }
        return null;
    }

    /**
     * Purchase counterpart of getSalesFooter, with the same null result when the EJB lookup fails.
     */
    public static List<SqlTable> getPurchaseFooter(long beId, long uId, String lookupType, SqlTable proInfo,
                                                   long venId, long curId, String tDate, long tranId, String tranType,
                                                   int loadAll, int loadGpCoData) {
        ZTrdgVatPurLocal purchaseEJB = null;
        try {
            purchaseEJB = JNDILocator.getInstance().lookupEJB("ce01_ztrdgvat/PurZTrdgVatYEJB", ZTrdgVatPurLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }
        if (purchaseEJB != null) {
            return purchaseEJB.getPurchaseFooter(beId, uId, lookupType, proInfo, venId, curId, tDate, tranId, tranType, loadAll, loadGpCoData);
        }
        return null;
    }
}
