/*
 * Drives a barcode-label printing screen: the user picks source modules from a list of filter
 * items, each with its own filter conditions, then loads matching product rows, marks the rows and
 * print options, and prints a PDF or exports an Excel sheet. The filter items come from the cached
 * barcode settings and are reset by changeBe whenever the business entity changes. loadData turns
 * each selected item into search SQL through genSearchSql and hands the lists to the
 * barcode-setting EJB. The rows it returns are kept in the "reportDto" view variable, which print,
 * export and the footer-cell callbacks all read. export must run before the "downloadFile" action,
 * because downloadExport streams the path that export stores.
 */
package com.zaldator.erp.trdg.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.FrameController;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.FilterCriteriaDto;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.FrameRight;
import com.zaldator.core.share.dto.UserRightInfo;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgType;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.Operators;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.data.ireport.barcode.BarcodeJrDto;
import com.zaldator.erp.trdg.share.interfaces.local.BarcodeSettingLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;
import com.zaldator.erp.trdg.share.meta.barcodeSetting.BarcodeSetting;
import com.zaldator.erp.trdg.share.util.PapdUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Registered as the view-scoped managed bean "trdgBarcodeSetting", so the items, the report DTO
 * and the export path live as long as the page's view.
 */
@ManagedBean(name = "trdgBarcodeSetting")
@ViewScoped
public class BarcodeSettingBean extends MacModuleReportBean {
    private static final long serialVersionUID = -5688744867064012072L;

    /**
     * Holds one entry per cached barcode setting whose search info was found, in the order given
     * by MacUtil.orderModuleSet; changeBe resets each entry's selected and shown flags.
     */
    List<FilterItem> items = new ArrayList<>();
    /**
     * Holds the path of the last workbook written by export; it stays empty until export runs, and
     * downloadExport streams whatever it holds.
     */
    private String exportFilePath = "";

    /**
     * upOrigin and descOrigin are passed unchanged to loadDataSet; initialized sets both to
     * "oriTran".
     */
    private String upOrigin;
    private String descOrigin;
    /**
     * Also passed to loadDataSet; its control starts hidden and is shown only while a "move" or
     * "poscoreShopTransNote" item is selected.
     */
    private String locOption = "locFrom";

    /**
     * Reads every key of the "trdg_barcodeSetting" cache, orders the keys by the module list, and
     * looks up each setting's filter search in the search-info cache. A setting whose search info
     * is not cached gets no FilterItem, so it never appears on the screen.
     */
    public BarcodeSettingBean() {
        List<String> settingkeys = CawCache.getCache("trdg_barcodeSetting").getKeys();
        List<String> keyList = MacUtil.orderModuleSet(settingkeys, MacUtil.getModuleList());

        for (String s : keyList) {
            BarcodeSetting setting = (BarcodeSetting) CawCache.getObject("trdg_barcodeSetting", s);
            StSearchInfo info = (StSearchInfo) CawCache.getObject(StSearchInfo.CACHE_KEY, setting.getFilterSearch());
            if (info != null) {
                items.add(new FilterItem(s, info.getMess(), setting.getFilterSearch()));
            }
        }
    }

    /**
     * Assigns the report code, provider and DTO class before super.initialized() runs, then stores
     * a fresh BarcodeJrDto and a formatId of 0, which print treats as "use the default format".
     * Hides locOption, since nothing is selected yet, and calls changeBe to build the items for
     * the current business entity.
     */
    @Override
    protected void initialized() {
        reportCode = "@trading_barcode_sql";
        provider = "com.zaldator.erp.trdg.ireport.provider.barcode.BarcodeProvider";
        reportDtoName = "com.zaldator.erp.trdg.share.data.ireport.barcode.BarcodeJrDto";

        upOrigin = "oriTran";
        descOrigin = "oriTran";

        super.initialized();

        BarcodeJrDto reportDto = new BarcodeJrDto();
        setVariable("reportDto", reportDto);
        setVariable("formatId", 0L);

        WebUtil.setRendered(false, "locOption");

        changeBe();
        super.afterInitialized();
    }

    /**
     * Returns the product table held by the current report DTO; loadData replaces it, and print,
     * chkPrintError and the lookups read rows from it.
     */
    public SqlTable getMainFooter() {
        BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");
        return reportDto.getProList();
    }

    /**
     * Narrows lookups. The print-format lookup only lists jrxml entries of this bean's provider.
     * The prtUnitId lookup in a proList row only lists units of that row's product that are not
     * expired and are valid today, i.e. effDate <= today <= endDate.
     */
    @Override
    public void lookupParameter(final LookupDecorateEvent event) {
        super.lookupParameter(event);

        StParameter param = (StParameter) event.getSource();
        List<FormatCond> appendConds = param.getAppendConds();

        String compId = event.getComponentId();
        if (compId.equals("printFormat")) {
            appendConds.add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
        } else if (compId.equals("proList")) {
            String columnName = event.getLookupAction().getFrom();
            int index = event.getLookupAction().getRowIndex();
            if (columnName.equals("prtUnitId")) {
                final String tDate = DateLib.dateToString(DateLib.getCurDate());
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", getMainFooter().getLong(index, "proId") + ""));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
                appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
            }
        }
    }

    @Override
    public boolean validateValue(final ValidateEvent ve) {
        return super.validateValue(ve);
    }

    /**
     * Handles three kinds of change. A new beList value is pushed to the frame controller, to the
     * client callback and to the default entity, and changeBe then deselects all items and clears
     * the product table. Ticking or unticking a "sel_" box refreshes the matching "filter_" panel.
     * A prtLotno change toggles the expiry-date option.
     */
    @Override
    public void valueChange(final ValueChangeEvent vce) {
        super.valueChange(vce);

        UIComponent component = vce.getComponent();
        String id = component.getId();

        if (id.equals("beList")) {
            if (controller instanceof FrameController)
                ((FrameController) controller).setBeId(ConvertLib.toLong(vce.getNewValue()));
            FacesUtil.getAssistant().addCallbackParam("beId", ConvertLib.toLong(vce.getNewValue()));
            WebUtil.update("@form", vce.getComponent());
            MacBeanUtil.setDefBeId(ConvertLib.toLong(vce.getNewValue()));
            changeBe();
        } else if (id.startsWith("sel_")) {
            WebUtil.update(id.replace("sel_", "filter_"));
            if (id.equals("sel_move") || id.equals("sel_poscoreShopTransNote")) {
                boolean showLocOption = false;
                // Scans all selected items rather than only the changed one, so unticking "move"
                // keeps locOption visible while "poscoreShopTransNote" is still selected.
                for (int i = 0; i < items.size(); i++) {
                    FilterItem item = items.get(i);
                    if (!item.isSel()) continue;
                    if (item.getModule().equals("move") || item.getModule().equals("poscoreShopTransNote")) {
                        showLocOption = true;
                        break;
                    }
                }

                WebUtil.setRendered(showLocOption, new String[]{"locOption"});
                WebUtil.update("mainHeader");
                return;
            }
        } else if (id.equals("prtLotno")) {
            // The expiry-date option is shown only when the entity uses lot expiry dates and lot
            // numbers are being printed; unticking lot numbers also clears prtExpDate, so an
            // expiry date is never printed without its lot.
            WebUtil.setRendered(TradeUtil.checkUseLotnoExpDate(getBeId()) && ConvertLib.toBoolean(vce.getNewValue()), "prtExpDate");
            if (!ConvertLib.toBoolean(vce.getNewValue())) {
                BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");
                reportDto.setPrtExpDate(false);
                setVariable("reportDto", reportDto);
            }
            WebUtil.update("mainPrint");
        }
    }

    /**
     * Maps "refresh" to loadData, "btnPrint" to print and "downloadFile" to downloadExport. export
     * is not dispatched here; it sets the "download" callback parameter that leads the client to
     * send "downloadFile".
     */
    @Override
    public void actionPerformed(final ViewActionEvent vae) {
        super.actionPerformed(vae);

        String command = vae.getActionCommand();
        if (command.equals("refresh")) {
            loadData();
        } else if ("btnPrint".equals(command)) {
            print();
        } else if ("downloadFile".equals(command)) {
            downloadExport();
        }

    }

    @Override
    public void dialogCallback(final ViewActionEvent vae) {
        super.dialogCallback(vae);
    }

    /**
     * No footer cell is ever required.
     */
    public boolean footerCellRequired(final String tableName, final String columnName) {
        return false;
    }

    /**
     * In proList only the selection flag, print quantity, print unit and copy count can be edited;
     * qty and unitId stay read-only because prtQty and prtUnitId are separate copies.
     */
    public boolean footerCellEditable(final String tableName, final int rowIndex, final String columnName) {
        if ("proList".equals(tableName) && isIn(columnName, "selPro", "prtQty", "prtUnitId", "copys"))
            return true;
        else
            return false;
    }

    /**
     * Applies only to proList when the entity uses lot numbers: the lot, expiry and lot-attribute
     * columns follow the entity's lot settings, and every other column stays visible. Attribute
     * names map by text replacement, so "lotnoAttr1" is checked as "useAttr1".
     */
    public boolean footerCellVisible(String tableName, String columnName) {

        if ("proList".equals(tableName) && TradeUtil.getUseLotno(Long.valueOf(getBeId()))) {

            if (columnName.equals("lotnoLot")) {
                return TradeUtil.checkUseLotnoLot(getBeId());
            } else if (columnName.equals("lotnoExpDate")) {
                return TradeUtil.checkUseLotnoExpDate(getBeId());
            } else if (TradeBeanUtil.isLotnoAttrField(columnName)) {
                return TradeUtil.checkUseLotnoAttr(getBeId(), columnName.replace("lotno", "use"));
            }
        }
        return true;
    }

    /**
     * The tranId lookup type comes from the row's own "module" value, so rows loaded from
     * different modules open their own kind of transaction.
     */
    public String getFooterLookupType(final String tableName, final int rowIndex, final String columnName) {
        if (tableName.equals("proList") && columnName.equals("tranId"))
            return getMainFooter().getValueStr(rowIndex, "module");
        return "";
    }

    /**
     * For every item, clears the selection and sets visibility from the user's frame right for
     * that module under the current entity. Visibility stays true when the user has no right info,
     * and "asb" is hidden whenever papd is disabled. Also refreshes the entity's decimal and
     * lot-number view variables.
     */
    public void changeBe() {
        long uId = CawContext.getUser().getUid();
        UserRightInfo urInfo = UserLib.getRight(uId);

        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            item.setSel(false);
            item.setShow(true);

            if (urInfo != null) {
                FrameRight frameRight = urInfo.getFrameRight(item.getModule(), getBeId());
                item.setShow(frameRight.isVisit());
            }

            if (item.getModule().equals("asb") && !PapdUtil.enablePapd(getBeId())) {
                item.setShow(false);
            }

            // The filter field tree is built only once per item, from the search format's
            // condition fields, with folder fields becoming groups; later entity changes keep it.
            if (item.getFilterFields().getNode().size() == 0) {

                FilterFieldData fieldInfo = new FilterFieldData();
                SearchFormatSrc formatData = StLookupLib.getFormatSrc(item.getStSearch());

                if (formatData != null) {
                    List<SearchField> fields = formatData.getCondFields();
                    if (fields != null && !fields.isEmpty()) {
                        for (SearchField field : fields) {
                            if (field.isFolder()) {
                                fieldInfo.addField(FilterField.createGroup(field.getKey(), field.getParentKey(), field.getMess()));
                            } else {
                                fieldInfo.addField(FilterField.createField(field.getKey(), field.getParentKey(), field.getMess(), field.getPattern()));
                            }
                        }
                    }
                }
                item.setFilterFields(fieldInfo);
            }

            // The filter data is replaced on every call, so earlier conditions are dropped; the
            // "pro" item starts with one "hId equal" criterion whose value is empty.
            FilterGroupDto filterGroupDto = new FilterGroupDto();
            if (item.getModule().equals("pro")) {
                filterGroupDto.addCriteria(new FilterCriteriaDto("hId", Operators.getOperator("equal"), ""));
            }
            item.setFilterData(filterGroupDto);
        }

        setVariable("qtyDecimal", TradeUtil.getQtyDecimal(Long.valueOf(getBeId())));
        setVariable("upDecimal", TradeUtil.getUpDecimal(getBeId()));
        setVariable("useLotno", TradeUtil.getUseLotno(Long.valueOf(getBeId())));
        // Sets one lookup variable and one decimal variable per lot attribute, numbered 1 to
        // TradeStaticVar.numLotnoAttr inclusive.
        for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
            setVariable("lotnoAttr" + i + "Lookup", TradeUtil.getAttrLookup(i, getBeId()));
            setVariable("numAttr" + i + "Deci", TradeUtil.getLotnoNumAttrDeci(getBeId(), i));
        }

        if (getTableModel("proList") != null)
            getTableModel("proList").clear();

        // Uses the same rule as the prtLotno change, so the expiry option keeps its visibility
        // across entity changes.
        WebUtil.setRendered(TradeUtil.checkUseLotnoExpDate(getBeId()) && ((BarcodeJrDto) getVariable("reportDto")).isPrtLotno(), "prtExpDate");

        WebUtil.update("mainHeader", "mainFooter", "mainPrint");
    }

    /**
     * Builds three aligned collections from the selected items, in item order: module names, the
     * search SQL for each, and a module-to-label map. It returns early, without clearing the
     * table, when nothing is selected. The first result table becomes the product list and an
     * optional second table becomes the header.
     */
    public void loadData() {
        long uId = CawContext.getUser().getUid();

        List<String> moduleList = ListLib.newList();
        List<String> searchList = ListLib.newList();
        HashMap<String, String> moduleMessMap = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            FilterItem item = items.get(i);
            if (!item.isSel()) continue;
            List<FormatCond> conds = StLookupLib.filter2Cond(item.getFilterData());

            moduleList.add(item.getModule());
            searchList.add(genSearchSql(getBeId(), item.getStSearch(), conds));
            moduleMessMap.put(item.getModule(), item.getModuleMess());
        }

        if (moduleList.size() == 0) return;

        if (getTableModel("proList") != null)
            getTableModel("proList").clear();

        BarcodeSettingLocal settingEJB = TrdgEJBLib.getBarcodeSettingEJB();
        if (settingEJB != null) {
            List<SqlTable> results = settingEJB.loadDataSet(uId, getBeId(), moduleList, searchList, upOrigin, descOrigin, locOption);
            if (results != null && results.size() > 0) {
                SqlTable myTable = results.get(0);
                if (myTable != null && myTable.size() > 0) {
                    // Adds the screen-only columns: a selection flag, the module label, prtQty and
                    // prtUnitId as duplicates of qty and unitId so edits don't touch the source
                    // values, and a copy count.
                    myTable.addField(new SqlTableField("selPro", Boolean.class));
                    myTable.addField(new SqlTableField("moduleMess", String.class));
                    myTable.addDupCol("qty", "prtQty");
                    myTable.addDupCol("unitId", "prtUnitId");
                    myTable.addField(new SqlTableField("copys", Integer.class));
                    // SqlTable rows are indexed from 1 to size() inclusive here.
                    for (int i = 1; i <= myTable.size(); i++) {
                        myTable.setValue(i, "moduleMess", moduleMessMap.get(myTable.getValue(i, "module")));
                        setLookupShow(true, "id", myTable, i, "tran");
                        setLookupShow(true, "pro", myTable, i, "pro");
                        setLookupShow(true, "proUnit", myTable, i, "unit");
                        setLookupShow(true, "series", myTable, i, "series");
                        setLookupShow(true, "cur", myTable, i, "cur");
                        setLookupShow(true, "approvedLoc", myTable, i, "loc");

                        // The default copy count is qty rounded up, e.g. qty 2.3 gives 3 copies
                        // and qty 4 gives 4.
                        int copys = (int) MathLib.ceil(myTable.getValueNum(i, "qty"));
                        myTable.setValue(i, "copys", copys);
                    }
                    BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");
                    reportDto.setProList(myTable);

                    if (results.size() > 1 && results.get(1) != null)
                        reportDto.setProHeader(results.get(1));
                }
            }
        }
        WebUtil.update("mainFooter");
    }

    /**
     * Builds a module search with access, lock and approval checks for the given entity and
     * appends the user's filter conditions when there are any. It returns "" when no search EJB is
     * available.
     */
    public String genSearchSql(long beId, String stSearch, List<FormatCond> filterCond) {
        SearchLocal searchEJB = MacEJBLib.getSearchEJB();
        if (searchEJB != null) {
            StParameter stParam = new StParameter();
            stParam.setStSearch(stSearch);
            stParam.setCheckAccess(true);
            stParam.setModuleSearch(true);
            stParam.setCheckLocked(true);
            stParam.setCheckApv(true);
            stParam.setBeId(beId);
            if (filterCond != null && filterCond.size() > 0) {
                stParam.setAppendConds(filterCond);
            }

            // The product barcode filter also keeps only units that are not expired and are valid
            // today, matching the prtUnitId lookup rule.
            if (stSearch.equals("proBarcodeFilter")) {
                final String tDate = DateLib.dateToString(DateLib.getCurDate());
                stParam.getAppendConds().add(ErpQueryUtil.simpleCond("expired", "=", "0"));
                stParam.getAppendConds().add(ErpQueryUtil.simpleCond("effDate", "<=", tDate));
                stParam.getAppendConds().add(ErpQueryUtil.simpleCond("endDate", ">=", tDate));
            }

            // quotes are doubled so the select can be passed on inside a SQL string literal
            return searchEJB.getSelectSql(stParam).replaceAll("'", "''");
        }
        return "";
    }

    public void print() {
        if (chkPrintError()) return;

        BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");

        String formatCode = "@trading_barcode_sql";

        if (ConvertLib.toLong(getVariable("formatId")) > 0) {
            SqlTable jrxml = ErpQueryUtil.searchDataByCond("jrxml", "id = " + ConvertLib.toLong(getVariable("formatId")));
            if (jrxml != null && jrxml.size() > 0)
                formatCode = jrxml.getValueStr(1, "code");
        }

        reportDto.setBeId(getBeId());

        Set<Long> ids = new HashSet<>();
        ids.add(0L);
        MacPrintUtil.printPdf(provider, formatCode, reportDto, getViewBeanDelegate(), ids, null);
    }


    /**
     * Returns true and posts an error message that stays open when a check fails. The first check
     * fails when no print option is ticked, the second when no row has selPro set. When both fail,
     * the second message overwrites the first, so the user only sees the "no product selected"
     * text.
     */
    public Boolean chkPrintError() {
        String message = "";
        BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");
        if (!reportDto.isPrtCode() && !reportDto.isPrtBDesc() && !reportDto.isPrtDDesc() && !reportDto.isPrtBarcode() && !reportDto.isPrtSeries() && !reportDto.isPrtTranNo()
                && !reportDto.isPrtTranDate() && !reportDto.isPrtQty() && !reportDto.isPrtUp() && !reportDto.isPrtLoc() && !reportDto.isPrtLotno() && !reportDto.isPrtExpDate())
            message = "ce01_trdg.barcodeSettingInfo2";

        boolean selPro = false;
        for (int i = 1; i <= getMainFooter().size(); i++) {
            if (getMainFooter().getBoolean(i, "selPro")) {
                selPro = true;
                break;
            }
        }
        if (!selPro) {
            message = ("ce01_trdg.barcodeSettingInfo3");
        }

        if (!message.isEmpty()) {
            CheckMsg msg = new CheckMsg();
            msg.setPass(false);
            msg.setType(MsgType.Error);
            msg.setInfo_desc(CawGlobal.getMess(message));
            WebMessage amsg = MessageUtil.createMessage(msg);
            amsg.setAutoClose(false);
            MessageUtil.postMessage(amsg);
            return true;
        } else return false;
    }

    /**
     * Stops if chkPrintError reports a problem. It then builds three parallel lists of columns,
     * labels and widths, one entry per ticked option, where series, price, location and quantity
     * each add two columns. Columns follow the order of the checks below, so quantity and unit
     * always come last, e.g. code plus quantity gives proCode, prtQty, prtUnitId.
     */
    public void export() {
        if (chkPrintError()) return;

        final String excelName = CawGlobal.getMess("ce01_core.prtbarcode");
        List<String> fieldsName = new ArrayList<>();
        List<String> fieldsMess = new ArrayList<>();
        List<Integer> fieldsWidth = new ArrayList<>();

        BarcodeJrDto reportDto = (BarcodeJrDto) getVariable("reportDto");
        SqlTable myTable = reportDto.getProList();

        if (reportDto.isPrtCode()) {
            fieldsName.add("proCode");
            fieldsMess.add("ce01_core.proCode");
            fieldsWidth.add(15);
        }
        if (reportDto.isPrtBDesc()) {
            fieldsName.add("bDesc");
            fieldsMess.add("ce01_core.bDesc");
            fieldsWidth.add(20);
        }
        if (reportDto.isPrtDDesc()) {
            fieldsName.add("dDesc");
            fieldsMess.add("ce01_core.dDesc");
            fieldsWidth.add(20);
        }
        if (reportDto.isPrtBarcode()) {
            fieldsName.add("barCode");
            fieldsMess.add("ce01_core.barCode");
            fieldsWidth.add(12);
        }
        if (reportDto.isPrtSeries()) {
            fieldsName.add("seriesCode");
            fieldsName.add("seriesDesc");
            fieldsMess.add("ce01_core.seriesCode");
            fieldsMess.add("ce01_core.seriesDesc");
            fieldsWidth.add(12);
            fieldsWidth.add(20);
        }
        if (reportDto.isPrtTranNo()) {
            fieldsName.add("tranCode");
            fieldsMess.add("ce01_core.tranCode");
            fieldsWidth.add(15);
        }
        if (reportDto.isPrtTranDate()) {
            fieldsName.add("tranDate");
            fieldsMess.add("ce01_core.tranDate");
            fieldsWidth.add(10);
        }
        if (reportDto.isPrtUp()) {
            fieldsName.add("curCode");
            fieldsName.add("up");
            fieldsMess.add("ce01_core.cur");
            fieldsMess.add("ce01_core.up");
            fieldsWidth.add(10);
            fieldsWidth.add(12);
        }
        if (reportDto.isPrtLoc()) {
            fieldsName.add("locCode");
            fieldsName.add("locDesc");
            fieldsMess.add("ce01_core.locCode");
            fieldsMess.add("ce01_core.locDesc");
            fieldsWidth.add(15);
            fieldsWidth.add(21);
        }
        if (reportDto.isPrtLotno()) {
            fieldsName.add("lotno");
            fieldsMess.add("ce01_trdg.lotNo");
            fieldsWidth.add(15);
        }
        if (reportDto.isPrtExpDate()) {
            fieldsName.add("lotnoExpDate");
            fieldsMess.add("ce01_trdg.expDate");
            fieldsWidth.add(10);
        }
        if (reportDto.isPrtQty()) {
            fieldsName.add("prtQty");
            fieldsName.add("prtUnitId");
            fieldsMess.add("ce01_core.qty");
            fieldsMess.add("ce01_core.unit");
            fieldsWidth.add(10);
            fieldsWidth.add(10);
        }

        Workbook wb = ExcelLib.newWorkbook();
        Sheet sheet = ExcelLib.createSheet(wb, excelName);

        // Row 0 holds the translated headers; column i gets the width at index i, which stays
        // aligned because each option adds to all three lists together.
        Row headerRow = sheet.createRow(0);
        for (int i = 0; i < fieldsMess.size(); i++) {
            Cell headerCell = headerRow.createCell(i);
            headerCell.setCellValue(CawGlobal.getMess(fieldsMess.get(i)));

            ExcelLib.setColumnWidth(sheet, i, fieldsWidth.get(i));
        }

        // count is the next sheet row, and only selected table rows are written, so the
        // alternating styles follow written rows: the first data row (count 1) gets row1 style,
        // the second gets row2.
        int count = 1;
        CellStyle row1_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row1);
        CellStyle row2_cellStyle = ExcelLib.createCellStyle(wb, null, false, ExcelLib.row_footer_row2);
        for (int i = 1; i <= myTable.size(); i++) {
            if (!myTable.getBoolean(i, "selPro"))
                continue;

            Row row = sheet.createRow(count);

            CellStyle cellStyle = row1_cellStyle;
            if (count % 2 == 0)
                cellStyle = row2_cellStyle;

            for (int j = 0; j < fieldsName.size(); j++) {
                Cell footerCell = row.createCell(j);
                // Date-time columns are written as formatted date text and everything else as
                // converted text.
                if (ClassLib.isDateTimeType(myTable.getField(fieldsName.get(j)).getClassType())) {
                    footerCell.setCellValue(DateLib.dateToString((Date) myTable.getValue(i, fieldsName.get(j))));
                } else {
                    footerCell.setCellValue(ConvertLib.toString(myTable.getValue(i, fieldsName.get(j))));
                }

                // The print unit is shown as its unit code from the "proUnit" lookup; when no
                // lookup entry is found, the cell keeps the id text written above.
                if (fieldsName.get(j).equals("prtUnitId")) {
                    StLookupDto dto = StLookupLib.getDto("proUnit", myTable.getLong(i, "prtUnitId"));
                    if (dto != null)
                        footerCell.setCellValue(dto.getCode());
                }

                footerCell.setCellStyle(cellStyle);
            }
            count++;
        }
        wb.setSelectedTab(0);

        // Writes the workbook to a file and keeps its path, then the "download" callback prompts
        // the client to fire the "downloadFile" action, which streams that path.
        File file = ExcelLib.workbookToFile(wb);
        exportFilePath = file.getPath();
        FacesUtil.getAssistant().addCallbackParam("download", true);
    }

    /**
     * Sends the stored export file with the translated barcode title plus ".xlsx" as its file
     * name.
     */
    public void downloadExport() {
        FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_core.prtbarcode") + ".xlsx");
    }

    public List<FilterItem> getItems() {
        return items;
    }

    public void setItems(final List<FilterItem> items) {
        this.items = items;
    }

    /**
     * Reads and writes the inherited beId field, which changeBe, loadData, print and the
     * lot-visibility checks all use.
     */
    public long getBeId() {
        return beId;
    }

    public void setBeId(final long beId) {
        this.beId = beId;
    }

    public String getUpOrigin() {
        return upOrigin;
    }

    public void setUpOrigin(final String upOrigin) {
        this.upOrigin = upOrigin;
    }

    public String getDescOrigin() {
        return descOrigin;
    }

    public void setDescOrigin(final String descOrigin) {
        this.descOrigin = descOrigin;
    }

    public String getLocOption() {
        return locOption;
    }

    public void setLocOption(final String locOption) {
        this.locOption = locOption;
    }
}
