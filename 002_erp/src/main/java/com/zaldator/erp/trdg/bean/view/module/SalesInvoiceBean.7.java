package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.decorator.ITransactionDecorator;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "trdgSalesInvoice")
@ViewScoped
public class SalesInvoiceBean extends MacCalcModuleBean implements BatchGenListener {

    List<Long> accList = new ArrayList<>();

    String[] reDeliveryType = new String[]{"oldso", "consignCo", "aso", "qc", "dn", "sret", "siso"};

    public boolean isDnTiedSi() {
        return false;
    }

    private void assignSourceRelatedFields(SqlTable art, int currentIndex,
                                           String sourceType,
                                           SqlTable lookupResult, int i) {
        // The source document type decides which link columns get filled. Only "oldso" sets the
        // sales order link, while both "oldso" and "consignCo" set the re-delivery link.
        if (MacUtil.isIn(sourceType, new String[]{"oldso", "consignCo"})) {
            if ("oldso".equals(sourceType)) {
                art.setValue(currentIndex, "soId", lookupResult.getValue(i, "orderId"));
                art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "lot"));
            }
            art.setValue(currentIndex, "reDeliveryType", sourceType);
            art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "orderId"));
            art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("aso")) {
            art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "orderId"));
            art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "lot"));
        } else if (sourceType.equals("qc")) {
            art.setValue(currentIndex, "qcId", lookupResult.getValue(i, "orderId"));
        } else if (sourceType.equals("sret")) {
            // A sales return passes on the re-delivery link it already carried, instead of
            // pointing at itself.
            art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
            art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
            art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
        }
        if (MacUtil.isIn(sourceType, new String[]{"dn", "sret"})) {
            art.setValue(currentIndex, "qcId", lookupResult.getValue(i, "qcId"));
        }
        // The later blocks run in order and can overwrite the link columns set above. The last
        // matching block wins: first the source columns, then the re-delivery columns, then
        // soId/soLot, then asnId or ref.
        if (lookupResult.isFieldExist("sourceType") &&
                lookupResult.isFieldExist("sourceId") &&
                lookupResult.isFieldExist("sourceLot")) {
            // All three source columns must exist before they are read. A null source type here
            // would throw on the equals call in the else branch.
            String fromSource = lookupResult.getValueStr(i, "sourceType");
            if (MacUtil.isIn(fromSource, new String[]{"oldso", "consignCo"})) {
                if ("oldso".equals(fromSource)) {
                    art.setValue(currentIndex, "soId", lookupResult.getValue(i, "sourceId"));
                    art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "sourceLot"));
                }
                art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "sourceType"));
                art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "sourceId"));
                art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "sourceLot"));
            } else if (fromSource.equals("aso")) {
                art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "sourceId"));
                art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "sourceLot"));
            }
            if (lookupResult.isFieldExist("reDeliveryType") &&
                    lookupResult.isFieldExist("reDeliveryId") &&
                    lookupResult.isFieldExist("reDeliveryLot")) {
                String refSource = lookupResult.getValueStr(i, "reDeliveryType");
                if (MacUtil.isIn(refSource, new String[]{"oldso", "consignCo"})) {
                    if (refSource.equals("oldso")) {
                        art.setValue(currentIndex, "soId", lookupResult.getValue(i, "reDeliveryId"));
                        art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "reDeliveryLot"));
                    }
                    art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "reDeliveryType"));
                    art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "reDeliveryId"));
                    art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "reDeliveryLot"));
                }
            }
        }
        // An explicit soId/soLot on the lookup row takes priority over any sales order link found
        // earlier.
        if (lookupResult.isFieldExist("soId") && lookupResult.isFieldExist("soLot")) {
            art.setValue(currentIndex, "soId", lookupResult.getValue(i, "soId"));
            art.setValue(currentIndex, "soLot", lookupResult.getValue(i, "soLot"));
        }
        // The ref columns are used only when no explicit asn columns exist.
        if (lookupResult.isFieldExist("asnId") && lookupResult.isFieldExist("asnLot")) {
            art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "asnId"));
            art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "asnLot"));
        } else if (lookupResult.isFieldExist("refType") &&
                lookupResult.isFieldExist("refId") &&
                lookupResult.isFieldExist("refLot")) {
            String refSource = lookupResult.getValueStr(i, "refType");
            if (refSource.equals("aso")) {
                art.setValue(currentIndex, "asnId", lookupResult.getValue(i, "refId"));
                art.setValue(currentIndex, "asnLot", lookupResult.getValue(i, "refLot"));
            } else if (MacUtil.isIn(refSource, new String[]{"oldso", "consignCo"})) {
                art.setValue(currentIndex, "reDeliveryType", lookupResult.getValue(i, "refType"));
                art.setValue(currentIndex, "reDeliveryId", lookupResult.getValue(i, "refId"));
                art.setValue(currentIndex, "reDeliveryLot", lookupResult.getValue(i, "refLot"));
            }
        }
    }

    public void assign_disc(SqlTable discTable) {
        assign_disc(discTable, false);
    }

    /**
     * Adds the given discount and charge rows to the footer discount table, then recalculates. A
     * null table, an empty table or a missing footer component makes this return without changing
     * anything.
     */
    public void assign_disc(SqlTable discTable, boolean isReturn) {
        SqlTable sidisc = getADisc();
        EditTable eTable = (EditTable) WebUtil.findComponent("discFooter");
        if (eTable == null || discTable == null || discTable.size() <= 0) {
            return;
        }
        String accIdLookup = MacWebUtil.getLookupType(eTable, "accId");
        controller.notifyDecorator(ITransactionDecorator.class,
                (given0, given1) -> _lambda$assign_disc$48((ITransactionDecorator) given0, given1),
                new Object[]{discTable});
        // New rows go after the rows already there; an empty table starts at 0.
        int rowIndex = sidisc.size();
        // This local set hides the field of the same name, and it lasts for one call only.
        Set<Long> accList = new HashSet<>();
        for (int i = 1; i <= discTable.size(); i++) {
            // When the footer's load-discount variable is 2, each account id is kept once; a
            // repeated account is loaded again only if its order matches the first row's order,
            // and it is skipped otherwise.
            if (ConvertLib.toInteger(getVariable(getFTName() + "_loadDiscType")) == 2) {
                if (!accList.contains(discTable.getLong(i, "id"))) {
                    accList.add(discTable.getLong(i, "id"));
                } else if (discTable.getLong(i, "orderId") != discTable.getLong(1, "orderId")) {
                    continue;
                }
            }
            // The first source row reuses the last existing footer row when that row has no
            // account yet, so loading never leaves a blank row in the middle of the table.
            if (i == 1 && rowIndex != 0 && sidisc.getLong(rowIndex, "accId") == 0) {
                // the last existing row is still empty, so it is filled instead of adding a new one
            } else {
                // The table model may refuse to add a row; in that case this source row is
                // skipped, and rowIndex keeps pointing at the previous row.
                boolean flag = getTableModel("sidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) {
                    continue;
                }
                rowIndex = eTable.getNewIndex();
            }
            if (discTable.getLong(i, "id") != 0) {
                sidisc.setValue(rowIndex, "accId", discTable.getLong(i, "id"));
                setLookupShow(true, accIdLookup, discTable, i, "");
            }
            sidisc.setString(rowIndex, "aDesc", discTable.getString(i, "desc"));
            sidisc.setString(rowIndex, "accDesc", discTable.getString(i, "accDesc"));
            sidisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
            if (isReturn) {
                // For a return, charge and discount swap sides. Any value other than "charge"
                // becomes "charge", and this setting replaces the one made just above.
                String c_d = discTable.getValueStr(i, "c_d").equals("charge")? "discount" : "charge";
                sidisc.setValue(rowIndex, "c_d", c_d);
            } else
                sidisc.setValue(rowIndex, "c_d", discTable.getValue(i, "c_d"));
            sidisc.setValue(rowIndex, "discRate", discTable.getValue(i, "discRate"));
            double discRate = discTable.getDouble(i, "discRate");
            // A positive rate is applied to the absolute header total, so the amount is never
            // negative. Example: ttlAmt -250.00 at rate 4 gives 10.00, rounded to the amount
            // decimals. A rate of zero or less copies the source amount as it stands.
            if (discRate > 0) {
                sidisc.setValue(rowIndex, "amt", MathLib
                        .round(MathLib.abs(getMainData().getDouble(1, "ttlAmt")) * discRate / 100,
                                getAmtDecimal()));
            } else {
                sidisc.setValue(rowIndex, "amt", discTable.getValue(i, "amt"));
            }
            getTableModel(eTable.getTableName())
                    .assignedLookupData(eTable.getTableName(), rowIndex, discTable, i);
        }
        // A trailing add-row event runs after the loop so the footer ends with an editable blank
        // row; its result is not checked.
        getTableModel("sidisc").triggerTableEvent(eTable, TableAction.ActionType.addRow);
        MacWebUtil.reloadEditTable("discFooter");
        // Totals are recalculated only after every row is filled and the table is reloaded, so all
        // new amounts are included.
        calc_adisc();
        controller.notifyDecorator(ITransactionDecorator.class,
                (given0, given1) -> _lambda$assign_disc$49((ITransactionDecorator) given0, given1), null);
    }

    public void assign_remarks(SqlTable remTable, String remName) {
        SqlTable remtar = getEntity().getData("remtar");
        if (remTable == null || remTable.size() <= 0) {
            return;
        }
        // A load-remark type above zero sorts the source remarks by serial number first, so that
        // row 1 and the merge order follow that sequence.
        int loadRemType = ConvertLib.toInteger(getVariable(getFTName() + "_loadRemType"));
        if (loadRemType > 0 && remTable.isFieldExist("serialNo")) {
            MacSqlTableLib.changeOrder(remTable, "serialNo");
        }
        // The remarks text is copied only when the source table has that column.
        boolean fromSource = remTable.isFieldExist("remarks");
        // Address and shipping fields are always taken from the first source row, so when several
        // sources are loaded, the first one wins.
        remtar.setValue(1, "shipCodeId", remTable.getValue(1, "shipCodeId"));
        if (remTable.isFieldExist("shipCodeCode")) {
            setLookupShow(false, "salesShipCode", remTable, 1, "shipCode");
        }
        remtar.setValue(1, "shipAd1", remTable.getValue(1, "shipAd1"));
        remtar.setValue(1, "shipAd2", remTable.getValue(1, "shipAd2"));
        remtar.setValue(1, "shipAd3", remTable.getValue(1, "shipAd3"));
        remtar.setValue(1, "shipAd4", remTable.getValue(1, "shipAd4"));
        remtar.setValue(1, "telCountry", remTable.getValue(1, "telCountry"));
        remtar.setValue(1, "telArea", remTable.getValue(1, "telArea"));
        remtar.setValue(1, "tel", remTable.getValue(1, "tel"));
        remtar.setValue(1, "fax", remTable.getValue(1, "fax"));
        remtar.setValue(1, "city", remTable.getValue(1, "city"));
        remtar.setValue(1, "country", remTable.getValue(1, "country"));
        remtar.setValue(1, "zipcode", remTable.getValue(1, "zipcode"));
        remtar.setValue(1, "province", remTable.getValue(1, "province"));
        remtar.setValue(1, "email", remTable.getValue(1, "email"));
        remtar.setValue(1, "gpsLong", remTable.getValue(1, "gpsLong"));
        remtar.setValue(1, "gpsLat", remTable.getValue(1, "gpsLat"));
        remtar.setValue(1, "recipient", remTable.getValue(1, "recipient"));
        remtar.setValue(1, "l_C", remTable.getValue(1, "l_C"));
        remtar.setValue(1, "issueBank", remTable.getValue(1, "issueBank"));
        remtar.setValue(1, "buyerNo", remTable.getValue(1, "buyerNo"));
        remtar.setValue(1, "loading", remTable.getValue(1, "loading"));
        remtar.setValue(1, "discharge", remTable.getValue(1, "discharge"));
        remtar.setValue(1, "onAbout", remTable.getValue(1, "onAbout"));
        remtar.setValue(1, "ship", remTable.getValue(1, "ship"));
        remtar.setValue(1, "dest", remTable.getValue(1, "dest"));
        remtar.setValue(1, "manufact", remTable.getValue(1, "manufact"));
        remtar.setValue(1, "origin", remTable.getValue(1, "origin"));
        remtar.setValue(1, "tgw", remTable.getValue(1, "tgw"));
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd1", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd2", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd3", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "remtar", "shipAd4", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "loading", "remtar", "loading", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "discharge", "remtar", "discharge", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "onAbout", "remtar", "onAbout", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "ship", "remtar", "ship", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "dest", "remtar", "dest", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "manufact", "remtar", "manufact", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "origin", "remtar", "origin", 1, 1);
        MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                "tgw", "remtar", "tgw", 1, 1);
        // When the type is 2, these text fields are combined across all source rows with a space
        // between them; otherwise they come only from row 1.
        if (loadRemType == 2) {
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "heading", "remtar",
                    "heading", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "tradeTerm", "remtar",
                    "tradeTerm", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "payTerm", "remtar",
                    "payTerm", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "packing", "remtar",
                    "packing", 1, " ", true);
            MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "shipMark", "remtar",
                    "shipMark", 1, " ", true);
            if (fromSource) {
                MacBeanUtil.setI18nField1vsN(remtar, remTable, remName, "remarks", "remtar",
                        "remarks", 1, " ", true);
            }
        } else {
            remtar.setValue(1, "heading", remTable.getValue(1, "heading"));
            remtar.setValue(1, "tradeTerm", remTable.getValue(1, "tradeTerm"));
            remtar.setValue(1, "payTerm", remTable.getValue(1, "payTerm"));
            remtar.setValue(1, "packing", remTable.getValue(1, "packing"));
            remtar.setValue(1, "shipMark", remTable.getValue(1, "shipMark"));

            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "heading", "remtar", "heading", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "tradeTerm", "remtar", "tradeTerm", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "payTerm", "remtar", "payTerm", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "packing", "remtar", "packing", 1, 1);
            MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                    "shipMark", "remtar", "shipMark", 1, 1);
            if (fromSource) {
                remtar.setValue(1, "remarks", remTable.getValue(1, "remarks"));
                MacBeanUtil.setI18nTextFieldValue(remtar, remTable, remName,
                        "remarks", "remtar", "remarks", 1, 1);
            }
        }
        // Each of these component ids must match a remtar field, or that field's change is not
        // shown on screen.
        WebUtil.update(new String[] { "remtar_shipCodeId", "remtar_shipAd1", "remtar_shipAd2",
                "remtar_shipAd3", "remtar_shipAd4", "remtar_telCountry", "remtar_telArea", "remtar_tel",
                "remtar_fax", "remtar_city", "remtar_country", "remtar_zipcode", "remtar_province",
                "remtar_email", "remtar_gpsLong", "remtar_gpsLat", "remtar_recipient", "remtar_l_C",
                "remtar_issueBank", "remtar_buyerNo", "remtar_heading", "remtar_tradeTerm", "remtar_payTerm",
                "remtar_packing", "remtar_shipMark", "remtar_loading", "remtar_remarks", "remtar_discharge",
                "remtar_onAbout", "remtar_ship", "remtar_dest", "remtar_manufact", "remtar_origin",
                "remtar_tgw" });
    }

    @Override
    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldso", "dn", "sret", "aso", "qc"})) {
            // Sales order discounts are stored in "sodisc"; the other types use their type name
            // followed by "disc".
            String discName = sourceType.equals("oldso") ? "sodisc" : sourceType + "disc";
            // Types not in this list load no discounts.
            handleLoadingDisc(sourceType, lookupSourceIdList, discName);
        }
    }

    @Override
    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
        if (isIn(sourceType, new String[]{"oldso", "dn", "sret", "aso", "qc"})) {
            // The main table and the remark table name are read from the source module's metadata.
            Module module = CawGlobal.getModule(sourceType);
            String mainTableName = module.getMainTable();
            String remName = (String) module.getParam().get("remTable");
            handleLoadingRemarks(sourceType, lookupSourceIdList, mainTableName, remName);
        }
    }

    public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList, String discName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            // Builds a comma-separated id list. For ids 5 and 9 this gives "5,9," and the trailing
            // comma is cut before the query.
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable discTable = TradeQueryUtil
                        .getDiscTable(discName, idList.substring(0, idList.length() - 1));
                // Only sales returns reverse charge and discount.
                assign_disc(discTable, isIn(sourceType, new String[]{"sret"}));
            }
        }
    }

    public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList, String mainTableName,
                                     String remName) {
        if (lookupSourceIdList != null && lookupSourceIdList.size() > 0) {
            String idList = "";
            for (int i = 1; i <= lookupSourceIdList.size(); i++) {
                idList += lookupSourceIdList.getLong(i, "id") + ",";
            }
            if (idList.length() > 0) {
                SqlTable remTable = TradeQueryUtil
                        .getRemarks(mainTableName, remName, idList.substring(0, idList.length() - 1));
                assign_remarks(remTable, remName);
            }
        }
    }

    private void showEarlyPayDisc() {
        boolean showEarlyPay = getMainData().getBoolean(1, "showEarlyPayDisc");
        // When early-payment discount is turned off, the rate is reset to zero so a hidden rate is
        // not kept.
        if (!showEarlyPay) {
            getMainData().setDouble(1, "eDiscRate", 0.0);
        }
        WebUtil.setReadonly(!showEarlyPay, new String[]{getMTName() + "_eDiscRate"});
        WebUtil.update(new String[]{getMTName() + "_eDiscRate"});
    }

    public void updateSummaryUI() {
        WebUtil.update(new String[] {"maintar_ttlAmt", "maintar_ttlCharge", "maintar_ttlDisc", "maintar_amt", "maintar_depoAmt"});
    }

    public void updateReDelivery(ValueChangeEvent vce, int rowIndex) {
        double oldValue = ConvertLib.toDouble(vce.getOldValue());
        double newValue = ConvertLib.toDouble(vce.getNewValue());
        // The sign test uses the rounded product of the old and new values, so it is true only
        // when the quantity changes sign. Example: 3 to -2 gives -6, while 0 to -2 gives 0 and
        // does nothing.
        if (MathLib.round(oldValue * newValue, 2) < 0) {
            boolean status = false;
            // The flag is set only for rows that have a re-delivery link, and only in inventory
            // modules; otherwise the sign change clears it to false.
            if (getMainFooter().getLong(rowIndex, "reDeliveryId") != 0 && ConvertLib.toBoolean(getVariable("isInventoryModule"))) {
                String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
                // The flag can become true only when the row turns negative and its source type is
                // in the re-delivery list; then it follows the trading setting for the business
                // entity.
                if (MacUtil.isIn(sourceType, getReDeliveryType()) && newValue < 0) {
                    status = TradeUtil.getTradingSettingData(getBeId()).getBoolean(1, "reDeliverySret");
                }
            }
            getMainFooter().setValue(rowIndex, "reDelivery", status);
        }
    }

    /**
     * Subclasses or callers may replace this list through the setter; updateReDelivery reads it on
     * every call.
     */
    public String[] getReDeliveryType() {
        return reDeliveryType;
    }

    public void setReDeliveryType(String[] reDeliveryType) {
        this.reDeliveryType = reDeliveryType;
    }
}
