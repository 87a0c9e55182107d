/*
 * Static helpers that open the trading module's dialogs and tidy its footer tables for the current
 * view. Most entry points get their context from WebUtil.getViewController(): the module id and
 * type come from a ModuleController and the business entity id from a FrameController. They pass
 * that context down a chain of overloads, each adding defaults, and the last one builds a
 * CawDialog and shows it. Dialog results come back through DialogCallback instances. These write
 * the chosen values into view variables or footer rows and reload the edit table. The footer
 * clean-up methods delete rows through TableDeleteAdapter conditions and then reload the
 * "mainFooter" component.
 */
package com.zaldator.erp.trdg.bean.util;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.CawBeanUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.interfaces.local.CommonLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-call state. Every method is static, and the only fields are the public default
 * dialog paths that the stock-level overloads fall back on when the caller gives no dialogPath.
 */
public class TradeWebUtil {

    /**
     * Default page for the location stock level dialog, used by the overloads of
     * view_location_stock_level and view_sub_table_location_stock_level that take no dialogPath.
     */
    public static String viewLocPath = "/view/erp/trdg/dialog/viewLocLvl.faces";
    public static String viewLocFaces = "viewLocLvl.faces";
    /**
     * Default page for the available quantity dialog, used by the view_avail_qty overloads that
     * take no dialogPath.
     */
    public static String viewAvailPath = "/view/erp/trdg/dialog/viewAvailLvl.faces";
    public static String viewAvailFaces = "viewAvailLvl.faces";

    /**
     * Returns false if any setup record the module needs is missing, and posts one HTML message
     * per missing record. It checks every condition instead of stopping at the first, so the user
     * sees all the gaps at once. With beId 0 nothing is checked and the result is true.
     */
    public static boolean checkViewStatus(long beId, String moduleName) {
        boolean status = true;

        Map<String, Object> params = new HashMap<>();
        // Serialised as the argument of the openFrame call in each message link, so the opened
        // setup frame gets the same business entity.
        params.put("beId", beId);

        if (beId != 0) {
            // Lot-number and stock settings are only checked for modules that TradeUtil treats as
            // inventory modules for this entity.
            if (TradeUtil.checkInventoryModule(beId, moduleName)) {
                // A missing lot-number setup only counts when lot numbers are in use for the
                // entity.
                if (TradeUtil.getUseLotno(beId) && TradeUtil.getMainLotnoConfTable(beId) == null) {
                    String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                            "<a onclick=\"top.myApp.openFrame('lotnoConf'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                                    + "[" + CawGlobal.getMess("ce01_trdg.lotnoConf") + "]"
                                    + "</a>");
                    MessageUtil.postHtmlMessage(message, false, true);
                    status = false;
                }

                if (TradeUtil.getInventoryConfTable(beId, moduleName) == null) {
                    String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                            "<a onclick=\"top.myApp.openFrame('stkConf'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                                    + "[" + CawGlobal.getMess("ce01_trdg.stockOnConf") + "]"
                                    + "</a>");
                    MessageUtil.postHtmlMessage(message, false, true);
                    status = false;
                }
            }

            // The trading settings record is required for every module, whether or not it is an
            // inventory module.
            SqlTable tradeFile = TradeUtil.getTradingSettingData(beId);
            if (tradeFile == null && beId != 0L) {
                String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                        "<a onclick=\"top.myApp.openFrame('tradingFile'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                                + "[" + CawGlobal.getMess("ce01_trdg.tradingSetting") + "]"
                                + "</a>");
                MessageUtil.postHtmlMessage(message, false, true);
                status = false;
            }

            // Source settings are only needed when the module's business flow defines at least one
            // source type. An empty setting table counts as missing, just like a null one.
            BsFlow flow = BsFlowUtil.getBsFlow(moduleName);
            if (flow != null && flow.getSourceTypeList().size() > 0) {
                SqlTable viewSetting = TradeUtil.getTradeModuleSetting(beId, moduleName);
                if (viewSetting == null || viewSetting.size() == 0) {
                    String message = CawGlobal.getMess("ce01_core.confNotSet").replace("%module%",
                            "<a onclick=\"top.myApp.openFrame('bsFlowSource'," + JSONObject.toJSONString(params).replace("\"", "'") + ")\">"
                                    + "[" + CawGlobal.getMess("ce01_core.bsFlowSource") + "]"
                                    + "</a>");
                    MessageUtil.postHtmlMessage(message, false, true);
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * Opens the price origin dialog with no parameters and no callback, so nothing is processed
     * here when it closes.
     */
    public static void showAskQuPriceDialog() {
        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/askQuPriceOrigin.faces", "askQuPriceOrigin");
        WebUtil.showDialog(dialog);
    }

    /**
     * Same as the full overload with beId 0, which means the trading-setting defaults are not
     * added to the dialog.
     */
    public static void askLoadingOption(final LoadingOption optionImpl, final String module, final String ftName, final String sourceType, final boolean changedFlowType) {
        askLoadingOption(optionImpl, module, ftName, sourceType, changedFlowType, 0L);
    }

    /**
     * Shows the loading-option dialog for one source type, but only if the module's business flow
     * has an item for that source type; otherwise nothing happens. The dialog name is sourceType
     * followed by the implementation's dialog name, so each source type gets its own dialog
     * instance.
     */
    public static void askLoadingOption(final LoadingOption optionImpl, final String module, final String ftName, final String sourceType, final boolean changedFlowType, long beId) {
        BsFlowItem flow = BsFlowUtil.getBsFlowItem(module, sourceType);
        if (flow != null) {
            String dialogPath = optionImpl.getDialogPath();
            String dialogName = sourceType + optionImpl.getDialogName();
            DialogCallback callback = optionImpl.getDialogCallback();
            CawDialog dialog = new CawDialog(dialogPath, dialogName);
            // Outstanding loading is always sent as false. Discount and remarks defaults come from
            // the flow item and may be overridden by the trading setting defaults below.
            dialog.addParam("loadOutstanding", false);
            dialog.addParam("loadDisc", flow.isLoadDisc());
            dialog.addParam("loadRemarks", flow.isLoadRemarks());
            dialog.addParam("sourceType", sourceType);
            // Trading settings are read from row 1 only. They add the dialog's product, quantity,
            // discount, remarks and CIF unit price defaults when the table is not empty.
            if (beId > 0l) {
                SqlTable tradingFile = TradeUtil.getTradingSettingData(beId);

                if (!MacSqlTableLib.isEmptyTable(tradingFile)) {
                    dialog.addParam("proOption", tradingFile.getBoolean(1, "loadPro"));
                    dialog.addParam("outQtyOption", tradingFile.getInteger(1, "loadProOption"));

                    dialog.addParam("discOption", tradingFile.getBoolean(1, "loadDisc"));
                    dialog.addParam("discType", tradingFile.getInteger(1, "loadDiscOption"));

                    dialog.addParam("remarksOption", tradingFile.getBoolean(1, "loadRem"));
                    dialog.addParam("remType", tradingFile.getInteger(1, "loadRemOption"));

                    dialog.addParam("cifupOption", tradingFile.getBoolean(1, "loadCifUp"));
                }
            }

            // Runs after the standard parameters are set, so the implementation can add its own
            // parameters or overwrite any of them before the dialog is shown.
            optionImpl.additionOption(dialog);
            // A callback supplied by the implementation replaces the default one completely, and
            // in that case handleLoadingOption is not run here.
            if (callback != null) {
                dialog.setCallback(callback);
            } else {
                dialog.setCallback(new DialogCallback() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public void processAction(CawDialog dialog) {
                        // A closed dialog with no result is handled as an empty map. Every option
                        // is then false, which leads to updateMainFooterBySourceId(null, ...).
                        if (dialog.getReturn().getResult() != null) {
                            Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                            handleLoadingOption(optionImpl, retMap, module, sourceType, ftName, changedFlowType);
                        } else {
                            handleLoadingOption(optionImpl, new HashMap<String, Object>(), module, sourceType, ftName, changedFlowType);
                        }

                    }
                });

            }
            WebUtil.showDialog(dialog);
        }
    }


    /**
     * Turns the loading-option dialog's result map into view variables named ftName + "_" +
     * option, then decides what to load. Product loading takes priority: if proOption is true, the
     * product lookup dialog opens and the discount and remarks options are not acted on here.
     */
    private static void handleLoadingOption(LoadingOption optionImpl, Map<String, Object> retMap, String module, String sourceType, String ftName, boolean changedFlowType) {
        boolean loadPro = false;
        boolean loadDisc = false;
        boolean loadRemarks = false;

        boolean loadOutQty = false;
        int loadDiscType = 0;
        int loadRemType = 0;

        // Keys are matched to the parameter names that askLoadingOption sends. Unknown keys are
        // still stored, as strings, under ftName + "_" + key.
        for (String var : retMap.keySet()) {
            if (var.equals("proOption")) {
                loadPro = ConvertLib.toBoolean(retMap.get(var));
                WebUtil.getViewController().setVariable(ftName + "_loadPro", loadPro);
            } else if (var.equals("discOption")) {
                loadDisc = ConvertLib.toBoolean(retMap.get(var));
                WebUtil.getViewController().setVariable(ftName + "_loadDisc", loadDisc);
            } else if (var.equals("remarksOption")) {
                loadRemarks = ConvertLib.toBoolean(retMap.get(var));
                WebUtil.getViewController().setVariable(ftName + "_loadRemarks", loadRemarks);
            } else if (var.equals("outQtyOption")) {
                // Quantity loading is on only when the option value converts to 1. For example, 0
                // or 2 both give false.
                loadOutQty = ConvertLib.toInteger(retMap.get(var)) == 1;
                WebUtil.getViewController().setVariable(ftName + "_loadOutQty", loadOutQty);
            } else if (var.equals("discType")) {
                loadDiscType = ConvertLib.toInteger(retMap.get(var));
                WebUtil.getViewController().setVariable(ftName + "_loadDiscType", loadDiscType);
            } else if (var.equals("remType")) {
                loadRemType = ConvertLib.toInteger(retMap.get(var));
                WebUtil.getViewController().setVariable(ftName + "_loadRemType", loadRemType);
            } else {
                WebUtil.getViewController().setVariable(ftName + "_" + var, ConvertLib.toString(retMap.get(var)));
            }
        }

        // With all three options off, the main footer is refreshed from a null source id instead
        // of loading anything.
        if (!loadPro && !loadDisc && !loadRemarks) {
            optionImpl.updateMainFooterBySourceId(null, changedFlowType);
        } else {
            if (!loadPro) {
                if (loadDisc) {
                    // Discount and remarks are loaded from the source lookup list that the view
                    // keeps under ftName + "_sourceId_lookupList". The cast assumes the variable
                    // holds a SqlTable.
                    optionImpl.handleLoadingDisc(sourceType, (SqlTable) WebUtil.getViewController().getVariable(ftName + "_sourceId_lookupList"));
                }
                if (loadRemarks) {
                    optionImpl.handleLoadingRemarks(sourceType, (SqlTable) WebUtil.getViewController().getVariable(ftName + "_sourceId_lookupList"));
                }
            } else {
                handleLoadingProOption(module, ftName, sourceType, changedFlowType);
            }
        }
    }

    /**
     * Opens the multi-select table lookup for products, using the lookup type that the business
     * flow maps to this module and source type. The dialog name is ftName + "_proId_" +
     * lookupType. The beId parameter is the frame's entity, or 0 when the view is not a
     * FrameController.
     */
    public static void handleLoadingProOption(String module, String ftName, String sourceType, boolean changedFlowType) {
        String lookupType = BsFlowUtil.getSourceKeyLookupType(module, sourceType);

        CawDialog dialog = new CawDialog("/view/dialog/tablelookup.faces", ftName + "_proId_" + lookupType);
        dialog.addParam("lookupType", lookupType);
        dialog.addParam("multiSelect", true);
        dialog.addParam("selectAll", true);
        dialog.addParam("searchable", true);
        dialog.addParam("sortable", true);
        dialog.addParam("selectStatus", "selectStatus");
        dialog.addParam("sourceId", "mainFooter_proId_lookupType");

        if (WebUtil.getViewController() instanceof FrameController) {
            dialog.addParam("beId", ((FrameController) WebUtil.getViewController()).getBeId());
        } else {
            dialog.addParam("beId", 0);
        }

        // Sends the current Faces view state along with the dialog parameters.
        dialog.addParam("pvs", FacesUtil.getViewState());

        WebUtil.showDialog(dialog);
    }

    /**
     * Uses a default JSON parameter of {"removedDup":false} when the caller gives none.
     */
    public static void handleSalesRefcode(boolean showDialog, long beId, long cusId, Date tDate, String descOrigin, SqlTable footerTable, List<Integer> rowIndexs, String editTableId) {
        JSONObject json = new JSONObject();
        json.put("removedDup", false);
        handleSalesRefcode(showDialog, beId, cusId, tDate, descOrigin, footerTable, rowIndexs, editTableId, json.toString());
    }

    public static void handleSalesRefcode(boolean showDialog, long beId, long cusId, Date tDate, String descOrigin, SqlTable footerTable, List<Integer> rowIndexs, String editTableId, String jsonParam) {
        // Calls the full overload with no main table and an empty footer name and description
        // origin, which makes handleRefCode fill only the refCode column.
        handleSalesRefcode(showDialog, beId, cusId, tDate, descOrigin, null, footerTable, "", rowIndexs, editTableId, jsonParam);
    }

    /**
     * Fetches the customer's latest sales reference codes for the given footer rows, then hands
     * them to handleRefCode with isCus true.
     */
    public static void handleSalesRefcode(boolean showDialog, long beId, long cusId, Date tDate, String descOrigin, SqlTable mainTable, SqlTable footerTable, String footerName, List<Integer> rowIndexs, String editTableId, String jsonParam) {
        SqlTable refCode = TradeQueryUtil.getLastSalesRefCode(jsonParam, beId, cusId, tDate, descOrigin, footerTable, rowIndexs);
        handleRefCode(true, showDialog, descOrigin, editTableId, mainTable, footerTable, footerName, rowIndexs, refCode);
    }

    /**
     * Purchase counterpart of handleSalesRefcode, with the same default JSON parameter
     * {"removedDup":false}.
     */
    public static void handlePurchaseRefcode(boolean showDialog, long beId, long venId, Date tDate, String descOrigin, SqlTable footerTable, List<Integer> rowIndexs, String editTableId) {
        JSONObject json = new JSONObject();
        json.put("removedDup", false);
        handlePurchaseRefcode(showDialog, beId, venId, tDate, descOrigin, footerTable, rowIndexs, editTableId, json.toString());
    }

    public static void handlePurchaseRefcode(boolean showDialog, long beId, long venId, Date tDate, String descOrigin, SqlTable footerTable, List<Integer> rowIndexs, String editTableId, String jsonParam) {
        handlePurchaseRefcode(showDialog, beId, venId, tDate, descOrigin, null, footerTable, "", rowIndexs, editTableId, jsonParam);
    }

    /**
     * Fetches the vendor's latest purchase reference codes and hands them to handleRefCode with
     * isCus false.
     */
    public static void handlePurchaseRefcode(boolean showDialog, long beId, long venId, Date tDate, String descOrigin, SqlTable mainTable, SqlTable footerTable, String footerName, List<Integer> rowIndexs, String editTableId, String jsonParam) {
        SqlTable refCode = TradeQueryUtil.getLastPurchaseRefCode(jsonParam, beId, venId, tDate, descOrigin, footerTable, rowIndexs);
        handleRefCode(false, showDialog, descOrigin, editTableId, mainTable, footerTable, footerName, rowIndexs, refCode);
    }

    /**
     * Passes an empty descOrigin and a null main table, so only the refCode column is filled and
     * no description copy is made.
     */
    public static void handleRefCode(boolean isCus, boolean showDialog, String editTableId, SqlTable footerTable, List<Integer> rowIndexs, SqlTable refCodeTable) {
        handleRefCode(isCus, showDialog, "", editTableId, null, footerTable, "", rowIndexs, refCodeTable);
    }

    /**
     * Fills in blank reference codes on the given footer rows from refCodeTable, matching rows by
     * proId. When a product has more than one candidate and showDialog is true, the candidates go
     * into a choice dialog instead. When descOrigin is CUSREF or VENREF, the whole matched
     * reference row is copied into the footer row through TradeBeanUtil.efe_mainfooter_desc
     * instead of just its code. Returns at once if there are no candidates.
     */
    public static void handleRefCode(boolean isCus, boolean showDialog, String descOrigin, String editTableId, SqlTable mainTable, SqlTable footerTable, String footerName, List<Integer> rowIndexs, SqlTable refCodeTable) {
        if (refCodeTable == null || refCodeTable.size() == 0) {
            return;
        }

        // For example, descOrigin "" or "PRO" gives true and only the code is written, while
        // "CUSREF" gives false and the description is copied.
        boolean refCodeOnly = !MacUtil.isIn(descOrigin, new String[]{"CUSREF", "VENREF"});

        // Groups the footer row indexes that still need a code by product. Rows that already have
        // a refCode are skipped, so existing codes are never overwritten.
        Map<Long, List<Integer>> proMap = new HashMap<>();
        for (int rec : rowIndexs) {
            String refCode = footerTable.getValueStr(rec, "refCode");
            if (!StringLib.isEmpty(refCode)) {
                continue;
            }

            long proId = footerTable.getLong(rec, "proId");

            List<Integer> recList = ListLib.newList();
            if (proMap.containsKey(proId)) {
                recList = proMap.get(proId);
            }

            recList.add(rec);
            proMap.put(proId, recList);
        }

        // Nothing to do when every requested footer row already has a code.
        if (proMap.size() == 0) {
            return;
        }

        boolean dupExists = false;
        // Dialog candidate table: same columns as refCodeTable plus a "selected" flag. The first
        // candidate of each product is preselected.
        SqlTable tempTable = refCodeTable.genEmptyCopy();
        tempTable.addField(new SqlTableField("selected", Boolean.class));

        // refCodeMap keeps the distinct codes per product, and refIndexMap keeps every
        // refCodeTable row index per product. dupExists becomes true as soon as any product
        // appears in more than one candidate row, even if the codes are the same.
        Map<Long, List<String>> refCodeMap = new HashMap<>();
        Map<Long, List<Integer>> refIndexMap = new HashMap<>();
        for (int rec : refCodeTable) {
            String refCode = refCodeTable.getValueStr(rec, "refCode");
            if (StringLib.isEmpty(refCode)) {
                continue;
            }

            long proId = refCodeTable.getLong(rec, "proId");

            List<String> codeList = ListLib.newList();
            List<Integer> recList = ListLib.newList();

            if (refCodeMap.containsKey(proId)) {
                codeList = refCodeMap.get(proId);
                recList = refIndexMap.get(proId);
                dupExists = true;
            }

            // Two rows with the same code for one product give a code list of size 1, so that
            // product is filled directly even when dupExists is true.
            if (!codeList.contains(refCode)) {
                codeList.add(refCode);
            }

            recList.add(rec);

            refCodeMap.put(proId, codeList);
            refIndexMap.put(proId, recList);
        }

//show duplicate refcode dialog
        if (dupExists && showDialog) {
            // Example: footer rows 1 and 2 have proId 10 and a blank code, and candidates are
            // (10,"A"), (10,"B"), (20,"C"). Product 20 is skipped because no footer row needs it.
            // Product 10 has two codes, so tempTable gets (10,"A",selected) and (10,"B") for the
            // dialog.
            for (long proId : refCodeMap.keySet()) {
                if (!proMap.containsKey(proId)) {
                    continue;
                }

                if (refCodeOnly) {
                    List<String> refList = refCodeMap.get(proId);
                    if (refList.size() == 1) {
                        String refCode = refList.get(0);

                        List<Integer> recList = proMap.get(proId);
                        for (int rec : recList) {
                            // Footer rows are 1-based, so an index up to size() is an existing
                            // row.
                            if (footerTable.size() >= rec) {
                                footerTable.setValue(rec, "refCode", refCode);
                            }
                        }
                    } else {
                        int count = 0;
                        for (String refCode : refList) {
                            int i = tempTable.addRow();
                            if (count == 0) {
                                tempTable.setValue(i, "selected", true);
                            }
                            tempTable.setValue(i, "proId", proId);
                            tempTable.setValue(i, "refCode", refCode);
                            count++;
                        }
                    }
                } else {
                    // In description mode, products are told apart by candidate rows rather than
                    // codes. A single row is copied directly; several rows are copied into
                    // tempTable for the user to choose from.
                    List<Integer> indexList = refIndexMap.get(proId);
                    if (indexList.size() == 1) {
                        int index = indexList.get(0);

                        List<Integer> recList = proMap.get(proId);
                        for (int rec : recList) {
                            if (footerTable.size() >= rec) {
                                TradeBeanUtil.efe_mainfooter_desc(mainTable, footerTable, footerName, rec, refCodeTable, index);
                            }
                        }
                    } else {
                        int count = 0;
                        for (int index : indexList) {
                            int i = SqlTableLib.copyRow(index, refCodeTable, tempTable);
                            if (count == 0) {
                                tempTable.setValue(i, "selected", true);
                            }
                            count++;
                        }
                    }
                }
            }
        } else {
            // With no duplicates, or with the dialog turned off, each product takes its first code
            // or first candidate row, in refCodeTable order.
            for (long proId : refCodeMap.keySet()) {
                if (!proMap.containsKey(proId)) {
                    continue;
                }

                List<Integer> recList = proMap.get(proId);
                for (int rec : recList) {
                    if (footerTable.size() >= rec) {
                        if (refCodeOnly) {
                            footerTable.setValue(rec, "refCode", refCodeMap.get(proId).get(0));
                        } else {
                            int index = refIndexMap.get(proId).get(0);
                            TradeBeanUtil.efe_mainfooter_desc(mainTable, footerTable, footerName, rec, refCodeTable, index);
                        }
                    }
                }
            }
        }

//show dialog
        if (tempTable.size() > 0) {
            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/chooseRefcode.faces", "trdgChooseRefcode");
            dialog.addParam("isCusRef", isCus);
            dialog.addParam("refCodeOnly", refCodeOnly);
            dialog.addParam("refCodeTable", tempTable);
            dialog.setCallback(new DialogCallback() {
                private static final long serialVersionUID = 1L;

                @Override
                public void processAction(CawDialog dialog) {
                    if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                        // The result maps proId to the chosen code in code mode, or to the chosen
                        // row index in description mode. That index is converted to an integer and
                        // refers to tempTable, not refCodeTable, because the dialog lists the
                        // copied rows.
                        Map<Long, String> retMap = (Map<Long, String>) dialog.getReturn().getResult();
                        if (retMap != null && retMap.size() > 0) {
                            for (long proId : retMap.keySet()) {

                                if (refCodeOnly) {
                                    String refCode = retMap.get(proId);
                                    if (proMap.containsKey(proId)) {
                                        List<Integer> recList = proMap.get(proId);
                                        for (int rec : recList) {
                                            if (footerTable.size() >= rec) {
                                                footerTable.setValue(rec, "refCode", refCode);
                                            }
                                        }
                                    }
                                } else {
                                    int index = ConvertLib.toInteger(retMap.get(proId));
                                    if (proMap.containsKey(proId)) {
                                        List<Integer> recList = proMap.get(proId);
                                        for (int rec : recList) {
                                            if (footerTable.size() >= rec) {
                                                TradeBeanUtil.efe_mainfooter_desc(mainTable, footerTable, footerName, rec, tempTable, index);
                                            }
                                        }
                                    }
                                }

                            }

                            // The table is only reloaded after a non-empty OK result. The direct
                            // fills above change footerTable without reloading here.
                            MacWebUtil.reloadEditTable(editTableId);
                        }
                    }
                }
            });

            WebUtil.showDialog(dialog);
        }
    }

    /**
     * Uses row 0, which makes the full overload read the selected row from the "selrow" request
     * parameter.
     */
    public static void view_location_stock_level(String... paramList) {
        view_location_stock_level(0, paramList);
    }

    /**
     * Maps 1 to 4 positional arguments onto tableName, lookup type, product field and unit field,
     * in that order. Any other count keeps the defaults with an empty tableName. For example,
     * ("mainFooter","pro2") gives table mainFooter, lookup type pro2, and fields proId and unitId.
     */
    public static void view_location_stock_level(int rowIndex, String... paramList) {
        String tableName = "";
        String proLookupType = "pro";
        String profield = "proId";
        String unitfield = "unitId";
        switch (paramList.length) {
            case 1:
                tableName = paramList[0];
                break;
            case 2:
                tableName = paramList[0];
                proLookupType = paramList[1];
                break;
            case 3:
                tableName = paramList[0];
                proLookupType = paramList[1];
                profield = paramList[2];
                break;
            case 4:
                tableName = paramList[0];
                proLookupType = paramList[1];
                profield = paramList[2];
                unitfield = paramList[3];
                break;
        }
        view_location_stock_level(rowIndex, tableName, proLookupType, profield, unitfield, false);
    }

    public static void view_location_stock_level(int rowIndex, String tableName, String proLookupType, String profield, String unitfield, boolean maxDeci) {
        view_location_stock_level(rowIndex, tableName, proLookupType, profield, unitfield, maxDeci, viewLocPath);
    }

    /**
     * Gets the data table, record id and module type when the view is a ModuleController, and the
     * entity id when it is a FrameController. If neither applies, the table is null and the ids
     * are 0, so the dialog opens with no product.
     */
    public static void view_location_stock_level(int rowIndex, String tableName, String proLookupType, String profield, String unitfield, boolean maxDeci, String dialogPath) {
        SqlTable myTable = null;
        Long id = 0L;
        Long beId = 0L;
        String tranType = "";
        if (WebUtil.getViewController() instanceof ModuleController) {
            myTable = CawBeanUtil.getModuleEntity().getData(tableName);
            id = ((ModuleController) WebUtil.getViewController()).getId();
            tranType = CawBeanUtil.getModuleEntity().getModuleType();
        }
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController) WebUtil.getViewController()).getBeId();
        }
        view_location_stock_level(rowIndex, myTable, tableName, proLookupType, profield, unitfield, tranType, id, beId, maxDeci, dialogPath);
    }

    /**
     * Works out the product, unit and lookup DTO for one 1-based footer row and the as-at date
     * from TradeUtil.getViewLvlAsAt. A rowIndex of 0 means use the "selrow" request parameter, and
     * Integer.parseInt throws NumberFormatException if that value is not an integer.
     */
    public static void view_location_stock_level(int rowIndex, SqlTable footer, String tableName, String proLookupType, String profield, String unitfield, String tranType, Long tranId, Long beId, boolean maxDeci, String dialogPath) {
        Long myProId = 0L;
        StLookupDto proDto = new StLookupDto();
        Long myUnitId = 0L;
        Date myDate = TradeUtil.getViewLvlAsAt(beId);
        if (rowIndex == 0 && FacesUtil.getRequestParamMap().containsKey("selrow")) {
            rowIndex = Integer.parseInt(FacesUtil.getRequestParamMap().get("selrow"));
        }
        // Row data is only read when the footer has rows and the index is positive; otherwise
        // product and unit stay 0 with an empty DTO. An empty unitfield skips the unit lookup.
        if (footer != null && footer.size() > 0 && rowIndex > 0) {
            myProId = footer.getLong(rowIndex, profield);
            if (!unitfield.equals("")) {
                myUnitId = footer.getLong(rowIndex, unitfield);
            }
            proDto = MacWebUtil.getTableModel(tableName).getLookupDto(proLookupType, myProId);
        }
        view_location_stock_level(myDate, myProId, myUnitId, MacJSONUtil.objectToJson(proDto), tranType, tranId, beId, maxDeci, dialogPath);
    }

    public static void view_location_stock_level(Date asAt, Long proId, Long unitId, String proDto, String tranType, Long tranId, Long beId, boolean maxDeci, String dialogPath) {
        // Any DTO string that is not shaped like a JSON object, including null and empty strings,
        // is replaced by the JSON of an empty StLookupDto before it is sent to the dialog.
        if (proDto == null || proDto.isEmpty() || !proDto.startsWith("{") || !proDto.endsWith("}")) {
            proDto = MacJSONUtil.objectToJson(new StLookupDto());
        }

        // The date is sent as a string produced by DateLib.dateToString, not as a Date.
        CawDialog dialog = new CawDialog(dialogPath, "viewLocLvl");
        dialog.addParam("myProId", proId);
        dialog.addParam("myProDto", proDto);
        dialog.addParam("myUnitId", unitId);
        dialog.addParam("myDate", DateLib.dateToString(asAt));
        dialog.addParam("maxDeci", maxDeci);
        dialog.addParam("tranType", tranType);
        dialog.addParam("tranId", tranId);
        dialog.addParam("beId", beId);
        WebUtil.showDialog(dialog);
    }

    /**
     * Maps 1 to 3 positional arguments onto tableName, lookup type and product field. Any other
     * count keeps the defaults with an empty tableName. Non-approved quantities are included by
     * default.
     */
    public static void view_avail_qty(String... param) {
        String tableName = "";
        String proLookupType = "pro";
        String profield = "proId";
        switch (param.length) {
            case 1:
                tableName = param[0];
                break;
            case 2:
                tableName = param[0];
                proLookupType = param[1];
                break;
            case 3:
                tableName = param[0];
                proLookupType = param[1];
                profield = param[2];
                break;
        }
        view_avail_qty(tableName, proLookupType, profield, true);
    }

    public static void view_avail_qty(String tableName, String proLookupType, String profield, boolean includeNonApv) {
        view_avail_qty(tableName, proLookupType, profield, includeNonApv, viewAvailPath);
    }

    /**
     * Resolves the table, record id, module type and entity id from the current view controller,
     * in the same way as view_location_stock_level.
     */
    public static void view_avail_qty(String tableName, String proLookupType, String profield, boolean includeNonApv, String dialogPath) {
        SqlTable myTable = null;
        Long id = 0L;
        Long beId = 0L;
        String tranType = "";
        if (WebUtil.getViewController() instanceof ModuleController) {
            myTable = CawBeanUtil.getModuleEntity().getData(tableName);
            id = ((ModuleController) WebUtil.getViewController()).getId();
            tranType = CawBeanUtil.getModuleEntity().getModuleType();
        }
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController) WebUtil.getViewController()).getBeId();
        }
        view_avail_qty(myTable, tableName, proLookupType, profield, tranType, id, beId, includeNonApv, dialogPath);
    }

    /**
     * Always reads the selected row from the "selrow" request parameter, since there is no row
     * argument; when it is absent the row is 0 and no product is read. The as-at date is
     * DateLib.getMaxDate(), so availability is not cut off by date.
     */
    public static void view_avail_qty(SqlTable footer, String tableName, String proLookupType, String profield, String tranType, Long tranId, Long beId, boolean includeNonApv, String dialogPath) {
        Long myProId = 0L;
        StLookupDto proDto = new StLookupDto();
        Date myDate = DateLib.getMaxDate();
        int rowIndex = 0;
        if (FacesUtil.getRequestParamMap().containsKey("selrow")) {
            rowIndex = Integer.parseInt(FacesUtil.getRequestParamMap().get("selrow"));
        }
        if (footer != null && footer.size() > 0 && rowIndex > 0) {
            myProId = footer.getLong(rowIndex, profield);
            proDto = MacWebUtil.getTableModel(tableName).getLookupDto(proLookupType, myProId);
        }
        view_avail_qty(myDate, myProId, MacJSONUtil.objectToJson(proDto), includeNonApv, tranType, tranId, beId, dialogPath);
    }

    public static void view_avail_qty(Date asAt, Long proId, String proDto, boolean includeNonApv, String tranType, Long tranId, Long beId, String dialogPath) {
        // Replaces a DTO string that is not shaped like a JSON object with an empty StLookupDto's
        // JSON, as the location view does.
        if (proDto == null || proDto.isEmpty() || !proDto.startsWith("{") || !proDto.endsWith("}")) {
            proDto = MacJSONUtil.objectToJson(new StLookupDto());
        }

        CawDialog dialog = new CawDialog(dialogPath, "viewAvailLvl");
        dialog.addParam("myProId", proId);
        dialog.addParam("myProDto", proDto);
        dialog.addParam("myDate", DateLib.dateToString(asAt));
        dialog.addParam("includeNonApv", includeNonApv);
        dialog.addParam("tranType", tranType);
        dialog.addParam("tranId", tranId);
        dialog.addParam("beId", beId);
        WebUtil.showDialog(dialog);
    }

    /**
     * Same as the full overload with an empty JSON parameter object.
     */
    public static void edit_lotno_table(String compId, String footerName, String lotnoName, Long beId, String menuCode, String keyCode, String tDate,
                                        int rowIndex, String footerKey, Long proId, Long locId, Long alocId, Long unitId, Double qty,
                                        SqlTable subLotno, Boolean soleLotno, String sourceType, Long sourceId, Long tranId,
                                        Boolean showLotnowpos, Boolean showLotnownz) {
        edit_lotno_table(compId, footerName, lotnoName, beId, menuCode, keyCode, tDate, rowIndex, footerKey, proId, locId, alocId, unitId, qty, subLotno, soleLotno, sourceType, sourceId,
                tranId, showLotnowpos, showLotnownz, new JSONObject());
    }

    public static void edit_lotno_table(String compId, String footerName, String lotnoName, Long beId, String menuCode, String keyCode, String tDate,
                                        int rowIndex, String footerKey, Long proId, Long locId, Long alocId, Long unitId, Double qty,
                                        SqlTable subLotno, Boolean soleLotno, String sourceType, Long sourceId, Long tranId,
                                        Boolean showLotnowpos, Boolean showLotnownz, JSONObject jsonParam) {

        // Opens the lot-number editor for one footer row. The row's current lot data is sent as
        // JSON, and the unit code is looked up from unitId.
        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/editLotno.faces", "lotNoTable");

        // lotnoName is sent both as a request parameter and as a dialog parameter.
        dialog.addRequestParam("lotnoName", lotnoName);
        dialog.addParam("compId", compId);
        dialog.addParam("footerName", footerName);
        dialog.addParam("lotnoName", lotnoName);
        dialog.addParam("beId", beId);
        dialog.addParam("menuCode", menuCode);
        // The module name is derived from the menu code and not passed in separately.
        dialog.addParam("module", MacUtil.getModuleName(menuCode));
        dialog.addParam("keyCode", keyCode);
        dialog.addParam("rowIndex", rowIndex);
        dialog.addParam("footerKey", footerKey);
        dialog.addParam("proId", proId);
        dialog.addParam("locId", locId);
        dialog.addParam("alocId", alocId);
        dialog.addParam("unitId", unitId);
        dialog.addParam("unitCode", StLookupLib.getDto("proUnit", unitId).getCode());
        dialog.addParam("qty", qty);

        dialog.addParam("tDate", tDate);
        dialog.addParam("data", MacJSONUtil.objectToJson(subLotno));
        dialog.addParam("soleLotno", soleLotno);
        dialog.addParam("sourceType", sourceType);
        dialog.addParam("sourceId", sourceId);
        dialog.addParam("tranId", tranId);

        dialog.addParam("showLotnowpos", showLotnowpos);
        dialog.addParam("showLotnownz", showLotnownz);

        // jsonParam must not be null here, because toJSONString is called on it without a check.
        dialog.addParam("jsonParam", jsonParam.toJSONString());

        WebUtil.showDialog(dialog);

    }

    /**
     * Clears footer rows and then fires an addRow event on the "mainFooter" component. Nothing
     * happens if that component is not found on the page. With delProSource true, or when the
     * footer has no sourceType column, the whole table model is cleared.
     */
    public static void clearMainFooter(String mainFooterName, SqlTable mainFooter, boolean delProSource) {
        EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
        if (eTable != null) {
            if (delProSource) {
                MacWebUtil.getTableModel(mainFooterName).clear();
            } else {
                // When delProSource is false, rows typed "pro" that have a non-zero product are
                // the ones the condition returns false for. All other rows match it.
                if (mainFooter.isFieldExist("sourceType")) {
                    ITableDelete delete = new TableDeleteAdapter(mainFooter) {
                        @Override
                        public boolean condition() {
                            return !src.getValueStr(srcRow, "sourceType").equals("pro") || src.getLong(srcRow, "proId") == 0l;
                        }
                    };
                    delete.action();
                } else {
                    MacWebUtil.getTableModel(mainFooterName).clear();
                }
            }

            // The addRow event is fired after the clearing on every path, so the edit table gets
            // its usual new-row handling after being emptied or pruned.
            MacWebUtil.getTableModel(mainFooterName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    /**
     * Targets footer rows that came from a client: the condition matches rows whose sourceCliId is
     * greater than 0. Without a sourceCliId column, the whole table model is cleared instead. Does
     * nothing if "mainFooter" is not on the page.
     */
    public static void clearUnmatchCliFooter(String mainFooterName, SqlTable mainFooter) {
        EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
        if (eTable != null) {
            if (mainFooter.isFieldExist("sourceCliId")) {
                ITableDelete delete = new TableDeleteAdapter(mainFooter) {
                    @Override
                    public boolean condition() {
                        return src.getLong(srcRow, "sourceCliId") > 0l;
                    }
                };
                delete.action();
            } else {
                MacWebUtil.getTableModel(mainFooterName).clear();
            }
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    /**
     * Removes footer rows whose source belongs to a client other than the document's client or its
     * group companies. The client column is cusId when mainData has it, otherwise venId, read from
     * row 1. A client id of 0 or less falls back to the two-argument overload.
     */
    public static void clearUnmatchCliFooter(String moduleName, SqlTable mainData, String mainFooterName, SqlTable mainFooter, final boolean loadGpCoData) {
        final String cliIdField = mainData.isFieldExist("cusId") ? "cusId" : "venId";
        long cliId = mainData.getLong(1, cliIdField);

        if (cliId > 0) {
            // The allowed ids are a comma-separated string from getGpCoData. Matching is done on
            // the string form of the ids.
            String cliIds = getGpCoData(mainData, mainData.getLong(1, cliIdField), loadGpCoData);
            final List<String> cliIdList = Arrays.asList(cliIds.trim().split(","));

            EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
            if (eTable != null) {
                if (mainFooter.isFieldExist("sourceCliId")) {
                    ITableDelete delete = new TableDeleteAdapter(mainFooter) {
                        @Override
                        public boolean condition() {
                            // Rows with no source client (0 or less) are kept. Other rows match
                            // when their client id is not in the group list.
                            return src.getLong(srcRow, "sourceCliId") > 0 && !cliIdList.contains(src.getValueStr(srcRow, "sourceCliId"));
                        }
                    };
                    delete.action();
                } else {
                    // Without a sourceCliId column, the client of each source document is fetched
                    // and keyed as sourceType + "^v^" + sourceId. If the same key appears more
                    // than once, the first row's client is kept.
                    CommonLocal commonEJB = TrdgEJBLib.getCommonEJB();
                    SqlTable sourceCli = commonEJB.get_source_cli(mainData.getLong(1, "beId"), moduleName, mainFooter, cliIdField);
                    Map<String, String> sourceCliMap = new HashMap<>();
                    if (sourceCli != null && sourceCli.size() > 0) {
                        for (int i : sourceCli) {
                            String sourceType = sourceCli.getValueStr(i, "sourceType");
                            long sourceId = sourceCli.getLong(i, "sourceId");
                            long sourceCliId = sourceCli.getLong(i, "sourceCliId");

                            String key = sourceType + "^v^" + sourceId;
                            if (!sourceCliMap.containsKey(key)) {
                                sourceCliMap.put(key, sourceCliId + "");
                            }
                        }
                    }

                    final BsFlow flow = BsFlowUtil.getBsFlow(moduleName);

                    ITableDelete delete = new TableDeleteAdapter(mainFooter) {
                        @Override
                        public boolean condition() {
                            String sourceType = src.getValueStr(srcRow, "sourceType");
                            // Rows from the flow's skip module never match, so they are always
                            // kept.
                            if (flow != null && flow.getSkipModule().equals(sourceType)) {
                                return false;
                            }

                            long sourceId = src.getLong(srcRow, "sourceId");
                            String key = sourceType + "^v^" + sourceId;
                            String sourceCliStr = ConvertLib.toString(sourceCliMap.get(key));
                            return !cliIdList.contains(sourceCliStr);
                        }
                    };
                    delete.action();
                }

                MacWebUtil.reloadEditTable("mainFooter");
            }
        } else {
            clearUnmatchCliFooter(mainFooterName, mainFooter);
        }
    }

    /**
     * Clears the table model named by the module's "multiFlowTable" parameter. The addRow event is
     * fired only when the "multiFlowTable" component is on the page, but the reload is always
     * requested once the model exists.
     */
    public static void clearFlowTable(String moduleName) {
        Module module = CawGlobal.getModule(moduleName);
        if (module != null && module.getParam().containsKey("multiFlowTable")) {
            EditTableModel model = MacWebUtil.getTableModel(module.getParam().get("multiFlowTable"));
            if (model != null) {
                model.clear();
                EditTable eTable = (EditTable) WebUtil.findComponent("multiFlowTable");
                if (eTable != null) {
                    model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                }
                MacWebUtil.reloadEditTable("multiFlowTable");
            }
        }
    }

    /**
     * Returns the client ids of the client's group as stored in the first row's cliId column,
     * which callers split on commas. With no group data, returns just the given id, for example
     * "42".
     */
    public static String getGpCoData(SqlTable mainTable, long cliId, boolean loadGpCoData) {
        String cliType = mainTable.isFieldExist("cusId") ? "cus" : "ven";
        SqlTable gpCoData = ErpQueryUtil.getGroupCliData(cliType, cliId, loadGpCoData);
        if (gpCoData != null && gpCoData.size() > 0) {
            return gpCoData.getString(1, "cliId");
        } else {
            return String.valueOf(cliId);
        }
    }

    /**
     * check if the rows of the table refer to more than one client (group company)
     */
    public static boolean multiGpCoData(SqlTable table, String field, boolean loadGpCoData) {
        return multiGpCoData(table, field, loadGpCoData, true);
    }

    /**
     * Takes the client group of the first row that counts, then returns true as soon as any other
     * counted row's client is outside that group. Returns false for null tables, tables with 0 or
     * 1 rows, or a missing field. Example with loadGpCoData false: values 5, 5, 7 give the set
     * {5}, and row 3 (7) returns true.
     */
    public static boolean multiGpCoData(SqlTable table, String field, boolean loadGpCoData, boolean includeEmptyCo) {
        if (table == null || table.size() <= 1 || !table.isFieldExist(field)) {
            return false;
        }

        int checkRow = 1;
        Set<Long> cliSet = new HashSet<>();
        for (int i = 1; i <= table.size(); i++) {
            // With includeEmptyCo false, rows with a client of 0 or less are ignored in both
            // passes. If every row is empty, the set stays empty and no row is compared, so the
            // result is false.
            if (!includeEmptyCo && table.getLong(i, field) <= 0) {
                continue;
            }

            checkRow = i;
            long cliId = table.getLong(checkRow, field);
            if (loadGpCoData) {
                String clis = getGpCoData(table, cliId, loadGpCoData);
                // Each group id is parsed with Long.valueOf, so the group string must hold only
                // comma-separated numbers.
                for (String cli : clis.split(",")) {
                    cliSet.add(Long.valueOf(cli));
                }
            } else {
                cliSet.add(cliId);
            }
            break;
        }


        // Rows are 1-based. The row that seeded the set is skipped so it is not compared with
        // itself.
        for (int i = 1; i <= table.size(); i++) {
            if (i == checkRow) {
                continue;
            }

            if (includeEmptyCo || table.getLong(i, field) > 0) {
                if (!cliSet.contains(table.getLong(i, field))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows the location stock level for a row of a sub table. The product lookup type is read
     * from the edit table's proId column. The unit column is unitId, and maximum decimals are off.
     */
    public static void view_sub_table_location_stock_level(EditTable eTable, String tableName, SqlTable table, int rowIndex) {

        String profield = "proId";
        String unitfield = "unitId";
        String proLookupType = MacWebUtil.getLookupType(eTable, profield);

        Long id = 0L;
        Long beId = 0L;
        String tranType = "";
        if (WebUtil.getViewController() instanceof ModuleController) {
            id = ((ModuleController) WebUtil.getViewController()).getId();
            tranType = CawBeanUtil.getModuleEntity().getModuleType();
        }
        if (WebUtil.getViewController() instanceof FrameController) {
            beId = ((FrameController) WebUtil.getViewController()).getBeId();
        }

        view_location_stock_level(rowIndex, table, tableName, proLookupType, profield, unitfield, tranType, id, beId, false, viewLocPath);
    }

    /**
     * Lists the source rows behind one product row: every row of sourceTable with the same
     * footerKey is copied into a new table that is shown as JSON. Nothing is shown if the product
     * table is missing, too short for rowIndex, or has no source table.
     */
    public static void view_pro_source(long beId, int rowIndex, SqlEntity entity, String proTableName, String sourceTableName, String moduleName) {
        SqlTable proTable = entity.getData(proTableName);
        SqlTable sourceTable = entity.getData(sourceTableName);

        if (proTable != null && proTable.size() >= rowIndex && sourceTable != null) {
            String footerKey = proTable.getString(rowIndex, "footerKey");

            SqlTable showTable = sourceTable.genEmptyTable();
            for (int rec = 1; rec <= sourceTable.size(); rec++) {
                if (footerKey.equals(sourceTable.getValueStr(rec, "footerKey"))) {
                    SqlTableLib.copyRow(rec, sourceTable, showTable);
                }
            }

            // When no source rows match and the product row was not entered as a "pro" row, the
            // product row itself is shown as its own source.
            if (showTable.size() == 0 && !"pro".equals(proTable.getValueStr(rowIndex, "sourceType"))) {
                SqlTableLib.copyRow(rowIndex, proTable, showTable);
            }

            CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/proSource.faces", "proSourceTable");
            dialog.addParam("beId", beId);
            dialog.addParam("moduleName", moduleName);
            dialog.addParam("data", MacJSONUtil.objectToJson(showTable));
            WebUtil.showDialog(dialog);
        }
    }


    /**
     * Returns true if at least one source type in the combo list has a business flow item with
     * outstanding loading enabled. A null or empty list gives false.
     */
    public static boolean isSupportOutstanding(String moduleName, ArrayList<ComboOption> sourceList) {
        boolean flag = false;
        if (sourceList == null || sourceList.size() <= 0) {
            return flag;
        }

        for (ComboOption option : sourceList) {
            BsFlowItem item = BsFlowUtil.getBsFlowItem(moduleName, ConvertLib.toString(option.getValue()));
            if (item != null && item.isLoadOutstanding()) {
                flag = true;
                break;
            }
        }

        return flag;
    }


    /**
     * Opens the catch-weight editor for one footer row, sending both the primary and the dual unit
     * with their codes, which are looked up through the "proUnit" and "proDualUnit" lookups.
     */
    public static void edit_catch_weight_table(String compId, String footerName, Long beId,
                                        String menuCode, String catchWeightName, String catchWeightUnit, String tDate,
                                        int rowIndex, String footerKey, Long proId, Long unitId, Double qty, Long dualUnitId, Double dualQty,
                                        SqlTable subLotno,
                                        JSONObject jsonParam) {

        CawDialog dialog = new CawDialog("/view/erp/trdg/dialog/editCatchWeight.faces", "catchWeightTable");

        dialog.addRequestParam("catchWeightName", catchWeightName);
        dialog.addParam("compId", compId);
        dialog.addParam("footerName", footerName);
        dialog.addParam("catchWeightName", catchWeightName);
        dialog.addParam("catchWeightUnit", catchWeightUnit);
        dialog.addParam("beId", beId);
        dialog.addParam("module", MacUtil.getModuleName(menuCode));
        dialog.addParam("rowIndex", rowIndex);
        dialog.addParam("footerKey", footerKey);
        dialog.addParam("proId", proId);
        dialog.addParam("unitId", unitId);
        dialog.addParam("unitCode", StLookupLib.getDto("proUnit", unitId).getCode());
        dialog.addParam("qty", qty);

        dialog.addParam("dualUnitId", dualUnitId);
        dialog.addParam("dualUnitCode", StLookupLib.getDto("proDualUnit", dualUnitId).getCode());
        dialog.addParam("dualQty", dualQty);

        dialog.addParam("tDate", tDate);
        dialog.addParam("data", MacJSONUtil.objectToJson(subLotno));

        // Unlike edit_lotno_table, a null jsonParam is allowed here; the parameter is then left
        // out of the dialog.
        if (jsonParam != null) {
            dialog.addParam("jsonParam", jsonParam.toJSONString());
        }

        WebUtil.showDialog(dialog);

    }

}
