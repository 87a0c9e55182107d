/*
 * Fills and maintains a purchase request view: a single header row (row 1 of the main data) and
 * its footer lines in prqprt, built from batch-generated source data, product lookups or
 * sales-order footer lookups. Batch loads can merge footer lines by product, and optionally by
 * delivery date, converting quantities to the purchase unit, while the ungrouped non-product lines
 * are copied into prqprdemandt and linked to their merged line through footerKey. The lifecycle
 * hooks call prepareData to set lookup display, field locks and vendor descriptions. Header
 * changes to virtual department or flow type open a confirmation dialog, and dialogCallback then
 * clears the lines or restores the old value kept in a view variable.
 */
package com.zaldator.erp.prq.bean.view.module;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableGroupSelectAdapter;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.core.bean.decorator.BatchGenDataDecorator;
import com.zaldator.erp.core.bean.listener.BatchGenListener;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

/**
 * <li>Description: 购买请求
 */
@ManagedBean(name = "prqPr")
@ViewScoped
public class PrqPrBean extends MacCalcModuleBean implements BatchGenListener {

    private static final long serialVersionUID = 5567114165358551217L;

    @Override
    protected void initialized() {
        super.initialized();
        initBatchGenListener();
    }

    /**
     * Takes header values from row 1 of sourceTable and turns every source row into a footer line.
     * tranCode and tranDate are written into code and tDate, and the i18n field and any field the
     * target table lacks are skipped. extraParam must be non-null, because containsKey is called
     * on it.
     */
    public void loadBatchGenData(SqlTable sourceTable, JSONObject extraParam) {
        for (String fieldName : sourceTable.getFieldsName()) {
            if (fieldName.equals("tranCode") && getMainData().isFieldExist("code")) {
                getMainData().setValue(1, "code", sourceTable.getValue(1, "tranCode"));
            } else if (fieldName.equals("tranDate") && getMainData().isFieldExist("tDate")) {
                getMainData().setValue(1, "tDate", sourceTable.getValue(1, "tranDate"));
            }
            // This check runs after the tranCode/tranDate mapping, so a field of either name is
            // still copied under its own name when the header also has that field.
            if (fieldName.equals(MessLib.i18nField)) continue;
            if (!getMainData().isFieldExist(fieldName)) continue;
            getMainData().setValue(1, fieldName, sourceTable.getValue(1, fieldName));
        }

        // Works from the flowTypeId just copied into the header, so it must come after the header
        // loop; assign_footer later reads srcModuleNames for its flow-type check.
        setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));

        // When the mainFooter component is found, rows are added through the table model so the
        // add-row event runs; when it is null, rows go straight into the footer data.
        EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
        int currentIndex = 0;
        List<Integer> rowIndexs = ListLib.newList();
        for (int rec = 1; rec <= sourceTable.size(); rec++) {

            if (eTable != null) {
                boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // A refused add-row event drops this source row entirely, and the next source row
                // is tried.
                if (!flag) continue;
                currentIndex = eTable.getNewIndex();
            } else {
                currentIndex = getMainFooter().addRow();
            }
            rowIndexs.add(currentIndex);

            for (String fieldName : sourceTable.getFieldsName()) {
                if (fieldName.equals(MessLib.i18nField)) continue;
                if (!getMainFooter().isFieldExist(fieldName)) continue;
                getMainFooter().setValue(currentIndex, fieldName, sourceTable.getValue(rec, fieldName));
            }
            // A generated line names the module it was generated into, which its result's generated lines
            // (prqdemandgent) are kept and removed by.
            getMainFooter().setValue(currentIndex, "ce01Module", getModule());

            // Source rows that carry the i18n field get their multilingual texts restored from it;
            // otherwise the product is looked up by proId and its bDesc and dDesc texts are set
            // from the product data.
            if (sourceTable.isFieldExist(MessLib.i18nField)) {
                TradeBeanUtil.restoreProI18nField(getMainFooter(), currentIndex, sourceTable, rec, "prqprt");
            } else {
                //将需求计划导入单据，送来的数据无多语resId，通过proId取数据加上多语
                SqlTable proTable = ErpQueryUtil.searchData(getBeId(), "approvedPurPro", sourceTable.getLong(rec, "proId"));
                if (proTable != null && proTable.size() > 0) {
                    MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proTable, "pro", "desc", getFTName(), "bDesc", currentIndex, 1, true);
                    MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proTable, "pro", getFTName(), "dDesc", currentIndex, 1, true);
                }
            }

            // Lot and sub-footer key are generated only after the source fields (including proId)
            // have been copied into the line.
            TradeUtil.generateLot(getModule(), getBeId(), currentIndex, getMainFooter(), null, "lot", "proId");
            MacUtil.genSubFooterkey(currentIndex, getMainFooter());

            TradeBeanUtil.genPrqSourceFields(getModule(), getMainFooter(), currentIndex);
        }

        // sumProQty selects the merge mode. Empty or "--" means no merging; "dDate" merges by
        // product and delivery date; any other non-empty value merges by product alone.
        String sumProQty = "";
        if (extraParam.containsKey("sumProQty")) {
            sumProQty = ConvertLib.toString(extraParam.get("sumProQty"));
            if (sumProQty.equals("--")) sumProQty = "";
        }
        applyBatchOption(sumProQty, eTable);

        // Turns off partial update on the table once all rows have been added and possibly
        // regrouped.
        if (eTable != null) eTable.setPartialUpdate(false);
        // Decorators registered for batch data receive the source table after the lines are in
        // place.
        getController().notifyDecorator(BatchGenDataDecorator.class,
                (decorator, params) -> decorator.afterLoadData((SqlTable) params[0]),
                sourceTable);
    }

    /**
     * Replaces the footer with one line per product (or per product and dDate), converting
     * quantities through the MOQ/MPQ price table. Ungrouped non-product lines are kept in
     * prqprdemandt. It returns without changes when sumProQty is empty or no price data is found
     * for the footer and header tDate.
     */
    public void applyBatchOption(String sumProQty, EditTable eTable) {

        if (StringLib.isEmpty(sumProQty)) return;

        SqlTable priceTable = TradeQueryUtil.getProMOQMPQTable(getBeId(), getMainFooter(), getMainData().getValueStr(1, "tDate"));
        if (priceTable == null || priceTable.size() <= 0) {
            return;
        }

        // Indexes the price rows by "proId^v^unitId"; the seek in groupReuslt must build its key
        // in exactly the same format.
        ITableStaticIndex myPriceIndex = new TableStaticIndexAdapter(priceTable) {
            @Override
            public String getIndexKey() {
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "unitId");
            }
        };
        myPriceIndex.action();

        // The grouping runs on a copy, because the footer itself is cleared further down and the
        // ungrouped rows are still needed for prqprdemandt.
        SqlTable footerData = ClassLib.copyObject(getMainFooter());
        TableGroupSelectAdapter select = new TableGroupSelectAdapter(footerData) {
            @Override
            public void adjustResultStru(SqlTable result) {
                // The grouped result gets every footer field, so copyRow below can move whole rows
                // back into the footer.
                for (SqlTableField field : src.getFields()) {
                    result.addField(field);
                }
            }

            @Override
            public boolean condition() {
                //is picked
                return true;
            }

            @Override
            public void groupReuslt(SqlTable result, int row) {

                // Seek returns the 1-based price row; a value of 0 or less means this product and
                // unit have no price entry, and the source row then adds nothing to its group.
                int index = myPriceIndex.seek(src.getLong(srcRow, "proId") + "^v^" +
                        src.getLong(srcRow, "unitId"));
                if (index <= 0) return;

                for (String fieldName : src.getFieldsName()) {
                    if (MacUtil.isIn(fieldName, "qty")) {
                        // Converts the line quantity into the purchase unit and adds it to the
                        // group total. Example: qty 10 with ratioN/ratioD 12/1 and pRatioN/pRatioD
                        // 24/1 gives 10 × 12 / 24 = 5. The double casts keep ratios such as 1/2
                        // from becoming 0 through integer division.
                        result.setValue(row, fieldName, MathLib.round(
                                result.getDouble(row, fieldName) + src.getDouble(srcRow, fieldName)
                                        * ((double) priceTable.getInteger(index, "ratioN") / priceTable.getInteger(index, "ratioD"))
                                        / ((double) priceTable.getInteger(index, "pRatioN") / priceTable.getInteger(index, "pRatioD"))
                                , getQtyDecimal()));
                    } else if (MacUtil.isIn(fieldName, "unitId")) {
                        result.setValue(row, fieldName, priceTable.getValue(index, "pUnitId"));
                    } else if (MacUtil.isIn(fieldName, "lot", "footerKey")) {
                        // lot and footerKey keep the first non-empty value in the group, so the
                        // merged line carries the footerKey of its first member.
                        if (StringLib.isEmpty(result.getValueStr(row, fieldName)))
                            result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
                    } else if (MacUtil.isIn(fieldName, "sourceType")) {
                        // A merged line is no longer tied to a single source document, so its
                        // source type becomes "pro" and its source references are blanked or
                        // zeroed.
                        result.setValue(row, fieldName, "pro");
                    } else if (MacUtil.isIn(fieldName, "sourceLot")) {
                        result.setValue(row, fieldName, "");
                    } else if (MacUtil.isIn(fieldName, "sourceId", "pproId", "prqResultId")) {
                        result.setValue(row, fieldName, 0);
                    } else if (fieldName.equals("dDate") && !sumProQty.equals("dDate")) {
                        //多个单据存在相同产品时应汇总，只保留其中最早的dDate
                        Date dDate = (Date) result.getValue(row, "dDate");
                        Date srcDDate = (Date) src.getValue(srcRow, "dDate");
                        if (dDate == null || dDate.after(srcDDate)) {
                            result.setValue(row, "dDate", src.getValue(srcRow, fieldName));
                        }
                    } else {
                        // All other fields are overwritten by each member row in turn, so the last
                        // row of the group decides their value.
                        result.setValue(row, fieldName, src.getValue(srcRow, fieldName));
                    }
                }
            }
        };

        // When sumProQty is "dDate", dDate is also a group key, and the earliest-date branch above
        // is skipped because every member already shares the date.
        List<String> groupFields = new ArrayList<>();
        groupFields.add("proId");
        if (sumProQty.equals("dDate")) {
            groupFields.add("dDate");
        }
        select.setGroupFields(groupFields);
        SqlTable groupData = select.action();

        //取得分组字段主键和分组数据第几行的映射：
        Map<String, Integer> keyMap = new HashMap<>();
        // Maps each group key to its row in groupData, using the same "proId" or "proId^v^dDate"
        // format as the demand loop below; dDate is compared in its string form.
        for (int rec = 1; rec <= groupData.size(); rec++) {
            long proId = groupData.getLong(rec, "proId");
            String dDate = groupData.getValueStr(rec, "dDate");
            String key = proId + "";
            if (sumProQty.equals("dDate")) {
                key = proId + "^v^" + dDate;
            }
            keyMap.put(key, rec);
        }

        // The footer is emptied through the table model when the table component exists, so its
        // row bookkeeping is cleared as well.
        if (eTable != null) {
            getTableModel(getFTName()).clear();
        } else {
            getMainFooter().clear();
        }

        for (int rec = 1; rec <= groupData.size(); rec++) {
            int currentIndex = 0;
            if (eTable != null) {
                boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                // The footer is already empty here, so a grouped row whose add-row event is
                // refused is not written back at all.
                if (!flag) continue;
                currentIndex = eTable.getNewIndex();
            } else {
                currentIndex = getMainFooter().addRow();
            }

            SqlTableLib.copyRow(rec, groupData, currentIndex, getMainFooter());
        }

        SqlTable podemandt = getEntity().getData("prqprdemandt");
        for (int rec = 1; rec <= footerData.size(); rec++) {
            // Lines with source type "pro" are not recorded as demand; every other ungrouped line
            // is copied into prqprdemandt.
            if (!footerData.getValueStr(rec, "sourceType").equals("pro")) {
                int i = SqlTableLib.copyRow(rec, footerData, podemandt);
                long proId = footerData.getLong(rec, "proId");
                String dDate = footerData.getValueStr(rec, "dDate");
                String key = proId + "";
                if (sumProQty.equals("dDate")) {
                    key = proId + "^v^" + dDate;
                }
                // The demand row is linked to its merged line through footerKey. If no group has
                // the key, the demand row keeps the footerKey copied from its own line.
                if (keyMap.containsKey(key)) {
                    int index = keyMap.get(key);
                    podemandt.setValue(i, "footerKey", groupData.getValueStr(index, "footerKey"));
                }
            }
        }
    }

    @Override
    public void afterCreated(ModuleAction action) {
        // Order: base handling, listener handling, prepareData, then the header dDate is reset to
        // empty time, so footerDefault hands new lines an empty date until the user sets one.
        super.afterCreated(action);
        batchGenListenerAfterCreated(action);
        prepareData(action);

        if (getMainData() != null) {
            getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
        }
    }

    @Override
    public void afterRead(ModuleAction action) {
        super.afterRead(action);
        // prepareData runs after a read only when the action carries a true status; the default is
        // false.
        boolean status = action.getDataOrDefault(ModuleAction.ActionParam.status, false);
        if (status) {
            prepareData(action);
        }
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        prepareData(action);
    }

    @Override
    public void afterSaved(ModuleAction action) {
        super.afterSaved(action);

        batchGenListenerAfterSaved(action);
    }

    private void prepareData(ModuleAction action) {
        // The approved location lookup is shown only when the header already has a location.
        if (getMainData().getLong(1, "locId") != 0) {
            setLookupShow("approvedLoc", getDefaultLocDto());
        }

        // The chkload result locks flowTypeId. virDeptId is locked only when chkload is true and
        // the business entity also uses virtual-department sourcing.
        boolean isDisable = chkload();
        WebUtil.setDisabled(isDisable, getMTName() + "_flowTypeId");
        WebUtil.setDisabled(isDisable && TradeUtil.useVirDeptSourceId(getBeId()), getMTName() + "_virDeptId");


        // venDesc is a display column filled from the approved vendor lookup; rows whose venId is
        // 0 are skipped.
        getMainFooter().addField(new SqlTableField("venDesc", String.class));
        for (int rec = 1; rec <= getMainFooter().size(); rec++) {
            long venId = getMainFooter().getLong(rec, "venId");
            if (venId != 0) {
                getMainFooter().setValue(rec, "venDesc", StLookupLib.getDto("approvedVen", venId).getDesc());
            }
        }

        runJSScript();
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        SqlTable footer = getEntity().getData(tableName);
        // Only new prqprt rows get the header dDate as their default delivery date.
        if ("prqprt".equals(tableName)) {
            footer.setValue(rowIndex, "dDate", getMainData().getValue(1, "dDate"));
        }
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        if ("mainFooter".equals(event.getComponentId())) {
            int index = event.getLookupAction().getRowIndex();
            String lookupType = event.getLookupAction().getLookupType();

            if ("approvedPurPro".equals(param.getStSearch())) return;

            if ("multiso".equals(lookupType)) {

                // Source documents must be dated on or before the header tDate. With
                // virtual-department sourcing on and a department chosen (0 means all), they must
                // also belong to that department.
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.chkVirDeptSourceId(getBeId(), getModule()) //有虚拟部门
                        && virDeptId != 0) { //不为全部
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
                }

            } else if ("sofooter".equals(lookupType)) {

                // Source footer lines are filtered through their header's fields via this path
                // prefix, and they are limited to the row's source document when sourceId is
                // already set.
                String prefix = "sofooter.hId.multiso.";
                if (getMainFooter().getLong(index, "sourceId") != 0) {
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                }

                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate", "<=", DateLib.dateToString((Date) getMainData().getValue(1, "tDate"))));
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.chkVirDeptSourceId(getBeId(), getModule()) //有选虚拟部门
                        && virDeptId != 0) { //不为全部
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "virDeptId", "=", virDeptId + ""));
                }
            }
        }
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {
        UIComponent component = ve.getComponent();
        Object newValue = ve.getNewValue();

        if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if ("prqprt".equals(eTable.getTableName())) {
                if ((columnName.equals("sourceId") && isIn(getVarSourceIdLookupType(), "multiso"))
                        || (columnName.equals("proId") && isIn(getVarProIdLookupType(), "sofooter"))) {
                    SqlTable porList = eTable.getLookupResult();
                    if (porList != null && porList.size() > 0) {
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), porList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.multipleDoctypeWarning");
                            return false;
                        }

                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(porList, "virDeptId");
                        if (TradeUtil.chkVirDeptSourceId(getBeId(), getModule())
                                && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), "ce01_core.differentVirDept");
                            return false;
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);
        UIComponent component = vce.getComponent();

        if ((getMTName() + "_dDate").equals(component.getId())) {
            // An empty date leaves the lines alone.
            if (DateLib.isEmptyDate((Date) vce.getNewValue())) return;

            SqlTable pot = getEntity().getData("prqprt");
            for (int i = 1; i <= pot.size(); i++) {
                // Fills the header date into lines without a product or with an empty date. Each
                // line gets its own clone, because Date is mutable and shared instances would
                // change together.
                if (pot.getLong(i, "proId") == 0 || DateLib.isEmptyDate((Date) pot.getValue(i, "dDate"))) pot.setValue(i, "dDate", ((Date) vce.getNewValue()).clone());
            }
            MacWebUtil.reloadEditTable("mainFooter");
        } else if ((getMTName() + "_virDeptId").equals(component.getId())) {

            // The old value is kept so dialogCallback can restore it when the user declines
            // clearing.
            setVariable("oldVirDeptId", (long) vce.getOldValue());
            // With data present and virtual-department sourcing on, the dialog answer decides what
            // happens next, and the flow check and price reload here are not reached.
            if (TradeUtil.chkVirDeptSourceId(getBeId(), getModule()) && hasTableData()) {
                askClearTableExceptPro("changeVirDept");
                return;
            }

            checkBsFlow("virDeptId");
            reload_price_pro();
        } else if ((getMTName() + "_flowTypeId").equals(component.getId())) {

            setVariable("oldFlowTypeId", (long) vce.getOldValue());
            // Any existing line data makes a flow type change go through the changeFlowType
            // dialog.
            if (hasTableData()) {
                askClearTableExceptPro("changeFlowType");
                return;
            }

            MacWebUtil.reloadEditTable("mainFooter");

        } else if (!(component.getId().equals("mainFooter"))) {
            // Besides the header fields above, only the mainFooter table is handled.
            return;
        } else {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            EditTableModel tableModel = getTableModel(tableName);
            int rowIndex = tableModel.getRowIndex(eTable.getCellRowid());

            if ("proId".equals(columnName)) {
                // A non-empty lookup result fills the row as a product or as source-order lines,
                // depending on the proId lookup type. An empty result clears the row, zeroes
                // pproId and recalculates amounts.
                SqlTable proList = eTable.getLookupResult();
                if (proList != null && proList.size() > 0)
                {
                    if (getVarProIdLookupType().equals("approvedPurPro")) {
                        load_pro_code(rowIndex, proList, eTable);
                    } else if (getVarProIdLookupType().equals("sofooter")) {
                        assign_footer(rowIndex, eTable, proList);
                    }
                } else {
                    clearMainFooterInfo(rowIndex);
                    getMainFooter().setValue(rowIndex, "pproId", 0);
                    calc_invamt();
                }
                return;
            } else if ("venId".equals(columnName)) {
                long venId = ConvertLib.toLong(vce.getNewValue());
                if (venId != 0) {
                    getMainFooter().setValue(rowIndex, "venDesc", StLookupLib.getDto("approvedVen", venId).getDesc());
                } else {
                    getMainFooter().setValue(rowIndex, "venDesc", "");
                }

                return;
            } else if ("sourceId".equals(columnName)) {
                SqlTable lookupList = eTable.getLookupResult();
                if (lookupList != null && lookupList.size() > 0) {
                    String lookupType = getVarSourceIdLookupType();
                    if (isIn(lookupType, "multiso")) {
                        // The flow type is read before assign_header, which can change it; the
                        // comparison tells askLoadingOption whether the header's flow type stayed
                        // the same.
                        long bsFlowType = getMainData().getLong(1, "flowTypeId");

                        assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), lookupList, lookupType, lookupType.equals("multiso"));

                        clearMainFooterInfo(rowIndex);

                        // The lookup list and row index are kept in view variables; dialogCallback
                        // reads the row index back for the proId_sofooter dialog.
                        setVariable(getFTName() + "_sourceId_lookupList", lookupList);
                        setVariable(getFTName() + "_rowIndex", rowIndex);
                        askLoadingOption(getMainFooter().getValueStr(rowIndex, "sourceType"), bsFlowType == getMainData().getLong(1, "flowTypeId"));
                    }
                } else {
                    clearMainFooterInfo(rowIndex);
                    getMainFooter().setValue(rowIndex, "sourceLot", "");
                    getMainFooter().setValue(rowIndex, "pproId", 0);
                    calc_invamt();
                }
            }
        }
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        batchGenListenerActionPerformed(vae);

        String command = vae.getActionCommand();
        // Commands look like "add_<a>_<b>", and the second and third parts go to addRemark. A
        // command with fewer than three parts makes splits[2] throw
        // ArrayIndexOutOfBoundsException.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            MacBeanUtil.addRemark(splits[1], getEntity().getData("prqrempr"), "prqrempr", splits[2], getBeId());
        } else if ("viewProSource".equals(command)) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            TradeWebUtil.view_pro_source(getBeId(), rowIndex, getEntity(), "prqprt", "prqprdemandt", getModule());
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        super.dialogCallback(vae);
        CawDialog dialog = (CawDialog) vae.getSource();
        // On OK, the chosen source-order lines are written from the row stored in the _rowIndex
        // variable. Remarks from remTable load whenever the _loadRemarks flag is set, whatever the
        // dialog's close status.
        if (dialog.getDialogName().equals(getFTName() + "_proId_sofooter")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map<String, Object>) dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable) retMap.get("data");
                if (lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                    int rowIndex = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
                    assign_footer(rowIndex, eTable, lookupResult);
                    MacWebUtil.partialUpdateEditTable(eTable);
                }
            }
            if (ConvertLib.toBoolean(getVariable(getFTName() + "_loadRemarks")) && getVariable("remTable") != null) {
                assign_remarks((SqlTable) getVariable("remTable"));
            }
        } else if (dialog.getDialogName().startsWith("prqrempr_")) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(getEntity().getData("prqrempr"), dialog.getDialogName(), dialog.getReturn().getResult());
            }
        } else if ("changeVirDept".equals(dialog.getDialogName())) {
            // YES clears the lines and re-checks the business flow for the new department; any
            // other answer puts back the old virDeptId and redraws the field.
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (long)getVariable("oldVirDeptId"));
                WebUtil.update(getMTName() + "_virDeptId");
            }
        } else if ("changeFlowType".equals(dialog.getDialogName())) {
            if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                long flowTypeId = getMainData().getLong(1, "flowTypeId");

                // Flow type 0 and flow types without source modules use clearFooter(false). Flow
                // types whose source modules lack "pro^v^" use the no-argument clearFooter();
                // those that include it use clearFooter(false).
                if (flowTypeId == 0) {
                    clearFooter(false);
                } else {
                    String srcModules = MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule());
                    if (!StringLib.isEmpty(srcModules)) {

                        if (!srcModules.contains("pro^v^")) {
                            clearFooter();
                        } else {
                            clearFooter(false);
                        }
                    } else {
                        clearFooter(false);
                    }
                }
            } else {
                getMainData().setLong(1, "flowTypeId", (long)getVariable("oldFlowTypeId"));
                WebUtil.update(getMTName() + "_flowTypeId");
            }
        }

    }

    /**
     * Writes sales-order footer lines from the lookup into the edited row and, for each further
     * record, a new row. The header is filled from the row of the mainTable view variable whose
     * orderId matches the first record. Every written row inherits the edited row's sourceType and
     * loadOutQty.
     */
    public void assign_footer(int rowIndex, EditTable eTable, SqlTable lookupResult) {
        if (lookupResult != null && lookupResult.size() > 0) {

            SqlTable pot = getMainFooter();

            SqlTable mainTable = (SqlTable) getVariable("mainTable");
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);

            String sourceType = pot.getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = pot.getBoolean(rowIndex, "loadOutQty");
            assign_header(sourceType, SqlTableLib.copyRow(incRow, mainTable), "", true);

            // Points the table at the edited row and redraws it before new rows are added after
            // it.
            eTable.setCellRowid(getTableModel("prqprt").getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            List<Integer> rowIndexs = ListLib.newList();
            int currentIndex = rowIndex;
            for (int i = 1; i <= lookupResult.size(); i++) {
                if (i != 1) {
                    boolean flag = getTableModel("prqprt").triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (!flag) continue; // go on with the next record if the row could not be added
                    currentIndex = eTable.getNewIndex();
                }
                rowIndexs.add(currentIndex);
                pot.setValue(currentIndex, "sourceType", sourceType);
                pot.setValue(currentIndex, "loadOutQty", loadOutQty);
                // Lookup columns map as orderId to sourceId, lot to sourceLot, and st_id to both
                // proId and pproId; outQty is rounded to the quantity decimals.
                pot.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                pot.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                pot.setValue(currentIndex, "proId", lookupResult.getValue(i, "st_id"));
                pot.setValue(currentIndex, "pproId", lookupResult.getValue(i, "st_id"));
                pot.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                pot.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), getQtyDecimal()));

                if (lookupResult.isFieldExist("venId"))
                    pot.setValue(currentIndex, "venId", lookupResult.getValue(i, "venId"));
                if (lookupResult.isFieldExist("cuspono"))
                    pot.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));

                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                MacBeanUtil.setI18nTextFieldValue(getMainFooter(), lookupResult, "sot", getFTName(), "bDesc", currentIndex, i, true);
                MacBeanUtil.setI18nTextFieldValue(getMainFooter(), lookupResult, "sot", getFTName(), "dDesc", currentIndex, i, true);

                TradeBeanUtil.generateLOT(currentIndex, pot);
                MacUtil.genSubFooterkey(currentIndex, pot);
                getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, lookupResult, i);
            }

            // The whole table is redrawn only when the flow-type check against srcModuleNames
            // returns true.
            if (TradeBeanUtil.checkFlowTypeId(getMainData().getLong(1, "flowTypeId"), getModule(), ConvertLib.toString(getVariable("srcModuleNames")), pot)) {
                eTable.fireTableDataChanged();
            }
        }
    }

    /**
     * Only the last row of remTable is used, both for the plain remarks and for their multilingual
     * texts; an empty or null table changes nothing.
     */
    private void assign_remarks(SqlTable remTable) {
        SqlTable remso = getEntity().getData("prqrempr");

        if (remTable != null && remTable.size() > 0) {
            remso.setValue(1, "remarks", remTable.getValue(remTable.size(), "remarks"));
            MacBeanUtil.setI18nTextFieldValue(remso, remTable, "rem", "desc", "prqrempr", "remarks", 1, remTable.size());
            WebUtil.update("prqrempr_remarks");
        }
    }

    public void assignedFooterLookupData(String tableName, int tarIndex, SqlTable lookupResult, int rowIndex) {
        // Rows of other tables are ignored here.
        if (tableName.equals("prqprt")) {
            // pproId falls back to proId when the lookup has no pproId field (a product lookup has neither).
            if (lookupResult.isFieldExist("pproId")) {
                getMainFooter().setValue(tarIndex, "pproId", lookupResult.getLong(rowIndex, "pproId"));
            } else if (lookupResult.isFieldExist("proId")) {
                getMainFooter().setValue(tarIndex, "pproId", lookupResult.getLong(rowIndex, "proId"));
            }
        }
    }

    /**
     * Writes approved purchase-product lookup rows into the edited row and into new rows for each
     * further product, each row inheriting sourceType and loadOutQty. The unit and vendor come
     * from the product's purchase price and supplier paths, and the delivery date comes from the
     * header.
     */
    public void load_pro_code(int rowIndex, SqlTable proList, EditTable eTable) {
        EditTableModel model = getTableModel("prqprt");
        SqlTable pot = getMainFooter();
        String unitLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String proLookup = MacWebUtil.getLookupType(eTable, "proId");

        eTable.setCellRowid(model.getRowId(rowIndex));
        eTable.fireTableRowUpdate(eTable.getCellRowid());
        String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");

        List<Integer> rowIndexs = ListLib.newList();
        int currentIndex = rowIndex;
        for (int i = 1; i <= proList.size(); i++) {

            if (i != 1) {
                boolean flag = model.triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if (!flag) continue; // go on with the next record if the row could not be added
                currentIndex = eTable.getNewIndex();
            }
            rowIndexs.add(currentIndex);
            pot.setValue(currentIndex, "sourceType", sourceType);
            pot.setValue(currentIndex, "loadOutQty", loadOutQty);

            pot.setLong(currentIndex, "proId", proList.getLong(i, "id"));
            pot.setLong(currentIndex, "unitId", proList.getLong(i, "purPro.id.price.id"));
            pot.setString(currentIndex, "bDesc", proList.getString(i, "bDesc"));
            pot.setString(currentIndex, "dDesc", proList.getString(i, "dDesc"));
            pot.setValue(currentIndex, "dDate", getMainData().getValue(1, "dDate"));
            pot.setValue(currentIndex, "venId", proList.getValue(i, "purPro.id.proco.venId"));

            setLookupShow(true, proLookup, proList, i, "");
            setLookupShow(true, unitLookup, proList, i, "purPro.id.price.unitId.unit.");
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", currentIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", currentIndex, i, true);

            TradeBeanUtil.generateLOT(currentIndex, pot);
            MacUtil.genSubFooterkey(currentIndex, pot);

            // When the header dDate is the empty time, a row after the first takes the previous
            // row's date. Example: row 3 gets row 2's dDate.
            if (((Date)pot.getObject(currentIndex, "dDate")).compareTo(DateLib.getEmptyTime()) == 0 &&
                    currentIndex > 1) {
                pot.setObject(currentIndex, "dDate", pot.getValue(currentIndex - 1, "dDate"));
            }

            getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, proList, i);
        }
        // Redraws the whole mainFooter table once, after all rows are written.
        MacWebUtil.reloadEditTable("mainFooter");

    }
}
