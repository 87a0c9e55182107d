/*
 * Drives the editing screen of a document with four linked tables: a main footer of products, a
 * process footer of processes for each product and lot, a material footer of materials for each
 * process, and a material lot-number table. Child rows find their parent through key columns.
 * Process rows carry the main row's footerKey along with pproId and pLot. Material rows carry
 * fdFooterKey and ndFooterKey copied from their process row, and lot rows match a material row's
 * own footerKey. Callbacks such as valueChange, actionPerformed and dialogCallback change one row
 * and then cascade: they clear or rebuild child rows, recompute costs through PapdUtil and reload
 * the affected grids. Source documents or BOMs picked in a lookup dialog are loaded by
 * load_source_bom_tran and assign_footer, which fill main rows and copy their process and material
 * rows through assignedSubTable.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.ITableAppend;
import com.zaldator.core.share.data.ITableDelete;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.TableAppendAuto;
import com.zaldator.core.share.data.TableDeleteAdapter;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.data.ITableSum;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.data.TableSumAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.MacXMLUtil;
import com.zaldator.erp.trdg.bean.MacPriceUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.MacCalcModuleBean;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.interfaces.LoadBomDataSourceHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.ui.component.form.inputcombo.InputCombo;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.MessAttributeDecorator;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Extends the calculation module bean with three-level footer handling. Table names are read from
 * the module's parameters processFooter, matFooter and matLotno, so the same code serves more than
 * one module. Main-row cost logic runs only for the module named asb, and a few editing rules
 * differ for dsb.
 */
public class PapdBase extends MacCalcModuleBean {
    private static final long serialVersionUID = 1L;
    /**
     * Lookup type chosen by the btn_load action. It stays null until that action runs.
     * lookupParameter and dialogCallback treat a lookup or dialog as the source load only when
     * this field is set and matches it.
     */
    private String sourceBomLookupType;

    /**
     * Cache of unit ratio rows (ratioN, ratioD) keyed by proId and priceId. Each initPriceStru
     * call appends to it rather than replacing it, so it grows as more products are looked up
     * during the session.
     */
    private SqlTable myPriceTable;
    /**
     * Index over myPriceTable built from proId, the text ^v^ and priceId, and rebuilt after every
     * append. A seek above zero is a hit. Callers treat zero or below as not found.
     */
    private ITableStaticIndex myPriceIndex;

    @Override
    public void afterCreated(ModuleAction action) {
        super.afterCreated(action);
        // A new document gets the same derived columns, source options and page variables as a
        // read one.
        prepareData(action);
    }

    @Override
    public void afterRead(ModuleAction action) {
        // After a read, the shared preparation runs and the price-ratio cache is seeded. The whole
        // main footer is passed as the product table, so ratios for its products are loaded up
        // front.
        super.afterRead(action);
        prepareData(action);
        // Seeding here lets later getRatioRec calls for these products find their ratio rows
        // without a further query.
        initPriceStru(this.getMainFooter());
    }

    @Override
    public void afterRefresh(ModuleAction action) {
        super.afterRefresh(action);
        // A refresh reloads the tables, so matUc_abs, totals and options have to be derived again.
        prepareData(action);
    }

    @Override
    public void beforeSave(ModuleAction action) {
        super.beforeSave(action);
        // Zeroes the header's sourceId before saving, so the stored header carries no source id.
        // Links to source documents stay on each main footer row in sourceType, sourceId and
        // sourceLot.
        getMainData().setValue(1, "sourceId", 0);
    }

    /**
     * Shared set-up after create, read and refresh. The order matters. The matUc_abs column must
     * exist before gen_mat_matUc_abs fills it, and the totals are computed after the rows are
     * filled so they reflect the current values.
     */
    protected void prepareData(ModuleAction action) {
        // Adds the Double column matUc_abs when the loaded material table lacks it, so later
        // setValue calls on that column have a field to write to.
        if(getMatFooter() != null && !(getMatFooter()).isFieldExist("matUc_abs"))
            (getMatFooter()).addField(new SqlTableField("matUc_abs",Double.class));

        // Fills matUc_abs with the absolute value of matUc on every material row. For example, a
        // matUc of -3.5 gives 3.5.
        for(int i=1; i<=(getMatFooter()).size(); i++) gen_mat_matUc_abs(getMatFooter(),i);
        // Sets the currency symbol before the rate field is enabled and totals are shown.
        this.setCurSym();
        // When the header has a location, the default location's display text is set on the
        // approvedLoc lookup.
        if (getMainData().getLong(1, "locId") != 0)
            setLookupShow("approvedLoc", getDefaultLocDto());
        this.enableRateField();

        // Loads lot-number display data only when the entity treats this module as an inventory
        // module.
        this.prepareMatLotnoInfo();
        // Builds the sourceType combo and may default the header's sourceType to bom.
        creatPapdSourceOption();
        // variable
        this.setVariable("lotnoOutQtyMess","ce01_trdg.lotnoOutQtyNeed");
		// The dsb module replaces the default lot message with the return wording, for example
		// when the lot editor shows the outstanding quantity.
		if(this.getModule().equals("dsb"))
			this.setVariable("lotnoOutQtyMess","ce01_trdg.lotnoOutQtyReturn");
		// The asbMatUcInfo component is rendered only in the asb module and hidden in all others.
		WebUtil.setRendered(getModule().equals("asb"),new String[]{"asbMatUcInfo"});
        // Recomputes sumMatUc over material rows with a product and sumPc over process rows with a
        // process, and pushes both to the page.
        calc_sum_matUc(this.getMatFooter());
        calc_sum_pc(this.getProcessFooter());

        // Both button-row markers start at 1. Until a processBtn or matBtn click changes them, new
        // process and material rows take their parent fields from the first main row or the first
        // process row.
        this.setVariable("last_click_processBtn_row", 1);
        this.setVariable("last_click_matBtn_row", 1);
    }

    @Override
    public boolean isViewStatus(Long beId) {
        boolean status = super.isViewStatus(beId);
        // When the business entity does not have this feature enabled, a message is posted and the
        // result is forced to false, whatever the parent returned.
        if(!PapdUtil.enablePapd(beId)) {
            Map<String, Object> params = new HashMap<>();
            params.put("beId", beId);
            // The link's JSON argument has its double quotes turned into single quotes so it fits
            // inside the double-quoted onclick attribute. For example, {"beId":5} becomes
            // {'beId':5}. The %module% marker in the message text is replaced by that link.
            String message = CawGlobal.getMess("ce01_trdg.notEnablePapd")
                .replace("%module%", "<a onclick=\"top.myApp.openFrame('beFile'," + JSONObject.toJSONString(params).replace("\"", "\'") + ")\">[" + CawGlobal.getMess("ce01_core.beGlobalSetting") + "]</a>");
            MessageUtil.postHtmlMessage(message, false, true);
            status = false;
        }
        return status;
    }

    public SqlTable getProcessFooter() {
        // Resolves the process table through the name in the module's processFooter parameter. The
        // name is looked up again on every call rather than cached.
        return this.getEntity().getData(getProcessFooterTableName());
    }

    public String getProcessFooterTableName() {
        // Reads the processFooter entry of the module's parameter map. The callbacks compare
        // incoming table names against this value.
        return CawGlobal.getModule(this.getModule()).getParam().get("processFooter");
    }

    public SqlTable getMatFooter() {
        // Resolves the material table through the module's matFooter parameter.
        return this.getEntity().getData(getMatFooterTableName());
    }

    public String getMatFooterTableName() {
        // Material table name from the module parameters. footerCellVisible and the other cell
        // rules check it for emptiness before comparing.
        return CawGlobal.getModule(this.getModule()).getParam().get("matFooter");
    }

    public SqlTable getMatLotnoTable() {
        // Resolves the material lot-number table through the module's matLotno parameter.
        return this.getEntity().getData(getMatLotnoTableName());
    }

    public String getMatLotnoTableName() {
        // Lot table name from the module parameters. dialogCallback compares it with the lotnoName
        // returned by the lot editor.
        return CawGlobal.getModule(this.getModule()).getParam().get("matLotno");
    }

    @Override
    public void footerDefault(String tableName, int rowIndex) {
        super.footerDefault(tableName, rowIndex);

        SqlTable footer = this.getEntity().getData(tableName);
        // Main rows take the header location. Process rows take cu, hh and their parent. Material
        // rows take the material location, lot defaults and their parent.
        if (getFTName().equals(tableName)) {
            this.mainFooterDefault(footer, rowIndex);
        } else if (getProcessFooterTableName().equals(tableName)) {
            this.processFooterDefault(getProcessFooter(), rowIndex);
        } else if (getMatFooterTableName().equals(tableName)) {
            this.matFooterDefault(getMatFooter(), rowIndex);
        }
    }

    @Override
    public boolean beforeFooterDelete(String tableName, int rowIndex) {
        if (tableName.equals(getFTName())) {
            setVariable(tableName + "_footerKey", MacUtil.getFooterKey(getMainFooter(), rowIndex));
        } else if (tableName.equals(getProcessFooterTableName())) {
            // Process rows save the combined nd key, because that is what their material rows are
            // matched on in clearProcessFooterInfo.
            setVariable(tableName + "_ndFooterKey", MacUtil.getNdFooterKey(getProcessFooter(), rowIndex));
        } else if (tableName.equals(getMatFooterTableName())) {
            setVariable(tableName + "_footerKey", MacUtil.getFooterKey(getMatFooter(), rowIndex));
        }
        // The parent still decides whether the delete goes ahead. Its result is returned
        // unchanged.
        return super.beforeFooterDelete(tableName, rowIndex);
    }

    @Override
    public void afterFooterDelete(String tableName) {
        super.afterFooterDelete(tableName);
        if (tableName.equals(getFTName())) {
            if (getVariable(tableName + "_footerKey") != null)
                clearMainFooterInfo(ConvertLib.toString(getVariable(tableName + "_footerKey")));
        } else if (tableName.equals(getProcessFooterTableName())) {
            if (getVariable(tableName + "_ndFooterKey") != null)
                clearProcessFooterInfo(ConvertLib.toString(getVariable(tableName + "_ndFooterKey")));
        } else if (tableName.equals(getMatFooterTableName())) {
            if (getVariable(tableName + "_footerKey") != null)
                clearMatFooterInfo(ConvertLib.toString(getVariable(tableName + "_footerKey")));
        }
    }

    @Override
    public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
        if (tableName.equals(this.getMatFooterTableName())) {
            getMatFooter().setValue(tarIndex, "footerKey", "");
            MacUtil.genSubFooterkey(tarIndex, getMatFooter());
            TradeBeanUtil.generateLOT(tarIndex,getMatFooter());
        }
        super.afterFooterDupRow(tableName, orgIndex, tarIndex);
    }

    @Override
    public boolean footerCellVisible(String tableName, String columnName) {
        if(!StringLib.isEmpty(getMatFooterTableName()) && tableName.equals(this.getMatFooterTableName())) {
            if(isLotnoControlField(columnName)) {
                // Lot columns in the material footer show only when the table exists, lot numbers
                // are in use and the module counts as an inventory module. Any lot column not
                // shown by the rules below reaches return false.
                if (getMatFooter() != null && getUseLotno() && isInventoryModule()) {
                    // With the lot-number table mode on, only the table button and the outstanding
                    // quantity show. The inline lot fields stay hidden because lots are then
                    // edited in the separate table.
                    if (TradeUtil.checkUseLotnoTable(getBeId(), getModule())) {
                        if (isIn(columnName, new String[]{"lotNoTable", "lotnoOutQty"}))
                            return true;
                    } else {
                        // Without the table mode, the inline lot columns show. newLotno and lotno
                        // are always visible, and the rest depend on the entity's lot settings.
                        if(isIn(columnName, new String[] {"newLotno", "lotno"}))
                            return true;
                        else if(columnName.equals("lotnoLot"))
                            return TradeUtil.checkUseLotnoLot(getBeId());
                        else if(columnName.equals("lotnoExpDate"))
                            return TradeUtil.checkUseLotnoExpDate(getBeId());
                        else if(TradeBeanUtil.isLotnoAttrField(columnName))
                            return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
                    }
                }
                return false;
            }
        } else if(!StringLib.isEmpty(getMatLotnoTableName()) && tableName.equals(this.getMatLotnoTableName())) {
            if (MacUtil.isIn(columnName, new String[]{"newLotno", "lotno"})) {
                return true;
            } else if (columnName.equals("lotnoLot")) {
                return TradeUtil.checkUseLotnoLot(getBeId());
            } else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
            }
            return true;
        }

        return super.footerCellVisible(tableName,columnName);
    }

    @Override
    public boolean footerCellRequired(String tableName, String columnName) {
        if(!StringLib.isEmpty(getMatFooterTableName()) && tableName.equals(this.getMatFooterTableName()) && isLotnoControlField(columnName)) {
            if(isIn(columnName, new String[] {"lotno", "lotnoLot", "lotnoExpDate"}))
                return true;
        }
        return super.footerCellRequired(tableName, columnName);
    }

    @Override
    public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
        if (!StringLib.isEmpty(getMatFooterTableName()) && tableName.equals(this.getMatFooterTableName())) {
            if(isLotnoControlField(columnName)) {
                // A row whose chosen product does not use lot numbers, or is not an inventory
                // item, locks every lot column. Rows with no product yet (proId 0) skip this lock.
                if((!getMatFooter().getBoolean(rowIndex, "useLotno") || !getMatFooter().getBoolean(rowIndex, "inventoryItem")) && getMatFooter().getLong(rowIndex, "proId") != 0) return false;
                // The lot-number table button needs both a product and a location on the row, and
                // the table mode switched on for the module.
                if(columnName.equals("lotNoTable")) return getMatFooter().getLong(rowIndex, "proId") != 0 && getMatFooter().getLong(rowIndex, "locId") != 0 && TradeUtil.checkUseLotnoTable(getBeId(), getModule());
                else if(isIn(columnName, new String[] {"newLotno"})) return true;
                else if(isIn(columnName, new String[] {"lotno"})) return true;
                else if(!isIn(columnName, new String[] {"lotno"})) return getMatFooter().getInteger(rowIndex, "newLotno") == 1;
            } else {
                // Material uc is typed by hand only in the dsb module. Elsewhere it is filled from
                // unit prices or lot costs.
                if(MacUtil.isIn(columnName, new String[] {"uc"})) {
                    return getModule().equals("dsb");
                }  else if(MacUtil.isIn(columnName, new String[] {"dualQty", "dualUnitId"})) {
                    // The dual quantity and dual unit are editable only on products flagged
                    // dualUnitNeed.
                    return getMatFooter().getBoolean(rowIndex, "dualUnitNeed");
                }
            }
        } else if(tableName.equals(this.getProcessFooterTableName())) {
            if("matBtn".equals(columnName)) {
                // The material button needs a process chosen on the row, since the materials
                // opened by it hang under that process.
                return getProcessFooter().getLong(rowIndex, "processId") > 0;
            } else if(MacUtil.isIn(columnName, new String[] {"hour", "timeUnit"})) {
                // Hours and time unit are editable only when costUnitPer is cu, which is also the
                // default given to new process rows.
                return getProcessFooter().getValueStr(rowIndex, "costUnitPer").equals("cu");
            }
        } else if(tableName.equals(this.getFTName())) {
            if("processBtn".equals(columnName)) {
                // The process button needs a product on the main row, since process rows are keyed
                // by that product and its lot.
                return getMainFooter().getLong(rowIndex, "proId") > 0;
            }
        }
        
        return super.footerCellEditable(tableName, rowIndex, columnName);
    }

    @Override
    public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
        if(getProcessFooter() != null && tableName.equals(this.getProcessFooterTableName())) {
            if ("sourceId".equals(columnName)) {
                return getProcessFooter().getValueStr(rowIndex, "sourceType");
            }
        } else if(getMatFooter() != null && tableName.equals(this.getMatFooterTableName())) {
            if ("sourceId".equals(columnName)) {
                return getMatFooter().getValueStr(rowIndex, "sourceType");
            }
        }

        return super.getFooterLookupType(tableName, rowIndex, columnName);
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = ((StParameter)event.getSource());
        List<FormatCond> appendConds = param.getAppendConds();
        String compId = event.getComponentId();
        if(event.getLookupAction().getLookupType().equals("dcur")) {
            setlookupParameter(param, "dcur");
        } else if("mainFooter_proId_lookupType".equals(event.getComponentId())) {
            String lookupType = event.getLookupAction().getLookupType();
            if("sofooter".equals(lookupType) || "dnfooter".equals(lookupType) || "sifooter".equals(lookupType) || "consignCdnfooter".equals(lookupType))
                appendConds.add(ErpQueryUtil.simpleCond(lookupType + ".proId.proco.inventoryItem", "=", "1"));
        } else if("mainFooter".equals(event.getComponentId())) {
            int index = event.getLookupAction().getRowIndex();
            String fieldName = event.getLookupAction().getFrom();
            String lookupType = event.getLookupAction().getLookupType();
            // Lot lookups on main rows are limited to this entity and the row's product.
            if(fieldName.equals("lotno")) {
                param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                param.getAppendConds().add(ErpQueryUtil.simpleCond("proId", "=", getMainFooter().getLong(index, "proId") + ""));
            } else if("multiso".equals(lookupType) || "multidn".equals(lookupType) || "multisi".equals(lookupType) || "consignMulticdn".equals(lookupType)) {
                appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));

                long virDeptId = getMainData().getLong(1, "virDeptId");
                if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));
            } else if("sofooter".equals(lookupType) || "dnfooter".equals(lookupType) || "sifooter".equals(lookupType) || "consignCdnfooter".equals(lookupType)) {
                // Builds the path from a source footer line to its header fields. For example, a
                // sofooter lookup filters on sofooter.hId.multiso.tDate and
                // sofooter.hId.multiso.curId.
                String prefix = "sofooter".equals(lookupType) ? "sofooter.hId.multiso." :
                    "dnfooter".equals(lookupType) ? "dnfooter.hId.multidn." :
                    "sifooter".equals(lookupType) ? "sifooter.hId.multisi." :
                    "consignCdnfooter.hId.consignMulticdn.";
                // A main row already tied to a source document offers only that document's lines.
                if(getMainFooter().getLong(index, "sourceId") != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMainFooter().getLong(index, "sourceId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond(prefix + "tDate",  "<=", DateLib.dateToString((Date)getMainData().getValue(1, "tDate"))));
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond(prefix + "curId", "=", curId + ""));

                long virDeptId = getMainData().getLong(1, "virDeptId");
                if(TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond(prefix+"virDeptId", "=", virDeptId + ""));

                appendConds.add(ErpQueryUtil.simpleCond(lookupType + ".proId.proco.inventoryItem", "=", "1"));
            }
        } else if("matFooter".equals(event.getComponentId())) {
            int index = event.getLookupAction().getRowIndex();
            String columnName = event.getLookupAction().getFrom();

            if ("proId".equals(columnName)) {
                // Material products must have a price in the product's stock unit that is in
                // effect on the document date. When the header date is empty, today's date is
                // used.
                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate))
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.add(ErpQueryUtil.simpleCond("#oemPro#.stkUnitId = #oemPro.id.price#.unitId"));
                appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("oemPro.id.price.endDate", ">=", tDate));
            } else if (columnName.equals("processId")) {
                // Switches to a dedicated process search and passes the filled process rows
                // (product, lot, process) as JSON under papdPro. The format is cleared so the new
                // search's own format applies.
                String lookupType = "trdgPapdProcess";
                event.getLookupAction().setLookupType(lookupType);
                param.setStSearch(lookupType);
                param.setFormat(null);
                param.addParam("papdPro", MacJSONUtil.objectToJson(getProLotLookupTable(this.getProcessFooter(), true)));
            } else if ("unitId".equals(columnName)) {
                // Unit choices are limited to the row's product, to units not marked expired, and
                // to prices in effect on the document date or today.
                appendConds.add(ErpQueryUtil.simpleCond("hId", "=", getMatFooter().getLong(index, "proId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("expired", "=", "0"));

                String tDate = getMainData().getValueStr(1, "tDate");
                if (StringLib.isEmpty(tDate))
                    tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.add(ErpQueryUtil.simpleCond("effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("endDate", ">=", tDate));
            } else if(columnName.equals("dualUnitId") && event.getLookupAction().getLookupType().equals("proDualUnit")) {
                // Dual-unit parameters are built from the row by TradeBeanUtil.
                TradeBeanUtil.addDualUnitParameter(param, getMatFooter(), index);
            } else if(event.getStSearch().equals("lotcost")) {
                // lotcost lookups list this entity's lot costs for the row's product and exclude
                // entries whose tranType is system.
                appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
                appendConds.add(ErpQueryUtil.simpleCond("tranType", "!=", "system"));
                appendConds.add(ErpQueryUtil.simpleCond("proId", "=", getMatFooter().getValueStr(index, "proId")));
                // When the soleLotno setting is off for both the entity and the row, the search
                // switches to the lotcostDup variant with its own format.
                if(!TradeUtil.checkUseLotnoAttr(getBeId(), "soleLotno") && !getMatFooter().getBoolean(index, "soleLotno")) {
                    event.getLookupAction().setLookupType("lotcostDup");
                    param.setStSearch("lotcostDup");
                    param.setFormat(null);
                }
                // With virDeptId-based lots on, only lots whose stock movement carries the
                // header's virDeptId are listed.
                if(TradeUtil.useVirDeptLotno(getBeId()) && getMainData().isFieldExist("virDeptId"))
                    appendConds.add(ErpQueryUtil.simpleCond("exists(select 1 from stockmovement where stockmovement.tranType = #lotcost#.tranType and stockmovement.tranId = #lotcost#.tranId and stockmovement.virDeptId = " + getMainData().getLong(1, "virDeptId") + ")"));
                // When showLotnowpos is set, only lots for which calc_locstklvl returns non-zero
                // are listed. The function is called with this entity, module, document id and
                // date, and the row's product.
                if(ConvertLib.toBoolean(this.getVariable("showLotnowpos"))) {
                    FormatCond cond = new FormatCond();
                    cond.setCondString("calc_locstklvl("+getBeId()+", '"+getModule()+"', "+getMainData().getValueStr(1, "id")+", '"+getMainData().getValueStr(1, "tDate")+"', 0, "+getMatFooter().getValueStr(index, "proId")+",  #lotcost#.id) != 0");
                    appendConds.add(cond);
                }
            }
        } else if ("processFooter".equals(event.getComponentId())) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if ("processId".equals(columnName)) {
                // The process lookup receives the reCalcUc flag, the date, and the row's parent
                // product and unit as parameters.
                param.getParams().put("reCalcUc", true);
                param.getParams().put("tDate", getMainData().getValueStr(1, "tDate"));
                param.getParams().put("proId",getProcessFooter().getLong(index, "pproId"));
                param.getParams().put("unitId", getProcessFooter().getLong(index, "unitId"));
            } else if(columnName.equals("pproId")) {
                // Switches to a product-and-lot search fed with the filled main rows. proId and
                // lot are mapped to pproId and pLot by getProLotLookupTable.
                String lookupType = "trdgPapdProLot";
                event.getLookupAction().setLookupType(lookupType);
                param.setStSearch(lookupType);
                param.setFormat(null);
                param.addParam("papdPro", MacJSONUtil.objectToJson(getProLotLookupTable(this.getMainFooter(), false)));
            }
        } else if(sourceBomLookupType != null && sourceBomLookupType.equals(event.getLookupAction().getLookupType())) {
            String sourceModule = getMainData().getValueStr(1, "sourceType");
            if(CawGlobal.getModule(sourceModule).isFmEditor() && !MacUtil.isBESeparate(sourceModule))
                event.getLookupAction().setBeId(0L);
            else event.getLookupAction().setBeId(getBeId());

            // Sources must be dated no later than the document, or no later than today when the
            // header date is empty.
            String tDate = getMainData().getValueStr(1, "tDate");
            if(StringLib.isEmpty(tDate))
                tDate = DateLib.dateToString(DateLib.getCurDate());

            appendConds.add(ErpQueryUtil.simpleCond("tDate", "<=", tDate));

            // Non-BOM sources are also filtered by currency and virDeptId, and they need a
            // non-expired flow from the source module to this module that matches the source's
            // flow type. When the header already has a flow type, the flow must be that one. A
            // flow marked loadOtherFlowType may also match through its own flowTypeId.
            if(!sourceModule.isEmpty() && !sourceModule.equals("bom")) {
                long curId = getMainData().getLong(1, "curId");
                if (curId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("curId", "=", curId + ""));
                    
                long virDeptId = getMainData().getLong(1, "virDeptId");
                if (TradeUtil.useVirDeptSourceId(getBeId()) && virDeptId != 0)
                    appendConds.add(ErpQueryUtil.simpleCond("virDeptId", "=", virDeptId + ""));

                long flowTypeId = getMainData().getLong(1, "flowTypeId");
                appendConds.add(ErpQueryUtil.simpleCond("exists (select 1 from flowtype ft, bsflow bf where ((bf.hId = #" + sourceBomLookupType + "#.flowTypeId) " + (flowTypeId == 0 ? " " : (" or (bf.flowTypeId = #" + sourceBomLookupType + "#.flowTypeId and bf.loadOtherFlowType = 1)")) + ") and bf.srcModuleName = '" + sourceModule + "' "+" and bf.tarModuleName = '" + getModule() + "'"+(flowTypeId == 0 ? " ":" and bf.hId = " + flowTypeId) + " and ft.id = bf.hId and ft.expired = 0) "));
                // Outstanding filtering applies when the flow item loads outstanding quantities,
                // its helper exists and its table is known to the data dictionary.
                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceModule);
                if(item != null) {
                    boolean loadOutQty = item.isLoadOutstanding();
                    String chkTableName = item.getOutstrandingTable();
                    LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());

                    if(loadOutQty && item.isLoadOutstanding() && !StringLib.isEmpty(chkTableName)) {
                        DdTable ddTable = CawGlobal.getDDTable(chkTableName);
                        if(outHelper != null && ddTable != null) {
                            String outstrandingSQL = outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
                            // The helper's SQL is wrapped in an exists on the outstanding table,
                            // joined by hId. completed = 0 is added only when that table has a
                            // completed column. An empty helper SQL adds no condition.
                            if(!StringLib.isEmpty(outstrandingSQL))
                                outstrandingSQL = "  exists (select straight_join 1 from " + chkTableName + " where #"+ sourceBomLookupType +"#.id = " + chkTableName + ".hId and "  + (ddTable.getColumn().containsKey("completed") ? chkTableName + ".completed = 0 and " : " ") + outstrandingSQL + ")";
                            if(!StringLib.isEmpty(outstrandingSQL))
                                appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void lookupData(LookupDecorateEvent event) {
        super.lookupData(event);
    }

    @Override
    public boolean validateValue(ValidateEvent ve) {

        UIComponent component = ve.getComponent();
        Object value = ve.getNewValue();

        if((getMTName()+"_rate").equals(component.getId())) {
            // For example, a rate of 0 fails and 0.5 passes.
            return ConvertLib.toDouble(value) > 0;
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) component;
            String columnName = eTable.getCellColumnName();
            if(getFTName().equals(eTable.getTableName())) {
                if ("qty".equals(columnName)) {
                    // Zero is an accepted qty. A zero qty later triggers the changeQty question in
                    // valueChange instead of being rejected here.
                    return ConvertLib.toDouble(value) >= 0;
                } else if(columnName.equals("sourceId") && isIn(this.getVarSourceIdLookupType(), new String[] {"multiso", "multidn", "multisi", "consignMulticdn"}) || columnName.equals("proId") && isIn(this.getVarProIdLookupType(), new String[] {"sofooter", "dnfooter", "sifooter", "consignCdnfooter"})) {
                    SqlTable dataList = eTable.getLookupResult();
                    if (dataList != null && dataList.size() > 0) {
                        // The source type is read from the row being edited, found through the
                        // grid's current row id.
                        if (BsFlowUtil.checkDuplicateFlowType(getModule(), getMainFooter().getValueStr(eTable.getModel().getRowIndex(eTable.getCellRowid()), "sourceType"), dataList, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), new String[]{"ce01_core.multipleDoctypeWarning"});
                            return false;
                        }

                        // selectDistinctTable yields one row per distinct curId. More than one row
                        // means the picked rows use different currencies. A null result is
                        // rejected as well.
                        SqlTable curList = MacSqlTableLib.selectDistinctTable(dataList, "curId");
                        if(curList == null || curList.size() > 1) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_trdg.differentCurSO"});
                            return false;
                        }
                        // The same distinct-row test applies to virDeptId, but only when sources
                        // are tied to virtual departments.
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(dataList, "virDeptId");
                        if(TradeUtil.useVirDeptSourceId(getBeId()) && (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(ve.getComponent(), new String[] {"ce01_core.differentVirDept"});
                            return false;
                        }
                    }
                }
            }
        }
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        // Commands shaped like add_x_y add a remark. The second and third parts are passed to
        // MacBeanUtil.addRemark, with the remark table named by the module's remTable parameter.
        if (command.startsWith("add_")) {
            String[] splits = command.split("_");
            String remTableName = this.getRemName();
            MacBeanUtil.addRemark(splits[1], this.getEntity().getData(remTableName), remTableName, splits[2], getBeId());
        } else if ("processBtn".equals(command) && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable)vae.getComponent();
            
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable footer = this.getMainFooter();
            // A main row without a product cannot own process rows, so an empty-input message is
            // shown and nothing else happens.
            if(footer.getLong(rowIndex, "proId") == 0) {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + CawGlobal.getMess("ce01_core.pro"));
                return;
            }
            // Stored before the loop because defaultProcessPProFields reads this variable to
            // decide which main row the empty process rows belong to.
            this.setVariable("last_click_processBtn_row", rowIndex);

            SqlTable processFooter = this.getProcessFooter();
            long pproId = footer.getLong(rowIndex, "proId");
            String pLot = footer.getValueStr(rowIndex, "lot");

            int processRec = 0;

            boolean hasFind = false;
            // Finds the first process row with this product and lot. Along the way, rows with no
            // process yet get their parent fields defaulted from the clicked row.
            for(int i=1; i <= processFooter.size(); i++) {
                if(!hasFind && processFooter.getLong(i, "pproId") == pproId && processFooter.getValueStr(i, "pLot").equals(pLot)) {
                    processRec = i;
                    hasFind = true;
                }
                if(processFooter.getLong(i, "processId") <= 0) {
                    defaultProcessPProFields(processFooter, i);
                }
            }

            MacWebUtil.reloadEditTable("processFooter");
            MacWebUtil.focusEditTableCell("processFooter", processRec, "pproId");
        } else if ("matBtn".equals(command) && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable)vae.getComponent();
            
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // Stored before the loop because defaultMatPProFields reads this row number to pick
            // the parent process row.
            this.setVariable("last_click_matBtn_row", rowIndex);

            SqlTable mat = this.getMatFooter();
            long processId = this.getProcessFooter().getLong(rowIndex, "processId");
            long pproId = this.getProcessFooter().getLong(rowIndex, "pproId");
            String pLot = this.getProcessFooter().getValueStr(rowIndex, "pLot");

            int matRec = 0;

            boolean hasFind = false;
            // Finds the first material row under this process, product and lot. Material rows with
            // no product get their parent fields defaulted from the clicked process row.
            for(int i=1; i <= mat.size(); i++) {
                if(!hasFind && mat.getLong(i, "processId") == processId && mat.getLong(i, "pproId") == pproId && mat.getValueStr(i, "pLot").equals(pLot)) {
                    matRec = i;
                    hasFind = true;
                }
                if(mat.getLong(i, "proId") <= 0) {
                    defaultMatPProFields(mat, i);
                }
            }

            MacWebUtil.reloadEditTable("matFooter");
            MacWebUtil.focusEditTableCell("matFooter", matRec, "pproId");
        } else if("lotNoTable".equals(command) && vae.getComponent() instanceof EditTable && ((EditTable)vae.getComponent()).getTableName().equals(this.getFTName())) {
            EditTable eTable = (EditTable)vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            setVariable("oldQty", getMainFooter().getValueNum(rowIndex, "qty"));
        } else if ("lotNoTable".equals(command) && vae.getComponent() instanceof EditTable && ((EditTable) vae.getComponent()).getTableName().equals(this.getMatFooterTableName())) {
            EditTable eTable = (EditTable) vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            String footerKey = getMatFooter().getValueStr(rowIndex, "footerKey");

            SqlTable lotnoTable = getMatLotnoTable().genEmptyTable();
            ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, getMatLotnoTable()) {
                @Override
                public boolean condition() {
                    return PapdBase.this.getMatLotnoTable().getValueStr(incRow, "footerKey").equals(footerKey);
                }
            };
            lotnoAppend.action();

            TradeWebUtil.edit_lotno_table("matFooter", this.getMatFooterTableName(), this.getMatLotnoTableName(), getBeId(), this.getMenuCode(), this.getMainData().getValueStr(1, "code"), this.getMainData().getValueStr(1, "tDate"), rowIndex,
                    footerKey, getMatFooter().getLong(rowIndex, "proId"), getMatFooter().getLong(rowIndex, "locId"), 0L, getMatFooter().getLong(rowIndex, "unitId"), getMatFooter().getDouble(rowIndex, "qtyNeed"), lotnoTable,
                    getMatFooter().getBoolean(rowIndex, "soleLotno"), "pro", 0L, getMatFooter().getLong(1, "id"),
                    ConvertLib.toBoolean(getVariable("showLotnowpos")), ConvertLib.toBoolean(getVariable("showLotnownz")));
        } else if ("btn_load".equals(command)) {
            sourceBomLookupType = getMainData().getValueStr(1, "sourceType");
            BsFlowItem item = BsFlowUtil.getBsFlowItem(this.getModule(), sourceBomLookupType);
            if (item != null) sourceBomLookupType = item.getModuleLookupType();
            if(sourceBomLookupType.equals("bom")) sourceBomLookupType = "approvedCBom";
            // An empty sourceType opens no dialog, but the field still holds the empty string.
            if (!sourceBomLookupType.isEmpty())
                MacWebUtil.browseData(sourceBomLookupType,true,this.getLooupDialogName());
        } else if(command.equals("viewMatLocLvl") && vae.getComponent() instanceof EditTable) {
            EditTable eTable = (EditTable)vae.getComponent();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            // Shows the stock levels by location for the clicked material row.
            view_mat_location_stock_level(eTable, rowIndex);
        }
    }

    @Override
    public void valueChange(ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        // Keeps the old currency, refreshes the currency fields, then reprices the materials in
        // the new currency.
        if((getMTName()+"_curId").equals(component.getId())) {
            this.setVariable("oldCurId", ((Long)vce.getOldValue()).longValue());
            this.assign_cur();

            update_matUc_byPrice();
        } else if((getMTName()+"_rate").equals(component.getId())) {
            // A new rate changes every converted cost, so the materials are repriced.
            update_matUc_byPrice();
        } else if (component.getId().equals(getMTName() + "_mLocId")) {
            SqlTable mFooter = getMatFooter();
            for (int i = 1; i <= mFooter.size() ; i++) {
                if(TradeUtil.needRelpaceFieldsFromHeaderToFooters(getBeId(), getModule()) || mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0)
                    mFooter.setValue(i, "locId", this.getMainData().getValue(1, "mLocId"));
            }
            MacWebUtil.reloadEditTable("matFooter");
        } else if((getMTName()+"_virDeptId").equals(component.getId())) {
            this.setVariable("oldVirDeptId", ((Long)vce.getOldValue()).longValue());
            if(TradeUtil.useVirDeptSourceId(getBeId()) && hasTableData()) askClearTableExceptPro("changeVirDept");
            else checkBsFlow("virDeptId");
        } else if (component instanceof EditTable) {
            EditTable eTable = (EditTable) vce.getComponent();
            String tableName = eTable.getTableName();
            String columnName = eTable.getCellColumnName();
            int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
            SqlTable myTable = eTable.getLookupResult();
            if (getFTName().equals(tableName)) {
                SqlTable asbt = getMainFooter();
                // A new product first drops the row's process and material rows, because they were
                // keyed to the old product and lot.
                if ("proId".equals(columnName)) {
                    this.clearMainFooterInfo(rowIndex);
                    if (myTable != null && myTable.size() > 0) {
                        // Plain product picks use load_pro_code. Picks of source footer lines use
                        // assign_footer, which also copies child rows, so both child grids are
                        // reloaded.
                        if (getVarProIdLookupType().equals("stPro")) {
                            this.load_pro_code(rowIndex,eTable,myTable);
                        } else if(getVarProIdLookupType().equals("sofooter") || getVarProIdLookupType().equals("dnfooter") || getVarProIdLookupType().equals("sifooter") || getVarProIdLookupType().equals("consignCdnfooter")) {
                            this.assign_footer(rowIndex, eTable, myTable);
                            MacWebUtil.reloadEditTable("processFooter");
                            MacWebUtil.reloadEditTable("matFooter");
                        }
                    }
                } else if("sourceId".equals(columnName)) {
                    if (myTable != null && myTable.size() > 0) {
                        String lookupType = this.getVarSourceIdLookupType();
                        if(isIn(lookupType, new String[] {"multiso", "multidn", "multisi", "consignMulticdn"})) {
                            long bsFlowType = getMainData().getLong(1, "flowTypeId");
                            this.assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), myTable, lookupType);
                            clearMainFooterInfo(rowIndex);
                            setVariable(getFTName() + "_sourceId_lookupList", myTable);
                            setVariable(getFTName() + "_rowIndex", rowIndex);
                            askLoadingOption(getMainFooter().getValueStr(rowIndex,"sourceType"),bsFlowType == getMainData().getLong(1, "flowTypeId"));
                        }
                    } else {
                        // A cleared sourceId also clears the row's children and its sourceLot.
                        clearMainFooterInfo(rowIndex);
                        getMainFooter().setValue(rowIndex, "sourceLot", "");
                    }
                } else if("qty".equals(columnName)) {
                    // The old qty is kept so change_base_qty can scale by new over old, and so a
                    // NO answer in changeQty can restore it.
                    this.setVariable("oldQty", ((Double)vce.getOldValue()).doubleValue());
                    setVariable(getFTName() + "_rowIndex", rowIndex);
                    // A qty of zero or below asks whether to clear the row's sub rows. A positive
                    // qty rescales them. Either way, nothing happens when no process row holds
                    // data.
                    if((Double)vce.getNewValue() <= 0) {
                        if(hasSubFooterData()) askClearTableData("changeQty");
                    } else {
                        if(hasSubFooterData()) {
                            change_base_qty(rowIndex);
                        }
                    }
                    // The main cost is recomputed for qty and unit changes alike. This only has an
                    // effect in asb.
                    calc_main_uc(asbt,rowIndex);
                } else if("unitId".equals(columnName)) {
                    calc_main_uc(asbt,rowIndex);
                }
            } else if ("processFooter".equals(component.getId())) {
                // The old process, product and lot are captured before clearing, because
                // replaceMatProcesPpro moves material rows from the old process to the new one.
                if (columnName.equals("processId")) {
                    long oldProcessId = ConvertLib.toLong(vce.getOldValue());
                    // pproId and pLot come from the row, not the event, since only processId
                    // changed.
                    long oldPproId = getProcessFooter().getLong(rowIndex, "pproId");
                    String oldPLot = getProcessFooter().getValueStr(rowIndex, "pLot");

                    clearProcessFooterInfo(rowIndex);
                    SqlTable processList = eTable.getLookupResult();
                    if (processList != null && processList.size() > 0) {
                        // Several picked processes fill this row and add new rows below it.
                        this.load_process(rowIndex, processList, eTable);
                    }

                    this.replaceMatProcesPpro(rowIndex, oldProcessId, oldPproId, oldPLot);
                } else if(columnName.equals("pproId")) {
                    long oldPproId = ConvertLib.toLong(vce.getOldValue());
                    String oldPLot = getProcessFooter().getValueStr(rowIndex, "pLot");
                    long oldProcessId = getProcessFooter().getLong(rowIndex, "processId");

                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        getProcessFooter().setValue(rowIndex, "pLot", proList.getValue(1, "pLot"));
                    } else {
                        getProcessFooter().setValue(rowIndex, "pLot", "");
                    }

                    reGenProcessFooterFooterKey(getProcessFooter(), rowIndex);

                    this.replaceMatProcesPpro(rowIndex, oldProcessId, oldPproId, oldPLot);

                    // getMainRec returns 0 when no main row matches, so only existing parents are
                    // recomputed.
                    int oldMainRec = getMainRec(oldPproId, oldPLot);
                    int newMainRec = getMainRec(getProcessFooter(), rowIndex);

                    if(oldMainRec > 0)
                        calc_main_uc(getMainFooter(),oldMainRec);
                    if(newMainRec > 0)
                        calc_main_uc(getMainFooter(),newMainRec);
                    MacWebUtil.reloadEditTable("mainFooter");
                } else if(MacUtil.isIn(columnName, new String[] {"uc", "hour", "costUnitPer"})) {
                    // Changes to uc, hour or costUnitPer recompute the row's pc and the total,
                    // then the parent main row's cost.
                    calc_process_pc(getProcessFooter(), rowIndex);

                    int mainRec = getMainRec(getProcessFooter(),rowIndex);
                    if(mainRec > 0) {
                        calc_main_uc(getMainFooter(),mainRec);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                }
            } else if ("matFooter".equals(component.getId())) {
                if (columnName.equals("proId")) {
                    SqlTable proList = eTable.getLookupResult();
                    // The row is cleared before loading, which also removes its old lot rows.
                    this.clearMatFooterInfo(rowIndex);
                    if (proList != null && proList.size() > 0) {
                        this.load_mat_code(rowIndex, proList, eTable);
                    }
                } else if(columnName.equals("processId")) {
                    // Takes the parent product and lot from the chosen process and relinks the
                    // row's keys. Main costs are recomputed only when the parent actually changed.
                    String oldPLot = getMatFooter().getValueStr(rowIndex, "pLot");
                    long oldPproId = getMatFooter().getLong(rowIndex, "pproId");

                    SqlTable processList = eTable.getLookupResult();
                    if (processList != null && processList.size() > 0) {
                        getMatFooter().setValue(rowIndex, "pproId", processList.getValue(1, "pproId"));
                        getMatFooter().setValue(rowIndex, "pLot", processList.getValue(1, "pLot"));
                    } else {
                        getMatFooter().setValue(rowIndex, "pproId", 0);
                        getMatFooter().setValue(rowIndex, "pLot", "");
                    }

                    reGenMatFooterNdFooterKey(getMatFooter(), rowIndex);
                    if(oldPproId != getMatFooter().getLong(rowIndex, "pproId") || !oldPLot.equals(getMatFooter().getValueStr(rowIndex, "pLot"))) {
                        int oldMainRec = getMainRec(oldPproId, oldPLot);
                        int newMainRec = getMainRec(getMatFooter(), rowIndex);

                        if(oldMainRec > 0)
                            calc_main_uc(getMainFooter(),oldMainRec);
                        if(newMainRec > 0)
                            calc_main_uc(getMainFooter(),newMainRec);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                } else if(MacUtil.isIn(columnName, new String[]{"matcatId", "refdest"})) {

                } else if(MacUtil.isIn(columnName, new String[] {"qtyNeed"})) {
                    // The dual quantity follows qtyNeed. The material cost, the parent main cost
                    // and the uncovered lot quantity are then refreshed in that order.
                    getCalcDelegate().refresh_dual_qty_field(getMatFooter(), rowIndex, "unitId", "qtyNeed", "dualUnitId", "dualQty");
                    calc_mat_matUc(getMatFooter(), rowIndex);

                    int mainRec = getMainRec(getMatFooter(), rowIndex);
                    if(mainRec > 0) {
                        calc_main_uc(getMainFooter(),mainRec);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }

                    this.calc_a_matfooter_lotnoOutQty(rowIndex);
                } else if(MacUtil.isIn(columnName, new String[]{"uc"})) {
                    calc_mat_matUc(getMatFooter(), rowIndex);
                    int mainRec = getMainRec(getMatFooter(), rowIndex);
                    if(mainRec > 0) {
                        calc_main_uc(getMainFooter(),mainRec);
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                } else if(MacUtil.isIn(columnName, new String[]{"unitId"})) {
                    // Converts qtyNeed from the old unit to the new one first. The unit's price uc
                    // is then applied: copied when it is in the document currency, otherwise
                    // converted through its openRate.
                    long oldUnitId = ConvertLib.toLong(vce.getOldValue());
                    getCalcDelegate().calc_qty_a_unit(getMatFooter(),rowIndex,oldUnitId, false,"unitId","qtyNeed");

                    if (ConvertLib.toLong(vce.getNewValue()) != 0) {
                        SqlTable unitList = eTable.getLookupResult();
                        if (unitList != null && unitList.size() > 0) {
                            long curId = getMainData().getLong(1, "curId");
                            double rate = getMainData().getValueNum(1, "rate");

                            long ucCurId = unitList.getLong(1, "ucCurId");
                            if(curId == ucCurId) {
                                getMatFooter().setValue(rowIndex, "uc", unitList.getValue(1, "uc"));
                            } else {
                                // Example of the conversion: a uc of 10 with openRate 7.8 and a
                                // document rate of 1 gives 78. With no rate found for that
                                // currency, or a document rate of 0, the old uc stays.
                                SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(ConvertLib.toString(ucCurId), getDomCurId(), DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));
                                TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[]{"curId"});
                                int i = rateInfoIndex.seek(ConvertLib.toString(ucCurId));
                                if (i > 0 && rate != 0) {
                                    getMatFooter().setValue(rowIndex, "uc", MathLib.round(unitList.getValueNum(1, "uc") * rateInfo.getValueNum(i, "openRate") / rate, this.getUcDecimal()));
                                }
                            }

                            // Lot costs then override uc on this single row when its stkMth is
                            // exact.
                            resetMatLotnoUc(getMatFooter(), rowIndex, rowIndex, getMatLotnoTable(), curId, rate);

                            calc_mat_matUc(getMatFooter(), rowIndex);
                            int mainRec = getMainRec(getMatFooter(), rowIndex);
                            if(mainRec > 0) {
                                calc_main_uc(getMainFooter(),mainRec);
                                MacWebUtil.reloadEditTable("mainFooter");
                            }
                        }
                    }

                } else if(MacUtil.isIn(columnName, new String[]{"dualUnitId"})) {
                    long oldDualUnitId = ConvertLib.toLong(vce.getOldValue());
                    getCalcDelegate().calc_qty_a_unit(getMatFooter(),rowIndex,oldDualUnitId, true);
                } else if (columnName.equals("lotno")) {
                    // A lot picked from the list copies its fields. An existing lot (newLotno 0)
                    // keeps its id and refreshes uc from lot costs. A new lot (newLotno 1) clears
                    // the id and lotnoLot.
                    SqlTable proList = eTable.getLookupResult();
                    if (proList != null && proList.size() > 0) {
                        int newLotNo = getMatFooter().getInteger(rowIndex, "newLotno");
                        TradeBeanUtil.assignedLotnoFieldValue(getMatFooter(), rowIndex, proList, 1);
                        if(newLotNo == 0) {
                            getMatFooter().setValue(rowIndex, "lotNoId", proList.getValue(1, "st_id"));

                            long curId = getMainData().getLong(1, "curId");
                            double rate = getMainData().getValueNum(1, "rate");
                            resetMatLotnoUc(getMatFooter(), rowIndex, rowIndex, getMatLotnoTable(), curId, rate);
                        } else if(newLotNo == 1) {
                            getMatFooter().setValue(rowIndex, "lotNoId", 0);
                            getMatFooter().setValue(rowIndex, "lotnoLot", "");
                        }
                    } else if (ConvertLib.toString(vce.getNewValue()).isEmpty()) {
                        TradeBeanUtil.clearLotnoInfo(getMatFooter(), rowIndex);
                    } else {
                        if(getMatFooter().getInteger(rowIndex, "newLotno") == 0) getMatFooter().setValue(rowIndex, "lotNoId", 0);

                        getMatFooter().setValue(rowIndex, "newLotno", 1);
                    }
                } else if(columnName.equals("newLotno")) {
                    // Lot fields are cleared before newLotno is written, so the new flag is the
                    // value that remains on the row.
                    TradeBeanUtil.clearLotnoInfo(getMatFooter(), rowIndex);
                    getMatFooter().setValue(rowIndex, "newLotno", vce.getNewValue());
                }
            }
        }
    }

    @Override
    public void dialogCallback(ViewActionEvent vae) {
        // The parent handles its dialogs first. Dialogs are then matched by name, and the first
        // match wins.
        super.dialogCallback(vae);

        CawDialog dialog = (CawDialog) vae.getSource();
        String dialogName = dialog.getDialogName();
        String remTableName = this.getRemName();
        // Remark dialogs are named with the remark table as prefix. An OK loads the returned
        // remark into that table.
        if(dialogName.startsWith(remTableName + "_")) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                MacBeanUtil.loadRemark(this.getEntity().getData(remTableName), dialog.getDialogName(),dialog.getReturn().getResult());
            }
        } else if("changeVirDept".equals(dialog.getDialogName())) {
            // YES clears footers, keeping product sources, and re-checks the flow for the new
            // department. Any other answer restores the saved virDeptId and refreshes the field.
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                clearFooter(false);
                checkBsFlow("virDeptId");
            } else {
                getMainData().setLong(1, "virDeptId", (Long)this.getVariable("oldVirDeptId"));
                WebUtil.update(new String[] {getMTName()+"_virDeptId"});
            }
        } else if("changeQty".equals(dialogName)) {
            // YES removes the row's process and material rows. Any other answer restores the qty
            // saved before the change.
            int rowIndex = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
                this.clearMainFooterInfo(MacUtil.getFooterKey(getMainFooter(),rowIndex));
            } else {
                getMainFooter().setValue(rowIndex, "qty", ((Double)this.getVariable("oldQty")).doubleValue());
            }
            MacWebUtil.reloadEditTable(getFTName());
        } else if(dialog.getDialogName().equals(getFTName()+"_proId_sofooter") || dialog.getDialogName().equals(getFTName()+"_proId_dnfooter") || dialog.getDialogName().equals(getFTName()+"_proId_sifooter") || dialog.getDialogName().equals(getFTName()+"_proId_consignCdnfooter")) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map)dialog.getReturn().getResult();
                SqlTable lookupResult = (SqlTable)retMap.get("data");
                if(lookupResult != null && lookupResult.size() > 0) {
                    EditTable eTable = (EditTable)WebUtil.findComponent("mainFooter");
                    this.assign_footer(ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex")), eTable, lookupResult);
                    MacWebUtil.runUdfUpdate(eTable, "proId", getModuleController());
                    MacWebUtil.partialUpdateEditTable(eTable);
                    MacWebUtil.reloadEditTable("processFooter");
                    MacWebUtil.reloadEditTable("matFooter");
                }
            }
        } else if(sourceBomLookupType != null && this.getLooupDialogName().equals(dialog.getDialogName())) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                JSONArray lookupResult = (JSONArray) dialog.getReturn().getResult();
                load_source_bom_tran(lookupResult);
            }
        } else if ("lotNoTable".equals(dialogName)) {
            if(dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
                Map<String, Object> retMap = (Map) dialog.getReturn().getResult();
                String compId = ConvertLib.toString(retMap.get("compId"));
                String footerName = ConvertLib.toString(retMap.get("footerName"));
                String lotnoName = ConvertLib.toString(retMap.get("lotnoName"));
                SqlTable footerTable = this.getEntity().getData(footerName);
                SqlTable lotnoTable = this.getEntity().getData(lotnoName);
                if(StringLib.isEmpty(compId) || lotnoTable == null || footerTable == null)
                    return;
                if (lotnoName.equals(this.getMatLotnoTableName())) {
                    SqlTable lookupResult = (SqlTable) retMap.get("data");
                    int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                    String footerKey = ConvertLib.toString(retMap.get("footerKey"));
                    double ttlQty = ConvertLib.toDouble(retMap.get("ttlQty"));

                    // Replaces this material row's lot rows. Old rows with the same footerKey are
                    // deleted, then returned rows are appended when they have a lot or a new-lot
                    // flag and a non-zero qty.
                    ITableDelete delete = new TableDeleteAdapter(lotnoTable) {
                        @Override
                        public boolean condition() {
                            return lotnoTable.getValueStr(srcRow, "footerKey").equals(footerKey);
                        }
                    };
                    delete.action();

                    ITableAppend lotnoAppend = new TableAppendAuto(lotnoTable, lookupResult) {
                        @Override
                        public boolean condition() {
                            return (!StringLib.isEmpty(lookupResult.getValueStr(incRow, "lotno")) || lookupResult.getInteger(incRow, "newLotno") == 1) && lookupResult.getDouble(incRow, "qty") != 0;
                        }
                    };
                    lotnoAppend.action();

                    // When the lots cover no more than qtyNeed, the rest is outstanding: qtyNeed
                    // 10 and ttlQty 4 leave 6. When the lots exceed it, qtyNeed is raised to the
                    // total and 0 is outstanding: 10 and 12 give qtyNeed 12. A total of 0 leaves
                    // all of qtyNeed outstanding.
                    if(getMatFooter().getDouble(rowIndex, "qtyNeed") >= ttlQty || ttlQty == 0) {
                        getMatFooter().setValue(rowIndex, "lotnoOutQty", MathLib.round(getMatFooter().getDouble(rowIndex, "qtyNeed") - ttlQty, this.getQtyDecimal()));
                    } else {
                        getMatFooter().setValue(rowIndex, "qtyNeed", ttlQty);
                        getMatFooter().setValue(rowIndex, "lotnoOutQty", 0);
                    }

                    // Only the edited row is refreshed in the grid, through its row id in the
                    // table model.
                    UIComponent comp = WebUtil.findComponent(compId);
                    if (comp != null) {
                        ((EditTable)comp).fireTableRowUpdate(this.getTableModel(footerName).getRowId(rowIndex));
                        MacWebUtil.partialUpdateEditTable((EditTable) comp);
                    }
                } else if(lotnoName.equals(this.getLTName())) {
                    int rowIndex = ConvertLib.toInteger(retMap.get("rowIndex"));
                    double old_qty = ConvertLib.toDouble(this.getVariable("oldQty"));
                    if(MathLib.round(getMainFooter().getValueNum(rowIndex, "qty"), this.getQtyDecimal()) > MathLib.round(old_qty, this.getQtyDecimal()) && hasSubFooterData())
                        change_base_qty(rowIndex);
                }
            }
        }
    }

    @Override
    public void clearFooter() {
        // Also empties the whole material lot table, since no material rows remain to own lot
        // rows.
        super.clearFooter();
        this.getEntity().getData(this.getMatLotnoTableName()).clear();
    }

    @Override
    public void clearFooter(boolean delProSource) {
        // After the parent clears, the remaining main rows are indexed by footerKey. Lot rows
        // whose footerKey is not among them (a seek below zero) are deleted.
        super.clearFooter(delProSource);

        SqlTable footer = this.getMainFooter();
        SqlTable lotnotable = this.getEntity().getData(this.getMatLotnoTableName());

        TableStaticIndexAdapter footerStaticIndex = new TableStaticIndexAdapter(footer) {
            @Override
            public String getIndexKey() {
                return src.getValueStr(srcRow, "footerKey");
            }
        };
        footerStaticIndex.action();

        TableDeleteAdapter delete = new TableDeleteAdapter(lotnotable) {
            @Override
            public boolean condition() {
                return footerStaticIndex.seek(src.getString(srcRow, "footerKey")) < 0;
            }
        };
        delete.action();
    }

    /**
     * Fills main rows from picked source lines. The first line goes into rowIndex and each further
     * line into a newly added row. Each row's process and material rows are copied from the cached
     * source data and scaled by the ratio of loaded to required quantity.
     */
    public void assign_footer(int rowIndex,EditTable eTable, SqlTable lookupResult) {
        if(lookupResult != null && lookupResult.size() > 0) {
            // These tables are read from the page variables mainTable, processFooter and
            // matFooter, so they must already be stored when this runs. Null picks do nothing.
            SqlTable mainTable = (SqlTable) this.getVariable("mainTable");
            SqlTable processFooterData = (SqlTable) this.getVariable("processFooter");
            SqlTable matFooterData = (SqlTable) this.getVariable("matFooter");

            // Finds the source header row whose orderId equals the first picked line's orderId.
            // Header fields are copied from that row alone.
            int incRow = MacSqlTableLib.seek(mainTable, new String[]{"orderId"}, lookupResult, 1);

            assign_header(getMainFooter().getValueStr(rowIndex, "sourceType"), SqlTableLib.copyRow(incRow, mainTable), "");

            SqlTable footer = this.getMainFooter();
            // Points the grid at the target row and fires an update before any further rows are
            // added.
            eTable.setCellRowid(this.getTableModel(this.getFTName()).getRowId(rowIndex));
            eTable.fireTableRowUpdate(eTable.getCellRowid());

            String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
            boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
            String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
            String locIdLookup = MacWebUtil.getLookupType(eTable, "locId");
            List<Integer> rowIndexs = ListLib.newList();
            int currentIndex = rowIndex;
            for(int i=1; i<=lookupResult.size(); i++) {
                if(i != 1) {
                    boolean flag = this.getTableModel(this.getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    // If the grid refuses to add a row, that line is skipped and the remaining
                    // lines still load.
                    if(!flag) continue;
                    currentIndex=eTable.getNewIndex();
                }

                rowIndexs.add(currentIndex);

                footer.setValue(currentIndex, "sourceType", sourceType);
                footer.setValue(currentIndex, "loadOutQty", loadOutQty);
                footer.setValue(currentIndex, "sourceId", lookupResult.getValue(i, "orderId"));
                footer.setValue(currentIndex, "sourceLot", lookupResult.getValue(i, "lot"));
                footer.setValue(currentIndex, "proId", lookupResult.getValue(i, "proId"));

                MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), lookupResult, "pro", this.getFTName(), "bDesc", currentIndex, i);
                MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), lookupResult, "pro", this.getFTName(), "dDesc", currentIndex, i);
                footer.setValue(currentIndex, "unitId", lookupResult.getValue(i, "unitId"));
                footer.setLong(currentIndex, "dualUnitId", lookupResult.getLong(i, "dualUnitId"));
                
                // The loaded quantities are the source's outstanding quantities, rounded to qty
                // precision.
                footer.setValue(currentIndex, "qty", MathLib.round(lookupResult.getDouble(i, "outQty"), this.getQtyDecimal()));
                footer.setValue(currentIndex, "dualQty", MathLib.round(lookupResult.getDouble(i, "outDualQty"), this.getQtyDecimal()));

                setLookupShow(true, getSourceKeyLookupType(sourceType), lookupResult, i, "st_");
                setLookupShow(true, unitIdLookup, lookupResult, i, "unit");

                // The header location is the default, and a non-zero location on the source line
                // replaces it.
                footer.setLong(currentIndex, "locId", this.getMainData().getLong(1, "locId"));
                if(lookupResult.getLong(i, "locId") != 0) {
                    footer.setValue(currentIndex, "locId", lookupResult.getValue(i, "locId"));
                    setLookupShow(true, locIdLookup, lookupResult, i, "loc");
                }

                if(lookupResult.isFieldExist("cuspono"))
                    footer.setValue(currentIndex, "cuspono", lookupResult.getValue(i, "cuspono"));
                footer.setValue(currentIndex, "useLotno", lookupResult.getValue(i, "useLotno"));
                footer.setValue(currentIndex, "soleLotno", lookupResult.getValue(i, "soleLotno"));
                footer.setValue(currentIndex, "inventoryItem", lookupResult.getValue(i, "inventoryItem"));
                // The lot and sub key are generated before assignedSubTable, which reads the row's
                // key and lot column to link the copied child rows.
                TradeBeanUtil.generateLOT(currentIndex, footer);
                MacUtil.genSubFooterkey(currentIndex, footer);

                // Scales BOM-based sub-rows when the quantity loaded differs from the BOM's
                // required quantity. Example: bomRQty 10 and outQty 4 give a ratio of 0.4. Both
                // sides are rounded first, so tiny float differences keep the ratio at 1. It only
                // applies when bomRQty is positive, which avoids dividing by zero.
                double qtyRatio = 1;
                if (MathLib.round(lookupResult.getValueNum(i, "bomRQty"), this.getQtyDecimal()) > 0 && MathLib.round(lookupResult.getValueNum(i, "bomRQty"), this.getQtyDecimal()) != MathLib.round(lookupResult.getValueNum(i, "outQty"), this.getQtyDecimal()))
                    qtyRatio = MathLib.round(lookupResult.getValueNum(i, "outQty"), this.getQtyDecimal()) / MathLib.round(lookupResult.getValueNum(i, "bomRQty"), this.getQtyDecimal());
                // The same rule applies to the dual unit, comparing the source dualQty with
                // outDualQty. For example, 6 and 3 give a ratio of 0.5.
                double dualQtyRatio = 1;
                if (MathLib.round(lookupResult.getValueNum(i, "dualQty"), this.getDualQtyDecimal()) > 0 && MathLib.round(lookupResult.getValueNum(i, "dualQty"), this.getDualQtyDecimal()) != MathLib.round(lookupResult.getValueNum(i, "outDualQty"), this.getDualQtyDecimal()))
                    dualQtyRatio = MathLib.round(lookupResult.getValueNum(i, "outDualQty"), this.getDualQtyDecimal()) / MathLib.round(lookupResult.getValueNum(i, "dualQty"), this.getDualQtyDecimal());

                this.assignedSubTable(currentIndex, lookupResult, i, processFooterData, matFooterData, qtyRatio, dualQtyRatio);
                // The main cost is recomputed after the child rows exist, since it is derived from
                // them.
                calc_main_uc(footer,currentIndex);

                this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(),currentIndex,lookupResult,i);
            }
        }
    }

    @Override
    public void assign_header(String sourceType, SqlTable lookupList, String lookupType) {
        if(lookupList == null || lookupList.size() == 0) {
            return;
        }

        Long flowTypeId = BsFlowUtil.getFlowTypeId(getModule(), sourceType, lookupList,"flowTypeId");
        // The flow type and its dependent conditions are set only when a non-zero flow type is
        // found for the rows.
        if(flowTypeId != 0) {
            getMainData().setValue(1, "flowTypeId", flowTypeId);
            setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, this.getModule()));
            TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));

            String myLookupType = MacWebUtil.getLookupType(getMTName()+"_flowTypeId");
            String dataField = lookupType.isEmpty() ? "flowType" : (lookupType + ".flowTypeId.bsFLowType.");
            setLookupShow(false, myLookupType, lookupList, 1, dataField);
            WebUtil.update(new String[]{getMTName()+"_flowTypeId"});
        }

        getMainData().setValue(1, "curId", lookupList.getValue(1, "curId"));
        String myLookupType = MacWebUtil.getLookupType(getMTName()+"_curId");
        String dataField = lookupType.isEmpty() ? "cur" : (lookupType + ".curId.cur.");
        setLookupShow(false, myLookupType,lookupList,1, dataField, MacUtil.getCurSuffixs());
        // Called after curId is set, so the currency-derived fields follow the new currency.
        this.assign_cur();

        getMainData().setValue(1, "staffId", lookupList.getValue(1, "staffId"));
        myLookupType = MacWebUtil.getLookupType(getMTName()+"_staffId");
        dataField = lookupType.isEmpty() ? "staff" : (lookupType + ".staffId.staff.");
        setLookupShow(false,myLookupType, lookupList,1,dataField);
        WebUtil.update(new String[] {getMTName()+"_staffId"});

        getMainData().setValue(1, "virDeptId", lookupList.getValue(1, "virDeptId"));
        myLookupType = MacWebUtil.getLookupType(getMTName()+"_virDeptId");
        dataField = lookupType.isEmpty() ? "virDept" : (lookupType + ".virDeptId.virDept.");
        setLookupShow(false, myLookupType, lookupList,1, dataField);
        WebUtil.update(new String[] {getMTName()+"_virDeptId"});
    }

    /**
     * Fills main rows from picked products, one row per product, in the same way as assign_footer.
     * The unit and descriptions come from the product's stock price. Lot, dual-unit and location
     * settings come from product info.
     */
    public void load_pro_code(int rowIndex,EditTable eTable, SqlTable proList) {
        SqlTable asbt = this.getMainFooter();
        SqlTable proInfo = ErpQueryUtil.getProInfo(proList, getBeId(), "id");
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
        String sourceType = asbt.getValueStr(rowIndex, "sourceType");
        boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if(i != 1) {
                boolean flag = this.getTableModel(this.getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if(!flag) continue;
                rowIndex = eTable.getNewIndex();
            }

            rowIndexs.add(rowIndex);
            // Each target row is cleared first, which drops the sub rows of whatever product it
            // held.
            clearMainFooterInfo(rowIndex);

            asbt.setValue(rowIndex, "sourceType", sourceType);
            asbt.setValue(rowIndex, "loadOutQty", loadOutQty);
            asbt.setValue(rowIndex, "proId", proList.getValue(i, "id"));
            asbt.setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
            asbt.setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
            asbt.setValue(rowIndex, "unitId", proList.getValue(i, "stkPro.id.price.id"));
            MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", "desc", this.getFTName(), "bDesc", rowIndex, i, true);
            MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), proList, "pro", this.getFTName(), "dDesc", rowIndex, i, true);
            setLookupShow(true, "stPro", proList, i);
            setLookupShow(true, "proUnit", proList, i, "stkPro.id.price.unitId.unit.");

            if(proInfo != null) {
                int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, asbt, rowIndex);
                if (rec != -1) {
                    // useLotno and soleLotno follow product info only when the entity uses lot
                    // numbers. Otherwise useLotno is forced false.
                    if(TradeUtil.getUseLotno(getBeId())){
                        asbt.setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                        asbt.setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                    } else {
                        asbt.setValue(rowIndex, "useLotno", false);
                        asbt.setValue(rowIndex, "dualUnitNeed", false);
                        asbt.setValue(rowIndex, "catchWeightNeed", false);
                        asbt.setValue(rowIndex, "catchWeightUnit", "");
                    }

                    asbt.setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                    asbt.setValue(rowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                    asbt.setValue(rowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                    asbt.setValue(rowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));

                    // The default is the header location.
                    if(proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ",")) {
                        asbt.setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                        setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                    } else asbt.setValue(rowIndex, "locId", this.getMainData().getValue(1, "locId"));
                }
            }

            TradeBeanUtil.generateLOT(rowIndex, asbt);
            MacUtil.genSubFooterkey(rowIndex, asbt);
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList,i);
        }
        // Dual units are assigned in one pass over every row filled in the loop.
        MacBeanUtil.assignDualUnit(getBeId(), asbt, rowIndexs);
    }

    /**
     * Fills process rows from the picked processes. Each added row keeps the first row's product,
     * lot and footer key, and costs in another currency are converted with the rate added by
     * addMultiRate.
     */
    private void load_process(int rowIndex,SqlTable processList,EditTable eTable) {
        int beginIndex = rowIndex;
        String processIdLookup = MacWebUtil.getLookupType(eTable, "processId");

        processList = TradeBeanUtil.addMultiRate(getBeId(), processList, DateLib.dateToString((Date)getMainData().getValue(1, "tDate")));
        long curId = getMainData().getLong(1, "curId");
        double rate = getMainData().getValueNum(1, "rate");

        long pproId = getProcessFooter().getLong(rowIndex, "pproId");
        String pLot = getProcessFooter().getValueStr(rowIndex, "pLot");
        String footerKey = getProcessFooter().getValueStr(rowIndex, "footerKey");
        for (int i = 1; i <= processList.size(); i++) {
            if(i != 1) {
                boolean flag = this.getTableModel(this.getProcessFooterTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if(!flag) continue;
                rowIndex = eTable.getNewIndex();
            }            

            this.getProcessFooter().setValue(rowIndex, "pproId", pproId);
            this.getProcessFooter().setValue(rowIndex, "pLot",  pLot);
            this.getProcessFooter().setValue(rowIndex,  "footerKey", footerKey);

            this.getProcessFooter().setValue(rowIndex, "processId", processList.getValue(i, "id"));
            this.getProcessFooter().setValue(rowIndex, "processDesc", processList.getValue(i, "desc"));
            this.getProcessFooter().setValue(rowIndex, "costUnitPer", processList.getValue(i, "costUnitPer"));
            this.getProcessFooter().setValue(rowIndex, "timeUnit", processList.getValue(i, "timeUnit"));
            this.getProcessFooter().setValue(rowIndex, "hour", processList.getValue(i, "hour"));
            // Example: a uc of 10 with a process rate of 7.8 and a document rate of 1 gives 78. A
            // document rate of 0, or the same currency, keeps the source uc.
            if (rate != 0 && curId != processList.getLong(i, "curId")) {
                this.getProcessFooter().setValue(rowIndex, "uc", MathLib.round(processList.getValueNum(i, "uc") * processList.getValueNum(i, "rate") / rate, getUcDecimal()));
            } else this.getProcessFooter().setValue(rowIndex, "uc", processList.getValue(i, "uc"));
            MacBeanUtil.setLookupShow(true, processIdLookup, processList,i,"");

            // Each row gets its own ndFooterKey, which material rows added under it will carry.
            MacUtil.genNdFooterkey(rowIndex, this.getProcessFooter());
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, processList, i);
        }

        // Duplicates among the new rows are flagged. pc is then recomputed for the last row
        // filled, and the main row is found through that row.
        check_dup_bompt(eTable, beginIndex, rowIndex);
        calc_process_pc(this.getProcessFooter(), rowIndex);
        int mainRec = getMainRec(getProcessFooter(),rowIndex);
        if(mainRec > 0) {
            calc_main_uc(getMainFooter(),mainRec);
            MacWebUtil.reloadEditTable("mainFooter");
        }
        MacWebUtil.reloadEditTable("processFooter");
    }

    /**
     * Fills material rows from the picked products under the process, product and lot of the
     * starting row. Prices are converted into the document currency, and lot, stock-method and
     * location settings are read from product info.
     */
    private void load_mat_code(int rowIndex, SqlTable proList, EditTable eTable) {
        // Initial Lookup Type
        String proIdLookup = MacWebUtil.getLookupType(eTable, "proId");
        String unitIdLookup = MacWebUtil.getLookupType(eTable, "unitId");
        String matcatIdLookup = MacWebUtil.getLookupType(eTable, "matcatId");

        SqlTable proInfo = ErpQueryUtil.getProInfo(proList, getBeId(), "id");

        // The price currencies of the picked products are collected so their open rates come back
        // in one query.
        String curIds = MacXMLUtil.buildXmlString(proList, new String[]{"oemPro.id.price.ucCurId"}, new String[]{"curId"});
        SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(curIds, getDomCurId(), DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));
        TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo,new String[]{"curId"});

        long curId = getMainData().getLong(1, "curId");
        double rate = getMainData().getValueNum(1, "rate");

        long processId = getMatFooter().getLong(rowIndex, "processId");
        long pproId = getMatFooter().getLong(rowIndex, "pproId");
        String pLot = getMatFooter().getValueStr(rowIndex, "pLot");
        // FOOTERKEY is fdFooterKey, the link to the main row. footerKey is the row's own key,
        // which its lot rows use.
        String footerKey = getMatFooter().getValueStr(rowIndex, FOOTERKEY);
        String ndFooterKey = getMatFooter().getValueStr(rowIndex, "ndFooterKey");

        List<Integer> rowIndexs = ListLib.newList();
        for (int i = 1; i <= proList.size(); i++) {
            if(i != 1) {
                boolean flag = this.getTableModel(this.getMatFooterTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                if(!flag) continue;
                rowIndex = eTable.getNewIndex();
            }

            rowIndexs.add(rowIndex);

            this.getMatFooter().setValue(rowIndex, "pproId", pproId);
            this.getMatFooter().setValue(rowIndex, "pLot",  pLot);
            this.getMatFooter().setValue(rowIndex, FOOTERKEY,  footerKey);

            this.getMatFooter().setValue(rowIndex, "pproId", pproId);
            this.getMatFooter().setValue(rowIndex, "processId", processId);
            // ndFooterKey is kept only when the row belongs to a process, and fdFooterKey only
            // when it has a parent product. Otherwise both are blanked.
            if(processId > 0)
                this.getMatFooter().setValue(rowIndex, "ndFooterKey", ndFooterKey);
            else this.getMatFooter().setValue(rowIndex, "ndFooterKey", "");

            if(pproId > 0)
                this.getMatFooter().setValue(rowIndex, FOOTERKEY, footerKey);
            else this.getMatFooter().setValue(rowIndex, FOOTERKEY, "");

            this.getMatFooter().setValue(rowIndex, "proId", proList.getValue(i, "id"));
            this.getMatFooter().setValue(rowIndex, "bDesc", proList.getValue(i, "desc"));
            this.getMatFooter().setValue(rowIndex, "dDesc", proList.getValue(i, "dDesc"));
            // In the same currency, the price uc is taken as is. Otherwise it is converted through
            // the open rate when the document has a currency and rate, and it is left unchanged
            // when no rate is found.
            if (curId == proList.getLong(i, "oemPro.id.price.ucCurId")) {
                this.getMatFooter().setValue(rowIndex, "uc", proList.getValue(i, "oemPro.id.price.uc"));
            } else if (curId != 0 && rate != 0) {
                int rec = rateInfoIndex.seek(proList.getValueStr(i, "oemPro.id.price.ucCurId"));
                if (rec > 0) {
                    this.getMatFooter().setValue(rowIndex, "uc", MathLib.round(proList.getValueNum(i, "oemPro.id.price.uc") * rateInfo.getValueNum(rec, "openRate") / rate, getUcDecimal()));
                }
            }
            this.getMatFooter().setValue(rowIndex, "unitId", proList.getValue(i, "oemPro.id.price.id"));
            this.getMatFooter().setValue(rowIndex, "matcatId", proList.getValue(i, "oemPro.matcatId.matcat.id"));

            this.getMatFooter().setValue(rowIndex, "refdest", "");
            this.getMatFooter().setValue(rowIndex, "remarks", "");
            if(proInfo != null) {
                int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, this.getMatFooter(), rowIndex);
                if (rec != -1) {
                    // With lot numbers off, stkMth comes from the stkMth2 column. resetMatLotnoUc
                    // later reprices only rows whose stkMth is exact.
                    if(TradeUtil.getUseLotno(getBeId())){
                        this.getMatFooter().setValue(rowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                        this.getMatFooter().setValue(rowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                        this.getMatFooter().setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth"));
                    } else {
                        this.getMatFooter().setValue(rowIndex, "useLotno", false);
                        this.getMatFooter().setValue(rowIndex, "stkMth", proInfo.getValue(rec, "stkMth2"));
                    }
                    
                    this.getMatFooter().setValue(rowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                    this.getMatFooter().setValue(rowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                    this.getMatFooter().setValue(rowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                    this.getMatFooter().setValue(rowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));

                    // The product's location wins when set, otherwise the header mLocId is used.
                    // Unlike main rows, no location-type check applies here.
                    if (proInfo.getLong(rec, "locId") != 0) {
                        this.getMatFooter().setValue(rowIndex, "locId", proInfo.getValue(rec, "locId"));
                        setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                    } else this.getMatFooter().setValue(rowIndex, "locId",  this.getMainData().getValue(1, "mLocId"));
                }
            }

            TradeBeanUtil.generateLOT(rowIndex, this.getMatFooter());
            MacUtil.genSubFooterkey(rowIndex, this.getMatFooter());
            MacBeanUtil.setLookupShow(true, proIdLookup, proList,i,"");
            MacBeanUtil.setLookupShow(true, unitIdLookup, proList,i,"oemPro.id.price.unitId.unit.");
            MacBeanUtil.setLookupShow(true, matcatIdLookup, proList,i,"oemPro.matcatId.matcat.");
            this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, proList, i);
        }
        MacBeanUtil.assignDualUnit(getBeId(), getMatFooter(), rowIndexs);

        MacWebUtil.reloadEditTable("matFooter");
        MacWebUtil.reloadEditTable("processFooter");
    }

    /**
     * Builds the sourceType combo from the entity's allowed source modules, each labelled with its
     * module message. bom becomes the default only when it is in the list and the header has no
     * sourceType yet.
     */
    private void creatPapdSourceOption() {
        ArrayList<String> sourceList =  PapdUtil.getPapdSource(this.getBeId(), this.getModule());
        ArrayList<ComboOption> optionList = new ArrayList<>();
        ComboOption option = new ComboOption();
        String defValue = "";
        for(String module : sourceList) {
            if(module.equals("bom")) {
                defValue = module;
            }
            option = new ComboOption();
            option.setValue(module);
            option.setValueExpression("label", new MessAttributeDecorator(CawGlobal.getModule(module).getMess()));
            option.setType("option");
            optionList.add(option);
        }
        // The option list is also kept as the sourceBomList page variable.
        setVariable("sourceBomList", optionList);

        UIComponent component = WebUtil.findComponent(this.getMTName()+"_sourceType");
        // The combo is updated only when it is on the current page.
        if(component != null) ((InputCombo)(Object)component).setDataOption(optionList);

        if(StringLib.isEmpty(this.getMainData().getValueStr(1, "sourceType")))
            this.getMainData().setValue(1, "sourceType", defValue);
        WebUtil.update(new String[] {this.getMTName()+"_sourceType"});
    }

    private void processFooterDefault(SqlTable footer, int rowIndex) {
        // New process rows default to costUnitPer cu and timeUnit hh, then take their parent from
        // the last clicked main row.
        footer.setValue(rowIndex, "costUnitPer", "cu");
        footer.setValue(rowIndex, "timeUnit", "hh");
        defaultProcessPProFields(footer, rowIndex);
    }

    private void matFooterDefault(SqlTable footer, int rowIndex) {
        // New material rows take the header mLocId as their location.
        footer.setValue(rowIndex, "locId", getMainData().getLong(1, "mLocId"));
        // Without the lot-number table, inline lot fields get defaults: the max date for expiry
        // and empty times for the date attributes.
        if(!this.getUseLotnoTable()) {
            footer.setValue(rowIndex, "lotnoExpDate", DateLib.getMaxDate());
            footer.setValue(rowIndex, "lotnoDateAttr1", DateLib.getEmptyTime());
            footer.setValue(rowIndex, "lotnoDateAttr2", DateLib.getEmptyTime());
            footer.setValue(rowIndex, "lotnoDateAttr3", DateLib.getEmptyTime());
            footer.setValue(rowIndex, "lotnoDateAttr4", DateLib.getEmptyTime());
            int defProNewLotno = TradeUtil.getDefNewLotno(getBeId(), getModule());
            // newLotno inverts the setting: a default of 0 gives 1, and any other value gives 0.
            footer.setValue(rowIndex, "newLotno", defProNewLotno == 0 ? 1 : 0);
        }

        defaultMatPProFields(footer, rowIndex);
    }

    private void mainFooterDefault(SqlTable footer, int rowIndex) {
        footer.setValue(rowIndex, "locId", getMainData().getLong(1, "locId"));
    }

    @Override
    public void clearMainFooterInfo(int rowIndex) {
        String footerKey = MacUtil.getFooterKey(this.getMainFooter(), rowIndex);
        clearMainFooterInfo(footerKey);
        super.clearMainFooterInfo(rowIndex);
    }

    /**
     * Deletes process rows matched by the main key, and material rows whose fdFooterKey matches
     * along with their lot rows. An empty key does nothing, so rows without a key never match
     * other unlinked rows.
     */
    public void clearMainFooterInfo(String footerKey) {
        if(!footerKey.isEmpty()) {
            SqlTable processFooter = getProcessFooter();
            if (processFooter != null && processFooter.size() > 0) {
                ITableDelete delete = new TableDeleteAdapter(processFooter) {
                    @Override
                    public boolean condition() {
                        return MacUtil.getFooterKey(processFooter,srcRow).equals(footerKey);
                    }
                };
                delete.action();
            }
            MacWebUtil.reloadEditTable("processFooter");

            SqlTable matFooter = getMatFooter();
            SqlTable lotnoFooter = getMatLotnoTable();
            // Walks backwards so deleting a row does not shift rows that are still to be checked.
            for(int matFooterRec = matFooter.size(); matFooterRec >= 1; matFooterRec--) {
                if(getFooterKey(matFooter,matFooterRec).equals(footerKey)) {
                    String matFooterKey = matFooter.getValueStr(matFooterRec,"footerKey");
                    matFooter.deleteRow(matFooterRec);

                    ITableDelete delete = new TableDeleteAdapter(lotnoFooter) {
                        @Override
                        public boolean condition() {
                            return matFooterKey.equals(MacUtil.getFooterKey(lotnoFooter,srcRow));
                        }
                    };
                    delete.action();
                }
            }
            MacWebUtil.reloadEditTable("matFooter");
        }
    }

    private void clearProcessFooterInfo(int rowIndex) {
        // Resets the process fields and ndFooterKey, then removes the material rows matched by the
        // row's nd key.
        getProcessFooter().setValue(rowIndex, "processId", 0);
        getProcessFooter().setValue(rowIndex, "processDesc", "");
        getProcessFooter().setValue(rowIndex, "uc", 0);
        getProcessFooter().setValue(rowIndex, "pc", 0);
        getProcessFooter().setValue(rowIndex, "ndFooterKey", "");
        String ndFooterKey = MacUtil.getNdFooterKey(getProcessFooter(), rowIndex);
        clearProcessFooterInfo(ndFooterKey);
    }

    /**
     * Deletes the matching material rows and their lot rows. If the material table ends up empty,
     * one blank row is added through the grid.
     */
    private void clearProcessFooterInfo(String ndFooterKey) {
        SqlTable matFooter = getMatFooter();
        SqlTable lotnoFooter = getMatLotnoTable();

        for(int matFooterRec = matFooter.size(); matFooterRec >= 1; matFooterRec--) {
            if(getNdFooterKey(matFooter,matFooterRec).equals(ndFooterKey)) {
                String footerKey = matFooter.getValueStr(matFooterRec,"footerKey");
                matFooter.deleteRow(matFooterRec);

                ITableDelete delete = new TableDeleteAdapter(lotnoFooter) {
                    @Override
                    public boolean condition() {
                        return footerKey.equals(MacUtil.getFooterKey(lotnoFooter,srcRow));
                    }
                };
                delete.action();
            }
        }

        if(matFooter.size() <= 0) {
            EditTable eTable = (EditTable) WebUtil.findComponent("matFooter");
            this.getTableModel(this.getMatFooterTableName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
        }
        MacWebUtil.reloadEditTable("matFooter");
    }

    private void clearMatFooterInfo(int rowIndex) {
        // The key is read before footerKey is blanked, so the lot rows under the old key can still
        // be deleted.
        String footerKey = MacUtil.getFooterKey(getMatFooter(), rowIndex);
        getMatFooter().setValue(rowIndex, "proId", 0);
        getMatFooter().setValue(rowIndex, "bDesc", "");
        getMatFooter().setValue(rowIndex, "dDesc", "");
        getMatFooter().setValue(rowIndex, "unitId", 0);
        getMatFooter().setValue(rowIndex, "locId", 0);
        getMatFooter().setValue(rowIndex, "matcatId", 0);
        getMatFooter().setValue(rowIndex, "uc", 0);
        getMatFooter().setValue(rowIndex, "matUc", 0);

        getMatFooter().setValue(rowIndex, "refdest", "");
        getMatFooter().setValue(rowIndex, "remarks", "");
        getMatFooter().setValue(rowIndex, "footerKey", "");
        clearMatFooterInfo(footerKey);
    }

    private void clearMatFooterInfo(String footerKey) {
        // Removes every lot row whose key equals the given footerKey. An empty or missing lot
        // table is skipped.
        SqlTable lotnoFooter = getMatLotnoTable();
        if(lotnoFooter != null && lotnoFooter.size() > 0) {
            ITableDelete delete = new TableDeleteAdapter(lotnoFooter) {
                @Override
                public boolean condition() {
                    return MacUtil.getFooterKey(lotnoFooter,srcRow).equals(footerKey);
                }
            };
            delete.action();
        }
    }

    /**
     * For each row in the range, adds one message when another row has the same process, product
     * and lot. The rows themselves are not removed.
     */
    private void check_dup_bompt(EditTable eTable, int beginIndex, int endIndex) {
        SqlTable footer = getProcessFooter();
        for(int rowIndex=beginIndex; rowIndex<=endIndex; rowIndex++) {
            long processId = footer.getLong(rowIndex, "processId");
            long pproId = footer.getLong(rowIndex, "pproId");
            String pLot = footer.getValueStr(rowIndex, "pLot");
            for(int i=1; i <= footer.size(); i++) {
                if(i != rowIndex && processId == footer.getLong(i, "processId") && pproId == footer.getLong(i, "pproId") && pLot.equals(footer.getValueStr(i, "pLot"))) {
                    MacWebUtil.addValidateMessage(eTable, new String[]{"ce01_trdg.dupProcessRow"});
                    break;
                }
            }
        }
    }

    /**
     * Finds the parent main row for its qty, computes this row's pc, then refreshes the sumPc
     * total.
     */
    private void calc_process_pc(SqlTable footer, int rowIndex) {
        int mainRec = getMainRec(footer, rowIndex);
        double proQty = getMainFooter().getValueNum(mainRec, "qty");
        PapdUtil.calc_process_pc(proQty, footer, rowIndex, getBeId());
        calc_sum_pc(getProcessFooter());
    }

    /**
     * Computes matUc for the row, refreshes its absolute value, then refreshes the sumMatUc total.
     */
    private void calc_mat_matUc(SqlTable footer, int rowIndex) {
        PapdUtil.calc_mat_matUc(footer, rowIndex, getBeId());
        gen_mat_matUc_abs(footer,rowIndex);
        calc_sum_matUc(getMatFooter());
    }

    private void gen_mat_matUc_abs(SqlTable footer, int rowIndex) {
        footer.setValue(rowIndex, "matUc_abs", MathLib.abs(footer.getValueNum(rowIndex, "matUc")));
    }

    /**
     * Only the asb module derives the main row's cost from its processes and materials.
     */
    private void calc_main_uc(SqlTable footer, int rowIndex) {
        if(getModule().equals("asb"))
            PapdUtil.calc_main_uc(footer, getProcessFooter(), getMatFooter(), rowIndex, getBeId());
    }

    /**
     * Wraps one product id in a one-row table with a proId column, so the table-based loader can
     * be reused.
     */
    private void initPriceStru(long proId) {
        SqlTable myTable = new SqlTable();
        myTable.addField(new SqlTableField("proId", Long.class));
        myTable.addRow();
        myTable.setValue(myTable.size(), "proId", proId);
        this.initPriceStru(myTable);
    }

    /**
     * Fetches ratio rows for the products and appends them to the cache. The whole index is then
     * rebuilt so the new rows can be found.
     */
    private void initPriceStru(SqlTable proTable) {
        SqlTable peiceTable = ErpQueryUtil.getProRatioList(proTable, getBeId());

        if(myPriceTable == null) myPriceTable = peiceTable;
        else SqlTableLib.append(myPriceTable, peiceTable);

        myPriceIndex = new TableStaticIndexAdapter(myPriceTable)
        {
            public String getIndexKey() {
                // Example key: product 12 with price 3 gives 12^v^3.
                return src.getLong(srcRow, "proId") + "^v^" + src.getLong(srcRow, "priceId");
            }
        };
        myPriceIndex.action();
    }

    /**
     * Looks up the ratio row for the row's product and unit, with the unit id serving as the
     * priceId part of the key. On a miss, that product's ratios are loaded and the lookup is
     * retried, so zero or below means no ratio exists.
     */
    private int getRatioRec(SqlTable footer, int rowIndex) {
        long proId = footer.getLong(rowIndex, "proId");
        long unitId = footer.getLong(rowIndex, "unitId");
        int row = 0;

        if(myPriceIndex == null || myPriceIndex.seek(proId + "^v^"+unitId) <= 0)
            this.initPriceStru(proId);

        row = myPriceIndex.seek(proId + "^v^"+unitId);
        return row;
    }

    public void prepareMatLotnoInfo() {
        // Lot display data is prepared only for modules the entity treats as inventory modules.
        if(TradeUtil.checkInventoryModule(this.getBeId(), this.getModule())) {
            TradeBeanUtil.prepareLotnoInfo(this.getBeId(), this.getModule(), this.getModuleController(), this.getMatFooter(), this.getMatLotnoTable());
        }
    }

    /**
     * Tells whether any process row has a value in one of the process grid's primary-key columns,
     * which are separated by semicolons. Zero numbers and empty strings count as empty. Returns
     * false when the process grid is not on the page.
     */
    public boolean hasSubFooterData() {
        boolean flag = false;
        EditTable eTable = (EditTable) WebUtil.findComponent("processFooter");

        if(eTable == null) return false;

        // The check runs on a copy of the process table.
        SqlTable chkData = this.getProcessFooter().genEmptyTable();
        SqlTableLib.append(chkData, this.getProcessFooter());

        String primaryKey = eTable.getPrimarykey();
        String[] primaryKeyList = primaryKey.split(";");

        if (chkData != null && chkData.size() > 0) {
            Object myField = null;
            for (int i = 1; i <= chkData.size(); i++) {
                for (int j = 0; j < primaryKeyList.length; j++) {
                    myField = chkData.getValue(i, primaryKeyList[j]);
                    if (myField instanceof Long) {
                        if (chkData.getLong(i, primaryKeyList[j]) != 0) {
                            flag = true;
                            break;
                        }
                    } else if (myField instanceof Double) {
                        if (chkData.getDouble(i, primaryKeyList[j]) != 0) {
                            flag = true;
                            break;
                        }
                    } else if (myField instanceof String) {
                        if (!"".equals(chkData.getString(i, primaryKeyList[j]))) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Rescales a main row's children after its qty changes. Process pc is recomputed from the new
     * qty, and each material qtyNeed is multiplied by new over old qty: qtyNeed 4, old qty 10 and
     * new qty 15 give 6.
     */
    public void change_base_qty(int rowIndex) {
        double qty = getMainFooter().getValueNum(rowIndex, "qty");
        String footerKey = MacUtil.getFooterKey(getMainFooter(),rowIndex);
        SqlTable processFooter = getProcessFooter();
        for (int processIndex=1; processIndex<=processFooter.size(); processIndex++) {
            if (footerKey.equals(MacUtil.getFooterKey(processFooter,processIndex))) {
                calc_process_pc(processFooter,processIndex);
            }
        }

        MacWebUtil.reloadEditTable("processFooter");

        double oldQty = ConvertLib.toDouble(this.getVariable("oldQty"));
        // The old qty comes from the oldQty variable. When it is 0, materials are left alone to
        // avoid dividing by zero.
        if(oldQty != 0) {
            SqlTable matFooter = getMatFooter();
            for (int matIndex = 1; matIndex <= matFooter.size(); matIndex++) {
                if (footerKey.equals(getFooterKey(matFooter, matIndex))) {
                    // Rounded to 8 places.
                    matFooter.setValue(matIndex, "qtyNeed", MathLib.round(matFooter.getValueNum(matIndex, "qtyNeed") * qty / oldQty, 8));
                    calc_mat_matUc(matFooter, matIndex);
                }
            }
        }

        calc_main_uc(getMainFooter(),rowIndex);
        MacWebUtil.reloadEditTable("matFooter");
    }

    /**
     * Loads the rows picked in the source dialog. The picks become an XML id list, with the parent
     * product added for BOMs, and are sent to loadSourceBomTran, which returns main, process and
     * material tables.
     */
    private void load_source_bom_tran(JSONArray lookupResult) {
        String sourceType = getMainData().getValueStr(1, "sourceType");
        SqlTable sourceIdTable = getMainFooter().genEmptyTable();
        for(int i=0; i < lookupResult.size(); i++)
        {
            int row = sourceIdTable.addRow();
            if(sourceType.equals("bom")) {
                sourceIdTable.setValue(row, "sourceId", lookupResult.getJSONObject(i).getLong("bomId"));
                sourceIdTable.setValue(row, "proId", lookupResult.getJSONObject(i).getLong("pproId"));
            } else sourceIdTable.setValue(row, "sourceId", lookupResult.getJSONObject(i).getLong("id"));
        }

        String sourceIdXml = "";
        if(sourceType.equals("bom")){
            sourceIdXml = MacXMLUtil.buildXmlString(sourceIdTable, new String[]{"sourceId", "proId"});
        } else sourceIdXml = MacXMLUtil.buildXmlString(sourceIdTable, new String[]{"sourceId"});

        // A null result loads nothing and skips the cleanup below.
        List<SqlTable> papdInfo = TradeQueryUtil.loadSourceBomTran(getMainData().getLong(1, "beId"), sourceIdXml, getMainData().getValueStr(1, "tDate"), sourceType);
        if(papdInfo != null) {
            // Index 0 holds main rows, 1 process rows and 2 material rows.
            SqlTable footer = papdInfo.get(0);
            SqlTable bompt = papdInfo.get(1);
            SqlTable bomt = papdInfo.get(2);
            SqlTable mainFooter = getMainFooter();
            SqlTable processFooter = getProcessFooter();
            SqlTable matFooter = getMatFooter();
            if(footer != null && footer.size() > 0){
                // Loading starts at the row after the last filled main row. A row is added when
                // that is past the end.
                int currentIndex = getMainLastEmptyRow();

                EditTable eTable = (EditTable) WebUtil.findComponent("mainFooter");
                eTable.setCellRowid(this.getTableModel(this.getFTName()).getRowId(currentIndex));
                eTable.fireTableRowUpdate(eTable.getCellRowid());

                // Sources with a business-flow item go through assign_footer once the rows pass
                // the currency, virDeptId and flow-type checks. The method returns right after, so
                // the cleanup below is skipped on this path.
                BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
                if(item != null) {
                    String lookupType = item.getKeyLookupType();
                    String sourceModule = item.getModule();
                    // A source module that is the flow's skip module is not reshaped by the
                    // helper.
                    if(!sourceModule.equals(BsFlowUtil.getBsFlow(this.getModule()).getSkipModule())) {
                        LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
                        if (outHelper != null) {
                            footer = outHelper.getLookupData(lookupType, footer, this);
                        }
                    }

                    UIComponent c = WebUtil.findComponent(this.getMTName()+"_sourceType");

                    SqlTable curList = MacSqlTableLib.selectDistinctTable(footer, "curId");
                    // Mixed currencies only add a message, and nothing is loaded.
                    if(curList == null || curList.size() > 1) MacWebUtil.addValidateMessage(c, new String[] {"ce01_trdg.differentCurSO"});
                    else {
                        SqlTable virDeptList = MacSqlTableLib.selectDistinctTable(footer, "virDeptId");
                        if(TradeUtil.useVirDeptSourceId(getBeId())&& (virDeptList == null || virDeptList.size() > 1)) {
                            MacWebUtil.addValidateMessage(c, new String[] {"ce01_core.differentVirDept"});
                            return;
                        }

                        if(BsFlowUtil.checkDuplicateFlowType(getModule(), sourceType, footer, "flowTypeId")) {
                            MacWebUtil.addValidateMessage(c, new String[] {"ce01_core.multipleDoctypeWarning"});
                            return;
                        }
                        mainFooter.setValue(currentIndex,"sourceType",sourceType);
                        mainFooter.setValue(currentIndex, "loadOutQty", BsFlowCoreUtil.loadOutstanding(this.getModule(), sourceType));
                        this.assign_footer(currentIndex, eTable, footer);
                        MacWebUtil.reloadEditTable("processFooter");
                        MacWebUtil.reloadEditTable("matFooter");
                        MacWebUtil.reloadEditTable("mainFooter");
                    }
                    return;
                } else {
                    // Without a flow item, each BOM row fills a main row directly. The header
                    // takes its currency and flow type from the first row that offers one while it
                    // still has none.
                    SqlTable proInfo = ErpQueryUtil.getProInfo(footer, getBeId(), "proId");
                    String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
                    for (int i = 1; i <= footer.size(); i++) {
                        if(this.getMainData().getLong(1, "curId") <= 0) {
                            this.getMainData().setValue(1, "curId", footer.getLong(i, "bomCurId"));
                            this.assign_cur();    
                        }

                        if(this.getMainData().getLong(1, "flowTypeId") <= 0) {
                            getMainData().setValue(1, "flowTypeId", footer.getLong(i, "flowTypeId"));
                            setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(footer.getLong(i, "flowTypeId"), getModule()));

                            TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), this.getMainData().getLong(1, "flowTypeId"));

                            String myLookupType = MacWebUtil.getLookupType(getMTName()+"_flowTypeId");
                            String dataField = "flowType";
                            setLookupShow(false, myLookupType, footer, 1, dataField);
                            WebUtil.update(new String[]{getMTName()+"_flowTypeId"});
                        }

                        if (i != 1) {
                            boolean flag = this.getTableModel(this.getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                            if(!flag) continue;
                            currentIndex = eTable.getNewIndex();
                        }
                        mainFooter.setValue(currentIndex, "sourceType", sourceType);
                        mainFooter.setValue(currentIndex, "sourceId", footer.getValue(i, "orderId"));
                        mainFooter.setValue(currentIndex, "sourceLot", footer.getValue(i, "lot"));
                        mainFooter.setValue(currentIndex, "proId", footer.getValue(i, "proId"));

                        MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), footer, "pro", this.getFTName(), "bDesc", currentIndex, i, true);
                        MacBeanUtil.setI18nTextFieldValue(this.getMainFooter(), footer, "pro", this.getFTName(), "dDesc", currentIndex, i, true);
                        mainFooter.setValue(currentIndex, "unitId", footer.getValue(i, "unitId"));
                        // qty is the BOM's required quantity rqty.
                        mainFooter.setValue(currentIndex, "qty", footer.getValueNum(i, "rqty"));

                        mainFooter.setLong(currentIndex, "dualUnitId", footer.getLong(i, "dualUnitId"));
                        mainFooter.setValue(currentIndex, "dualQty", footer.getValue(i, "dualQty"));

                        mainFooter.setLong(currentIndex, "locId", this.getMainData().getLong(1, "locId"));
                        if(proInfo != null) {
                            int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, mainFooter, currentIndex);
                            if (rec != -1) {
                                if(TradeUtil.getUseLotno(getBeId())){
                                    mainFooter.setValue(currentIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                    mainFooter.setValue(currentIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                } else mainFooter.setValue(currentIndex, "useLotno", false);

                                mainFooter.setValue(currentIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));
                                mainFooter.setValue(currentIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                                mainFooter.setValue(currentIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                                mainFooter.setValue(currentIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));
                                if(proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ","))  {
                                    mainFooter.setValue(currentIndex, "locId", proInfo.getValue(rec, "locId"));
                                    setLookupShow(true, "approvedLoc", proInfo, rec, "loc");
                                } else {
                                    mainFooter.setValue(currentIndex, "locId", this.getMainData().getValue(1, "locId"));
                                }
                            }
                        }

                        TradeBeanUtil.generateLOT(currentIndex, mainFooter);
                        MacUtil.genSubFooterkey(currentIndex, mainFooter);

                        this.getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), currentIndex, footer, i);

                        // Each registered helper may update the source data for this row before
                        // its sub rows are copied.
                        List<LoadBomDataSourceHelper> LoadBomDataSourceHelperList = TradeUtil.getLoadBomDataSourceHelper();
                        for(LoadBomDataSourceHelper loadBomHelper:LoadBomDataSourceHelperList)
                        {
                            if (loadBomHelper != null) {
                                papdInfo = loadBomHelper.updateBomDataSourceData(this.getEntity(), i, currentIndex, papdInfo,sourceType);
                            }
                        }
                        this.assignedSubTable(currentIndex, footer, i, bompt, bomt);

                        // item is null on this path, so the row is turned into a plain product row
                        // without a source link.
                        if(item == null) {
                            mainFooter.setValue(currentIndex,"sourceType","pro");
                            mainFooter.setValue(currentIndex, "sourceId", 0);
                            mainFooter.setValue(currentIndex, "sourceLot", "");
                        }

                        // Process costs for this row's children are recomputed with its qty, and
                        // then the main cost.
                        double qty = mainFooter.getValueNum(currentIndex, "qty");
                        String rowFooterKey = MacUtil.getFooterKey(mainFooter, currentIndex);
                        for (int p = 1; p <= processFooter.size(); p++) {
                            if (rowFooterKey.equals(MacUtil.getFooterKey(processFooter, p)))
                                PapdUtil.calc_process_pc(qty, processFooter, p, getBeId());
                        }
                        calc_main_uc(mainFooter, currentIndex);
                    }
                    eTable.fireTableDataChanged();
                }
            }

            // Deletes process and material rows whose footerKey reads as null, then reloads all
            // three grids.
            ITableDelete delete = new TableDeleteAdapter(processFooter) {
                @Override
                public boolean condition() {
                    return processFooter.getValueStr(srcRow, "footerKey") == null;
                }
            };
            delete.action();

            delete = new TableDeleteAdapter(matFooter) {
                @Override
                public boolean condition() {
                    return matFooter.getValueStr(srcRow, "footerKey") == null;
                }
            };
            delete.action();
            MacWebUtil.reloadEditTable("processFooter");
            MacWebUtil.reloadEditTable("matFooter");
            MacWebUtil.reloadEditTable("mainFooter");
        }
    }

    public void assignedSubTable(int mainFooterIndex, SqlTable mainFooterData, int mainFooterDataIndex, SqlTable processFooterData, SqlTable matFooterData) {
        // Ratios of 1 leave quantities unscaled.
        assignedSubTable(mainFooterIndex, mainFooterData, mainFooterDataIndex, processFooterData, matFooterData, 1, 1);
    }

    public void assignedSubTable(int mainFooterIndex, SqlTable mainFooterData, int mainFooterDataIndex, SqlTable processFooterData, SqlTable matFooterData, double qtyRatio) {
        // Leaves dual quantities unscaled.
        assignedSubTable(mainFooterIndex, mainFooterData, mainFooterDataIndex, processFooterData, matFooterData, qtyRatio, 1);
    }

    /**
     * Replaces a main row's children with copies from source data. Existing process rows, material
     * rows and their lot rows are deleted. Each source process row with the same source key and
     * orderId is copied, and under it each source material row with the same nd key.
     */
    public void assignedSubTable(int mainFooterIndex, SqlTable mainFooterData, int mainFooterDataIndex, SqlTable processFooterData, SqlTable matFooterData, double qtyRatio, double dualQtyRatio) {
        SqlTable mainFooter = getMainFooter();
        SqlTable processFooter = getProcessFooter();
        SqlTable matFooter = getMatFooter();
        SqlTable matLotno = getMatLotnoTable();

        String footerKey = MacUtil.getFooterKey(mainFooter, mainFooterIndex);

        ITableDelete delete = new TableDeleteAdapter(processFooter) {
            @Override
            public boolean condition() {
                return MacUtil.getFooterKey(processFooter,srcRow).equals(footerKey);
            }
        };
        delete.action();

        // Material footerKeys are collected while deleting, so their lot rows can be found
        // afterwards.
        ArrayList<String> footerKeyList = new ArrayList<>();
        delete = new TableDeleteAdapter(matFooter) {
            @Override
            public boolean condition() {
                boolean val = PapdBase.getFooterKey(matFooter,srcRow).equals(footerKey);
                if(val) footerKeyList.add(matFooter.getValueStr(srcRow, "footerKey"));
                return val;
            }
        };
        delete.action();

        delete = new TableDeleteAdapter(matLotno) {
            @Override
            public boolean condition() {
                return footerKeyList.contains(MacUtil.getFooterKey(matLotno,srcRow));
            }
        };
        delete.action();
        //^^ First Clear All SubTable

        String sourceFooterkey = MacUtil.getFooterKey(mainFooterData, mainFooterDataIndex);
        // The document currency and rate are compared with the source's bomCurId and bomRate when
        // costs are converted.
        long curId = getMainData().getLong(1, "curId");
        double rate = getMainData().getValueNum(1, "rate");
        long sourceCurId = mainFooterData.getLong(mainFooterDataIndex, "bomCurId");
        double sourceRate = mainFooterData.getValueNum(mainFooterDataIndex, "bomRate");

        long proId = mainFooter.getLong(mainFooterIndex, "proId");
        String pLot = mainFooter.getValueStr(mainFooterIndex, "lot");

        String sourceType = mainFooter.getValueStr(mainFooterIndex, "sourceType");
        long sourceId = mainFooter.getLong(mainFooterIndex, "sourceId");
        String sourceLot = mainFooter.getValueStr(mainFooterIndex, "sourceLot");

        SqlTable proInfo = ErpQueryUtil.getProInfo(matFooterData, getBeId());
        String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());

        if(processFooterData != null && processFooterData.size() > 0) {
            for(int i=1; i<=processFooterData.size(); i++) {
                if(MacUtil.getFooterKey(processFooterData, i).equals(sourceFooterkey) && processFooterData.getLong(i, "orderId") == sourceId) {
                    // Reuses the row after the last filled process row, adding one when needed.
                    int processIndex = getProcessLastEmptyRow();
                    MacUtil.copyRowExceptSys(i, processFooterData, processIndex, processFooter);

                    processFooter.setValue(processIndex, "pproId", proId);
                    processFooter.setValue(processIndex, "pLot",  pLot);
                    processFooter.setValue(processIndex, "sourceType",  sourceType);
                    processFooter.setValue(processIndex, "sourceId",  sourceId);
                    processFooter.setValue(processIndex, "sourceLot",  sourceLot);
                    // Converts the source unit cost to the document currency: uc * bomRate / rate.
                    // For example, 10 at a source rate of 7.8 with a document rate of 1 gives 78.
                    // A rate of 0 keeps the source uc.
                    if(curId != sourceCurId && rate != 0) {
                        processFooter.setValue(processIndex, "uc", MathLib.round(processFooter.getValueNum(processIndex, "uc") * sourceRate / rate, getUcDecimal()));
                    }
                    // Process rows whose costUnitPer is cu scale their hours by the quantity
                    // ratio, rounded to 2 places. For example, 3 hours at a ratio of 0.4 give 1.2.
                    if(processFooter.getValueStr(processIndex, "costUnitPer").equals("cu")) {
                        processFooter.setValue(processIndex, "hour", MathLib.round(processFooter.getDouble(processIndex, "hour") * qtyRatio, 2));
                    }

                    processFooter.setValue(processIndex, "footerKey", footerKey);
                    processFooter.setValue(processIndex, "ndFooterKey", "");
                    
                    // A fresh ndFooterKey is made for the copy. Material rows copied below are
                    // tied to it instead of the source's key.
                    MacUtil.genNdFooterkey(processIndex, processFooter);
                    calc_process_pc(processFooter, processIndex);

                    String ndFooterKey = processFooter.getString(processIndex, "ndFooterKey");
                    String sourceNdFooterKey = processFooterData.getString(i, "ndFooterKey");
                    for (int j = 1; j <= matFooterData.size(); j++) {
                        // A material row is copied only when its key, nd key and orderId all match
                        // the source process row.
                        if (MacUtil.getFooterKey(matFooterData, j).equals(sourceFooterkey) && matFooterData.getValueStr(j, "ndFooterKey").equals(sourceNdFooterKey) && matFooterData.getLong(j, "orderId") == sourceId) {
                            int matRowIndex = getMatLastEmptyRow();
                            MacUtil.copyRowExceptSys(j, matFooterData, matRowIndex, matFooter);

                            matFooter.setValue(matRowIndex, "pproId", proId);
                            matFooter.setValue(matRowIndex, "pLot",  pLot);

                            matFooter.setValue(matRowIndex, "sourceType",  sourceType);
                            matFooter.setValue(matRowIndex, "sourceId",  sourceId);
                            matFooter.setValue(matRowIndex, "sourceLot",  sourceLot);

                            if(curId != sourceCurId && rate != 0) {
                                matFooter.setValue(matRowIndex, "uc", MathLib.round(matFooter.getValueNum(matRowIndex, "uc") * sourceRate / rate, getUcDecimal()));
                            }

                            // Example: a qtyNeed of 5 at a ratio of 0.4 becomes 2.
                            if(qtyRatio != 1)
                                matFooter.setValue(matRowIndex, "qtyNeed", MathLib.round(matFooter.getDouble(matRowIndex, "qtyNeed") * qtyRatio, 8));
                            if(dualQtyRatio != 1)
                                matFooter.setValue(matRowIndex, "dualQty", MathLib.round(matFooter.getDouble(matRowIndex, "dualQty") * dualQtyRatio, 8));

                            if(proInfo != null) {
                                int rec = MacSqlTableLib.seek(proInfo, new String[]{"proId"}, matFooter, matRowIndex);
                                if(rec > 0) {
                                    matFooter.setValue(matRowIndex, "useLotno", proInfo.getValue(rec, "useLotno"));
                                    matFooter.setValue(matRowIndex, "soleLotno", proInfo.getValue(rec, "soleLotno"));
                                    matFooter.setValue(matRowIndex, "inventoryItem", proInfo.getValue(rec, "inventoryItem"));

                                    matFooter.setValue(matRowIndex, "dualUnitNeed", proInfo.getValue(rec, "dualUnitNeed"));
                                    matFooter.setValue(matRowIndex, "catchWeightNeed", proInfo.getValue(rec, "catchWeightNeed"));
                                    matFooter.setValue(matRowIndex, "catchWeightUnit", proInfo.getValue(rec, "catchWeightUnit"));

                                    // A location is filled only when the copy has none. The
                                    // product's location is used when its type is allowed,
                                    // otherwise the header mLocId.
                                    if(matFooter.getLong(matRowIndex, "locId") <= 0) {
                                        if (proInfo.getLong(rec, "locId") != 0 && ("," + locTypeList.replace(" ", "") + ",").contains("," + proInfo.getLong(rec, "locTypeId") + ","))
                                            matFooter.setValue(matRowIndex, "locId", proInfo.getValue(rec, "locId"));
                                        else
                                            matFooter.setValue(matRowIndex, "locId", this.getMainData().getValue(1, "mLocId"));
                                    }
                                }
                            }

                            // fdFooterKey and ndFooterKey link the copy to its main and process
                            // rows. footerKey is blanked so the copy does not reuse the source
                            // row's key.
                            matFooter.setValue(matRowIndex, FOOTERKEY, footerKey);
                            matFooter.setValue(matRowIndex, "ndFooterKey", ndFooterKey);
                            matFooter.setValue(matRowIndex, "footerKey", "");

                            TradeBeanUtil.generateLOT(matRowIndex, matFooter);
                            MacUtil.genSubFooterkey(matRowIndex, matFooter);
                            MacUtil.genSubFooterkey(matRowIndex, matFooter, "rdFooterKey");
                            calc_mat_matUc(matFooter, matRowIndex);
                            // The uncovered lot quantity starts from the copied qtyNeed.
                            calc_a_matfooter_lotnoOutQty(matRowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Next free main row, judged by proId.
     */
    public int getMainLastEmptyRow() {
        return getLastEmptyRow(getMainFooter(), "proId", this.getFTName(), "mainFooter");
    }

    /**
     * Next free process row, judged by processId.
     */
    public int getProcessLastEmptyRow() {
        return getLastEmptyRow(getProcessFooter(), "processId", this.getProcessFooterTableName(), "processFooter");
    }

    /**
     * Next free material row, judged by proId.
     */
    public int getMatLastEmptyRow() {
        return getLastEmptyRow(getMatFooter(), "proId", this.getMatFooterTableName(), "matFooter");
    }

    /**
     * Returns the row just after the last row whose keyField is above zero. Example: 5 rows with
     * the last filled at 3 give 4. If that row is the table's last row, or the table is empty, a
     * row is added through the grid. When rows exist but none is filled, the last row is returned.
     */
    public int getLastEmptyRow(SqlTable footer, String keyField, String tableName, String eTableId) {
        int row = footer.size();

        if (row > 0) {
            for (int i = footer.size(); i >= 1; i--) {
                if (footer.getLong(i, keyField) > 0) {
                    if (i < footer.size()) {
                        row = i + 1;
                        return row;
                    }

                    EditTable eTable = (EditTable) WebUtil.findComponent(eTableId);

                    boolean flag = this.getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
                    if (flag)
                        row = eTable.getNewIndex();
                    return row;
                }
            }
        } else {
            EditTable eTable = (EditTable) WebUtil.findComponent(eTableId);

            boolean flag = this.getTableModel(tableName).triggerTableEvent(eTable, TableAction.ActionType.addRow);
            if (flag)
                row = eTable.getNewIndex();
        }

        return row;
    }
    
    /**
     * Column on material rows holding the main row's key, taken from the parent process row's
     * footerKey.
     */
    private static String FOOTERKEY = "fdFooterKey";

    /**
     * Relationship with processFooter
     */
    public static String getFooterKey(SqlTable footer, int rowIndex) {
        // Reads fdFooterKey, not footerKey, so on a material row it yields its main row's key.
        return footer.getValueStr(rowIndex, FOOTERKEY);
    }

    /**
     * Relationship with matFooter
     */
    public static String getNdFooterKey(SqlTable footer, int rowIndex) {
        // Joins fdFooterKey and ndFooterKey with ^v^. For example, K1 and N2 give K1^v^N2, which
        // is shared by the material rows of one process.
        return footer.getValueStr(rowIndex, FOOTERKEY)+ "^v^" + footer.getValueStr(rowIndex, "ndFooterKey");
    }

    public static String getRdFooterKey(SqlTable footer, int rowIndex) {
        return MacUtil.getFooterKey(footer, rowIndex);
    }

    /**
     * Recomputes how much of a material row is not yet covered by lot rows, in stock-unit terms.
     * It returns early unless the lot table mode is on, the column exists, and both product and
     * unit are set.
     */
    public void calc_a_matfooter_lotnoOutQty(int rowIndex) {
        final Long proId = getMatFooter().getLong(rowIndex, "proId");
        final Long unitId = getMatFooter().getLong(rowIndex, "unitId");
        if (!TradeUtil.checkUseLotnoTable(getBeId(), getModule()) || !getMatFooter().isFieldExist("lotnoOutQty") || proId == 0 || unitId == 0) return;

        final String footerKey = getMatFooter().getValueStr(rowIndex, "footerKey");
        // The ratio defaults to 1/1 when no ratio row exists for the unit.
        int ratio_n = 1, ratio_d = 1;

        int row = getRatioRec(getMatFooter(), rowIndex);
        if(row > 0) {
            ratio_n = myPriceTable.getInteger(row, "ratioN");
            ratio_d = myPriceTable.getInteger(row, "ratioD");
        }

        // Example: a qtyNeed of 2 in a unit with ratioN 12 and ratioD 1 is 24 stock units.
        double invqty = MathLib.round(getMatFooter().getDouble(rowIndex, "qtyNeed")*((double) ratio_n/ratio_d), this.getQtyDecimal());
        // Sums the lot rows with this key and product, each converted by the ratio of its own
        // unit. A lot whose unit has no ratio counts as 0.
        ITableSum sum = new TableSumAdapter(getMatLotnoTable()) {
            @Override
            public boolean condition() {
                return src.getValueStr(srcRow, "footerKey").equals(footerKey) && src.getLong(srcRow, "proId") == proId;
            }

            @Override
            public double sumExpr() {
                int row = myPriceIndex.seek(proId + "^v^"+src.getValueStr(srcRow, "unitId"));
                double mqty = 0;
                if(row > 0)
                    mqty = MathLib.round(src.getDouble(srcRow, "qty")*myPriceTable.getInteger(row, "ratioN")/myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());

                return mqty;
            }
        };
        double havelotqty = sum.action();

        // When the lots exceed the need, lotnoOutQty first holds the need, and the delete walk
        // consumes it lot by lot. Example: a need of 10 with lots of 6 and 7 leaves 4 after the
        // first. The second is cut to 4, and any later lot is deleted.
        if (invqty < havelotqty) {
            getMatFooter().setValue(rowIndex, "lotnoOutQty", invqty);

            ITableDelete delete = new TableDeleteAdapter(getMatLotnoTable()) {
                @Override
                public boolean condition() {
                    boolean flag = false;
                    if (src.getLong(srcRow, "proId") == proId && src.getValueStr(srcRow, "footerKey").equals(footerKey)) {
                        double myQty = getMatFooter().getDouble(rowIndex, "lotnoOutQty");
                        if (myQty <= 0) {
                            flag = true;
                        } else {
                            int row = myPriceIndex.seek(proId + "^v^" + src.getValueStr(srcRow, "unitId"));
                            double mQty = 0;
                            if (row > 0) {
                                mQty = MathLib.round(src.getDouble(srcRow, "qty") * myPriceTable.getInteger(row, "ratioN") / myPriceTable.getInteger(row, "ratioD"), getQtyDecimal());
                            }

                            if (myQty >= mQty) myQty = MathLib.round(myQty - mQty, getQtyDecimal());
                            else {
                                src.setValue(srcRow, "qty", MathLib.round(myQty * myPriceTable.getInteger(row, "ratioD") / myPriceTable.getInteger(row, "ratioN"), getQtyDecimal()));
                                myQty = 0;
                            }
                            getMatFooter().setValue(rowIndex, "lotnoOutQty", myQty);
                        }
                    }
                    return flag;
                }
            };
            delete.action();
        } else
            getMatFooter().setValue(rowIndex, "lotnoOutQty", MathLib.round((invqty - havelotqty)*ratio_d/ratio_n, this.getQtyDecimal()));
    }

    public void view_mat_location_stock_level(EditTable eTable, int rowIndex) {
        SqlTable footer = getMatFooter();
        String tableName = this.getMatFooterTableName();
        // Opens the stock-level view by location for the row.
        TradeWebUtil.view_sub_table_location_stock_level(eTable, tableName, footer, rowIndex);
    }

    private String getLooupDialogName() {
        // The dialog name is the lookup type plus Lookup, for example approvedCBomLookup.
        return sourceBomLookupType + "Lookup";
    }

    private void calc_sum_pc(SqlTable processFooter) {
        // Sums pc over rows with a process and publishes the total as sumPc.
        ITableSum sum = new TableSumAdapter(processFooter) {
            public boolean condition() {
                return processFooter.getLong(srcRow, "processId") > 0;
            }

            public double sumExpr() {
                return processFooter.getDouble(srcRow, "pc");
            }
        };
        double pc = sum.action();
        this.setVariable("sumPc", pc);
        WebUtil.update(new String[]{"sumPc"});
    }

    private void calc_sum_matUc(SqlTable matFooter) {
        // Sums matUc over rows with a product and publishes the total as sumMatUc.
        ITableSum sum = new TableSumAdapter(matFooter) {
            public boolean condition() {
                return matFooter.getLong(srcRow, "proId") > 0;
            }

            public double sumExpr() {
                return matFooter.getDouble(srcRow, "matUc");
            }
        };
        double matUc = sum.action();
        this.setVariable("sumMatUc", matUc);
        WebUtil.update(new String[]{"sumMatUc"});
    }

    /**
     * Runs in asb only. Reprices all materials for the header currency and rate, lets exact lot
     * costs override, then recomputes the totals and every main row's cost.
     */
    public void update_matUc_byPrice() {
        if(!this.getModule().equals("asb")) return;

        long curId = getMainData().getLong(1, "curId");
        double rate = getMainData().getValueNum(1, "rate");

        resetMatUc(getMatFooter(), curId, rate);
        resetMatLotnoUc(getMatFooter(), getMatLotnoTable(), curId, rate);

        calc_sum_matUc(getMatFooter());
        MacWebUtil.reloadEditTable("matFooter");

        SqlTable mainFooter = getMainFooter();
        for(int rec=1; rec<=mainFooter.size(); rec++) {
            PapdUtil.calc_main_uc(mainFooter, getProcessFooter(), getMatFooter(), rec, getBeId());
        }

        MacWebUtil.reloadEditTable("mainFooter");
    }

    public void resetMatUc(SqlTable matFooter, long curId, double rate) {
        // Covers every material row.
        this.resetMatUc(matFooter, 1, matFooter.size(), curId, rate);
    }

    /**
     * Without a currency or a positive rate, every row in the range gets a uc of 0 and its cost
     * recomputed. Otherwise unit prices are fetched by unit id in one search, and rows are grouped
     * by unit so each price row updates all rows sharing it.
     */
    public void resetMatUc(SqlTable matFooter, int fromRec, int toRec, long curId, double rate) {
        if(curId == 0 || rate <= 0) {
            for(int rec=fromRec; rec<=toRec; rec++) {
                matFooter.setValue(rec, "uc", 0);
                PapdUtil.calc_mat_matUc(matFooter, rec, getBeId());

                gen_mat_matUc_abs(matFooter,rec);
                int mainRec = getMainRec(matFooter, rec);
                if (mainRec > 0)
                    calc_main_uc(getMainFooter(), mainRec);
            }
            return;
        }
        
        Map<Long, List<Integer>> unitMap = new HashMap<>();
        List<Long> idList = new ArrayList<Long>();
        // The list always holds -1, so it is not empty even for an empty range.
        idList.add(-1L);
        for(int rec=fromRec; rec<=toRec; rec++) {
            long unitId = matFooter.getLong(rec, "unitId");
            idList.add(unitId);
            List<Integer> unitList = new ArrayList<Integer>();
            if(unitMap.containsKey(unitId)) unitList = unitMap.get(unitId);
            unitList.add(rec);
            unitMap.put(unitId, unitList);
        }

        SqlTable priceTable = ErpQueryUtil.searchData(getBeId(), "proUnit", idList);
        if(priceTable != null && priceTable.size() > 0) {
            String curIds = MacXMLUtil.buildXmlString(priceTable, new String[]{"ucCurId"}, new String[]{"curId"});
            SqlTable rateInfo = ErpQueryUtil.getRateInfoMulti(curIds, getDomCurId(), DateLib.dateToString((Date) getMainData().getValue(1, "tDate")));
            TableStaticIndexAdapter rateInfoIndex = MacUtil.getStaticIndex(rateInfo, new String[]{"curId"});
            
            for(int rec=1; rec <= priceTable.size(); rec++) {
                long unitId = priceTable.getLong(rec, "id");
                long ucCurId = priceTable.getLong(rec, "ucCurId");
                double uc = 0;

                if(unitMap.containsKey(unitId)) {
                    // Example: a price uc of 10 with openRate 7.8 and a document rate of 2 gives
                    // 39. When no rate is found, uc is set to 0.
                    if (ucCurId != curId) {
                        int i = rateInfoIndex.seek(ConvertLib.toString(ucCurId));
                        if (i > 0 && rate != 0) {
                            uc = priceTable.getValueNum(rec, "uc");
                            uc = MathLib.round(uc * rateInfo.getValueNum(i, "openRate") / rate, this.getUcDecimal());
                        }
                    } else uc = priceTable.getValueNum(rec, "uc");

                    List<Integer> unitList = unitMap.get(unitId);
                    for(Integer index:unitList) {
                        matFooter.setValue(index, "uc", uc);
                        PapdUtil.calc_mat_matUc(matFooter, index, getBeId());

                        gen_mat_matUc_abs(matFooter, index);
                    }
                }
            }
        }
    }

    public void resetMatLotnoUc(SqlTable matFooter, SqlTable matLotFooter, long curId, double rate) {
        // Covers every material row.
        this.resetMatLotnoUc(matFooter, 1, matFooter.size(), matLotFooter, curId, rate);
    }

    /**
     * Overrides uc with lot costs for rows that have a product and stkMth exact. Lot keys
     * (product, unit, lot id) come from the lot rows under each material row, or from the row
     * itself. They are sent in one query, and each cost is converted when its currency differs.
     */
    public void resetMatLotnoUc(SqlTable matFooter, int fromRec, int toRec, SqlTable matLotFooter, long curId, double rate) {
        if(curId == 0 || rate <= 0) {
            for(int rec=fromRec; rec<=toRec; rec++) {
                matFooter.setValue(rec, "uc", 0);
                PapdUtil.calc_mat_matUc(matFooter, rec, getBeId());

                gen_mat_matUc_abs(matFooter,rec);
            }
            return;
        }

        final String[] keyFields = new String[] {"proId","unitId", "lotNoId"};
        SqlTable lotnoInfo = matFooter.genEmptyTable();
        boolean useLotnoTable = TradeUtil.checkUseLotnoTable(getBeId(), getModule());
        for(int i=fromRec; i<=toRec; i++) {
            if(matFooter.getLong(i, "proId") <= 0 || !matFooter.getValueStr(i, "stkMth").equals("exact")) continue;

            if(useLotnoTable) {
                String footerKey = matFooter.getValueStr(i, "footerKey");
                for(int k=1; k<=matLotFooter.size(); k++) {
                    if(footerKey.equals(matLotFooter.getValueStr(k, "footerKey"))) {
                        SqlTableLib.copyRow(k, matLotFooter, lotnoInfo);
                    }
                }
            } else SqlTableLib.copyRow(i, matFooter, lotnoInfo);
        }


        if(lotnoInfo != null && lotnoInfo.size() > 0) {
            String lotnoXml = MacXMLUtil.buildXmlString(lotnoInfo, keyFields);
            SqlTable lotnoUc = TradeQueryUtil.getProLotnoUc(getBeId(), lotnoXml);

            if(lotnoUc != null && lotnoUc.size() > 0) {
                TableStaticIndexAdapter lotnoUcIndex = MacUtil.getStaticIndex(lotnoUc, keyFields);

                for(int i=fromRec; i<=toRec; i++) {
                    if(matFooter.getLong(i, "proId") <= 0 || !matFooter.getValueStr(i, "stkMth").equals("exact")) continue;

                    if (useLotnoTable) {
                        String footerKey = matFooter.getValueStr(i, "footerKey");
                        double uc = 0;
                        boolean emptyLotNo = true;
                        for(int k=1; k<=matLotFooter.size(); k++) {
                            if(footerKey.equals(matLotFooter.getValueStr(k, "footerKey"))) {
                                int lotnoUcRec = lotnoUcIndex.seek(MacUtil.getIndexStr(matLotFooter, k, keyFields));
                                if (lotnoUcRec > 0) {
                                    emptyLotNo = false;
                                    double lotNoUc = lotnoUc.getValueNum(lotnoUcRec, "up");
                                    long lotNoCurId = lotnoUc.getLong(lotnoUcRec, "curId");
                                    double lotNoRate = lotnoUc.getValueNum(lotnoUcRec, "rate");
                                    double qty = matLotFooter.getValueNum(k, "qty");

                                    double uc1 = lotNoUc;
                                    if (lotNoCurId != curId) {
                                        uc1 = MathLib.round(uc1 * lotNoRate / rate, this.getUcDecimal());
                                    }

                                    // Each lot's cost is weighted by its qty. For example, lots of
                                    // 2 at 5 and 3 at 10 sum to 40.
                                    uc += MathLib.round(uc1 * qty, 8);
                                }

                                if(!emptyLotNo) {
                                    // The weighted sum is divided by the row's qty. With the sum
                                    // of 40 and a qty of 5, uc becomes 8.
                                    matFooter.setValue(i, "uc", MathLib.round(uc / matFooter.getValueNum(i, "qty"), this.getUcDecimal()));
                                    PapdUtil.calc_mat_matUc(matFooter, i, getBeId());

                                    gen_mat_matUc_abs(matFooter, i);
                                }
                            }
                        }
                    } else {
                        // Without the lot table, the row's own product, unit and lot id form the
                        // key.
                        int lotnoUcRec = lotnoUcIndex.seek(MacUtil.getIndexStr(matFooter, i, keyFields));
                        if (lotnoUcRec > 0) {
                            double lotNoUc = lotnoUc.getValueNum(lotnoUcRec, "up");
                            long lotNoCurId = lotnoUc.getLong(lotnoUcRec, "curId");
                            double lotNoRate = lotnoUc.getValueNum(lotnoUcRec, "rate");

                            if (lotNoCurId == curId) {
                                matFooter.setValue(i, "uc", lotNoUc);
                            } else {
                                matFooter.setValue(i, "uc", MathLib.round(lotNoUc * lotNoRate / rate, this.getUcDecimal()));
                            }
                            PapdUtil.calc_mat_matUc(matFooter, i, getBeId());

                            gen_mat_matUc_abs(matFooter, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-links a process row to the main row with its product and lot. footerKey becomes that
     * row's key, or empty when none matches. Material rows carrying the old key pair are moved to
     * the new pair.
     */
    public void reGenProcessFooterFooterKey(SqlTable processFooter, int processRec) {
        SqlTable mainFooter = getMainFooter();
        int mainRec = getMainRec(processFooter, processRec);
        String oldFooterKey = processFooter.getValueStr(processRec, "footerKey");
        String oldNdFooterKey = processFooter.getValueStr(processRec, "ndFooterKey");
        processFooter.setValue(processRec, "footerKey", "");
        if(mainRec > 0)
            processFooter.setValue(processRec, "footerKey",mainFooter.getValue(mainRec,"footerKey"));

        if(!oldNdFooterKey.isEmpty()) {
            SqlTable mat = getMatFooter();
            for(int matRec=1; matRec<=mat.size(); matRec++) {
                if(mat.getValueStr(matRec,FOOTERKEY).equals(oldFooterKey) && mat.getValueStr(matRec, "ndFooterKey").equals(oldNdFooterKey)) {
                    mat.setValue(matRec, FOOTERKEY, processFooter.getValue(processRec, "footerKey"));
                    mat.setValue(matRec, "ndFooterKey", processFooter.getValue(processRec, "ndFooterKey"));
                }
            }
        }
    }

    /**
     * Re-links a material row to the process row with the same product, lot and process by copying
     * its keys. Both keys are blanked when no process row matches.
     */
    public void reGenMatFooterNdFooterKey(SqlTable matFooter, int matRec) {
        SqlTable processFooter = getProcessFooter();
        int processRec = getProcessRec(matFooter,matRec);
        matFooter.setValue(matRec, "ndFooterKey","");
        matFooter.setValue(matRec, FOOTERKEY,"");
        if(processRec > 0) {
            matFooter.setValue(matRec, "ndFooterKey", processFooter.getValue(processRec, "ndFooterKey"));
            matFooter.setValue(matRec, FOOTERKEY, processFooter.getValue(processRec, "footerKey"));
        }
    }

    /**
     * After a process row's process or parent changes, material rows pointing at the old process,
     * product and lot are moved to the row's new values and keys. Nothing happens when the old
     * process id was 0.
     */
    public void replaceMatProcesPpro(int rowIndex, long oldProcessId, long oldPproId, String oldPLot) {
       if(oldProcessId > 0) {
           String ndFooterKey = getProcessFooter().getValueStr(rowIndex, "ndFooterKey");
           String footerKey = getProcessFooter().getValueStr(rowIndex, "footerKey");
           long processId = getProcessFooter().getLong(rowIndex, "processId");
           long pproId = getProcessFooter().getLong(rowIndex, "pproId");
           String pLot = getProcessFooter().getValueStr(rowIndex, "pLot");
           
           boolean update = false;
           for (int i = 1; i <= getMatFooter().size(); i++) {
               if (oldProcessId == getMatFooter().getLong(i, "processId") && oldPproId == getMatFooter().getLong(i, "pproId") && getMatFooter().getValueStr(i, "pLot").equals(oldPLot)) {
                   getMatFooter().setValue(i, "processId", processId);
                   getMatFooter().setValue(i, "pproId", pproId);
                   getMatFooter().setValue(i, "pLot", pLot);

                   getMatFooter().setValue(i, "ndFooterKey", ndFooterKey);
                   getMatFooter().setValue(i, FOOTERKEY, footerKey);
                   update = true;
               }
           }  

           // The material grid is reloaded only when a row actually moved.
           if(update) MacWebUtil.reloadEditTable("matFooter");
       }
    }

    private int getMainRec(SqlTable footer, int rowIndex) {
        // Finds the main row for a child row through its pproId and pLot.
        long pproId = footer.getLong(rowIndex,"pproId");
        String pLot = footer.getValueStr(rowIndex, "pLot");
        return getMainRec(pproId, pLot);
    }

    /**
     * Returns the first main row with this product and lot, or 0 when none matches or when the
     * product or lot is unset.
     */
    private int getMainRec(long pproId, String pLot) {
        SqlTable mainFooter = this.getMainFooter();
        if(pproId > 0 && !pLot.isEmpty()) {
            for(int i=1; i<=mainFooter.size(); i++) {
                if(mainFooter.getLong(i, "proId") == pproId && pLot.equals(mainFooter.getValueStr(i, "lot"))) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the first process row with the same product, lot and process, or 0 when none matches
     * or any of them is unset.
     */
    private  int getProcessRec(SqlTable footer, int rowIndex) {
        long proId = footer.getLong(rowIndex,"pproId");
        String lot = footer.getValueStr(rowIndex, "pLot");
        long processId = footer.getLong(rowIndex,"processId");
        SqlTable processFooter = this.getProcessFooter();
        if(proId > 0 && !lot.isEmpty() && processId > 0) {
            for(int i=1; i<=processFooter.size(); i++) {
                if(processFooter.getLong(i, "pproId") == proId && lot.equals(processFooter.getValueStr(i, "pLot")) && processFooter.getLong(i, "processId") == processId) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Lists filled rows as pproId, pLot, preRec (the source row number) and, for processes,
     * processId. Rows without a product, lot or process are left out. From the main footer, proId
     * and lot are read as pproId and pLot.
     */
    public SqlTable getProLotLookupTable(SqlTable footer, boolean isProcess) {
        SqlTable result = new SqlTable();
        result.addField(new SqlTableField("pproId", Long.class));
        result.addField(new SqlTableField("pLot", String.class));
        result.addField(new SqlTableField("preRec", Integer.class));
        if(isProcess) result.addField(new SqlTableField("processId", Long.class));

        for(int i=1; i<=footer.size(); i++) {
            long pproId = 0;
            String pLot = "";
            long processId = 0;

            if(isProcess) {
                pproId = footer.getLong(i, "pproId");
                pLot = footer.getValueStr(i, "pLot");
                processId = footer.getLong(i, "processId");
            } else {
                pproId = footer.getLong(i, "proId");
                pLot = footer.getValueStr(i, "lot");
            }

            if(pproId <= 0 || pLot.isEmpty() || (isProcess && processId <= 0)) continue;
            int rec = result.addRow();
            result.setValue(rec, "pproId", pproId);
            result.setValue(rec, "pLot", pLot);
            result.setValue(rec, "preRec", i);

            if(isProcess) {
                result.setValue(rec, "processId", processId);
            }
        }

        return result;
    }

    @Override
    public void reload_price_one_pro(boolean reload, SqlTable mainFooter, int rowIndex, boolean loadUp, boolean loadDesc) {
        String ucOrigin = ConvertLib.toString(controller.getVariable("upOrigin"));
        String descOrigin = ConvertLib.toString(controller.getVariable("descOrigin"));
        if(reload || loadUp || loadDesc) {
            SqlTable priceList = MacPriceUtil.multi_get_price(0L, MacPriceUtil.buildFooterTable(mainFooter, rowIndex), ucOrigin, descOrigin, "");
            if (priceList != null) {
                if (getMainData().getDouble(1, "rate") != 0 && (reload || loadUp)) {
                    getCalcDelegate().efe_mainfooter_up(false, rowIndex, priceList, true);
                    getCalcDelegate().calc_a_mainfooter_up(rowIndex);
                }
                if (reload || loadDesc) {
                    getCalcDelegate().efe_mainfooter_desc(rowIndex, priceList);
                }
            }
        }
    }

    /**
     * Returns the remTable module parameter, or an empty string when the module or parameter is
     * missing.
     */
    public String getRemName() {
        String remTableName = "";
        Module module = CawGlobal.getModule(this.getModule());
        if(module != null && module.getParam().containsKey("remTable")) {
            remTableName = ConvertLib.toString(module.getParam().get("remTable"));
        }
        return remTableName;
    }

    /**
     * Sets a process row's parent product and lot from the main row last chosen through
     * processBtn, then relinks its key. An out-of-range row number leaves the row unchanged.
     */
    private void defaultProcessPProFields(SqlTable footer, int rowIndex) {
        int rec = ConvertLib.toInteger(this.getVariable("last_click_processBtn_row"));
        if(rec > 0 && rec <= getMainFooter().size()) {
            long pproId = getMainFooter().getLong(rec, "proId");
            String pLot = getMainFooter().getValueStr(rec, "lot");

            footer.setValue(rowIndex, "pproId", pproId);
            footer.setValue(rowIndex, "pLot", pLot);

            reGenProcessFooterFooterKey(footer, rowIndex);
        }
    }

    /**
     * Sets a material row's parent from the process row last chosen through matBtn, then relinks
     * its keys. An out-of-range row number leaves the row unchanged.
     */
    private void defaultMatPProFields(SqlTable footer, int rowIndex) {
        int rec = ConvertLib.toInteger(this.getVariable("last_click_matBtn_row"));
        if(rec > 0 && rec <= getProcessFooter().size()) {
            long pproId = getProcessFooter().getLong(rec, "pproId");
            String pLot = getProcessFooter().getValueStr(rec, "pLot");
            long processId = getProcessFooter().getLong(rec, "processId");

            footer.setValue(rowIndex, "pproId", pproId);
            footer.setValue(rowIndex, "pLot", pLot);
            footer.setValue(rowIndex, "processId", processId);

            reGenMatFooterNdFooterKey(footer, rowIndex);
        }
    }

    @Override
    public String getFooterCellStyleClass(String tableName, int rowIndex, String columnName) {
        if (this.getFTName().equals(tableName)) {
            if(columnName.equals("processBtn")) {
                String footerKey = MacUtil.getFooterKey(getMainFooter(), rowIndex);
                SqlTable processFooter = getProcessFooter();
                for(int rec=1; rec <= processFooter.size(); rec++) {
                    if(MacUtil.getFooterKey(processFooter, rec).equals(footerKey) && processFooter.getLong(rec, "processId") > 0) {
                        return MacWebUtil.getTableStyleClass("edit");
                    }
                }
            }
        } else if (this.getProcessFooterTableName().equals(tableName)) {
            if(columnName.equals("matBtn")) {
                String ndFooterKey = MacUtil.getNdFooterKey(getProcessFooter(), rowIndex);
                SqlTable matFooter = getMatFooter();
                for(int rec=1; rec <= matFooter.size(); rec++) {
                    if(getNdFooterKey(matFooter, rec).equals(ndFooterKey) && matFooter.getLong(rec, "proId") > 0) {
                        return MacWebUtil.getTableStyleClass("edit");
                    }
                }
            }
        }

        return super.getFooterCellStyleClass(tableName, rowIndex, columnName);
    }
}
