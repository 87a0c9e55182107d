/*
 * Backs an accounting report screen: print commands either go to MacPrintUtil.printPdf or build a
 * spreadsheet workbook from the report data set on a background thread. The export path runs in
 * three requests. printAsExcel starts a worker and returns a long-request key. afterExport reads
 * the stored boolean for that key and signals a download. downloadExport streams the file whose
 * path the worker left in exportFilePath. Building the sheet starts with getColumnsIndexMap, which
 * lays out every column once. The add* writers then use that layout to fill consecutive rows, each
 * returning the next free row index.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto;
import com.zaldator.erp.ac.share.interfaces.local.AcReportLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.ac.share.util.FinanceUtil;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacPrintUtil;
import com.zaldator.erp.core.bean.view.MacModuleReportBean;
import com.zaldator.erp.core.share.sf.SFUtil;
import com.zaldator.erp.core.share.util.MacJrVar;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * View-scoped bean. Its only own state is exportFilePath and waitThread, which the request thread
 * and the export worker share under the bean's monitor.
 */
@ManagedBean(name = "acReportPrinting")
@ViewScoped
public class AcReportPrintingBean extends MacModuleReportBean{


    private static final long serialVersionUID = 4445698598714771512L;

    /**
     * Path of the last workbook the worker finished and did not abandon. It stays empty until
     * then, and downloadExport streams whatever it holds.
     */
    private String exportFilePath = "";
    /**
     * Worker started by the latest printAsExcel call. It is transient, so Java serialization of
     * the view skips it and it comes back as null.
     */
    private transient Thread waitThread = null;

    @Override
    public void initialized() {
        reportCode = "@ac_acrep_sql";
        // The same provider class name narrows the printFormat lookup in lookupParameter, is
        // passed to getDataSet in prepareExport and is passed to MacPrintUtil.printPdf.
        provider = "com.zaldator.erp.ac.ireport.provider.acrep.AcRepProvider";
        reportDtoName = "com.zaldator.erp.ac.share.data.ireport.acrep.AcRepJrDto";
        super.initialized();

        // Every later read of the request parameters goes through getReportDto, which casts this
        // view variable back. Replacing the variable therefore changes what print and export use.
        AcRepJrDto reportDto = new AcRepJrDto();
        setVariable("reportDto", reportDto);

        controller.setVariable("providerCode", "@ac_acrep_sql");
        controller.setVariable("providerModule", getModule());

        // True only when AppManager returns an application for that code. enableCashSet mirrors
        // the SF flag "E".
        setVariable("poscoreacEnabled", AppManager.getApp("ce01_poscoreac") != null);
        setVariable("enableCashSet", SFUtil.isFlagEnable("E"));

        // Called last, after the report fields and view variables above are in place.
        super.afterInitialized();
    }

    @Override
    public void lookupParameter(LookupDecorateEvent event) {
        super.lookupParameter(event);
        StParameter param = (StParameter) event.getSource();
        String compId = event.getComponentId();

        // Only the printFormat lookup is narrowed, to formats whose jrxml provider equals this
        // bean's provider. The condition is built by string concatenation of that constant class
        // name.
        if (compId.equals("printFormat")) {
            param.getAppendConds().add(ErpQueryUtil.simpleCond("#jrxml#.provider = '" + provider + "'"));
        }

    }


    @Override
    public boolean validateValue(ValidateEvent ve) {
        // Adds no checks of its own; validation is whatever the base class does.
        return super.validateValue(ve);
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        // The base class sees every command first; the branches below only add behaviour for
        // report commands.
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        // All four print commands need a template id. A zero id shows the "empty input" message
        // with the report-code label and prints nothing.
        if (isIn(command, new String[] {"print", "printAsExcel","printAsHtml","printAsRtf"})) {
            if (getReportDto().getAcreptemId() != 0L) {
                Set<Long> ids = new HashSet<>();
                ids.add(getReportDto().getAcreptemId());

                AcRepJrDto acRepJrDto = getReportDto();
                // The bean's beId is copied into the shared dto so that both PDF printing and the
                // Excel data set are built for the current beId.
                acRepJrDto.setBeId(getBeId());

                String reportCode = "@ac_acrep_sql";
                // With comparison figures requested, the default report switches to the compare
                // variant.
                if(acRepJrDto.isRequireCompare()){
                    reportCode = "@ac_acrep2_sql";
                }

                //check format
                long formatId = ConvertLib.toLong(getVariable("formatId"));
                // A chosen print format (formatId above zero) overrides both defaults with that
                // format's lookup code.
                if(formatId > 0L){
                    reportCode = StLookupLib.getDto("printFormat", formatId).getCode();
                }

                // Excel goes through the background export and does not use the reportCode chosen
                // above. The other three commands map to a print action through
                // MacPrintUtil.getAction.
                if (isIn(command, new String[] {"printAsExcel"})) {
                    printAsExcel();
                } else {
                    MacPrintUtil.printPdf(provider, reportCode, acRepJrDto, getViewBeanDelegate(), ids, MacPrintUtil.getAction(command));
                }
            } else {
                WebUtil.showMessage(CawGlobal.getMess("ce01_core.emptyInput") + " " + CawGlobal.getMess("ce01_core.reportCode"));
            }

        } else if ("afterExport".equals(command)) {
            afterExport();
        } else if ("downloadFile".equals(command)) {
            downloadExport();
        }
    }

    private AcRepJrDto getReportDto() {
        return (AcRepJrDto) getVariable("reportDto");
    }

    @Override
    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }


    /**
     * Only asks the worker to stop; it does not wait for it. The worker notices only at its final
     * locked check in prepareExport, so it still builds its workbook.
     */
    private void checkWaitAction() {
        //check if thread is still running
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    /**
     * Starts a new export without blocking the request. The key sent back to the caller identifies
     * where the worker's true/false result will be stored.
     */
    public void printAsExcel() {
        // Interrupting asks the previous export thread to stop. That thread checks the interrupt
        // flag before storing exportFilePath, so an earlier run does not overwrite a later one.
        synchronized (this) {
            checkWaitAction();
        }

        // The cache entry is created before the thread starts, so putResult always has a key to
        // store under.
        final String longReqKey = LongRequestLib.addLrCache();
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A false result is stored too, so afterExport can post the failure message
                // instead of offering a download.
                boolean download = prepareExport();
                LongRequestLib.putResult(longReqKey, download);
            }
        });

        waitThread.start();
        // afterExport later expects this key back as the request parameter "longReqKey".
        FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
    }

    /**
     * Returns true only when a workbook file was written and its path stored. It returns false
     * when the report EJB is unavailable, the data set is null, or the thread was interrupted
     * before storing the path.
     */
    public boolean prepareExport() {
        AcRepJrDto dto = this.getReportDto();
        MacJrVar jrVar = getJrVar();

        AcReportLocal ejb = AcEJBLib.getAcReportEJB();
        if (ejb == null) {
            return false;
        }

        CawReportDataSet reData;

        reData = ejb.getDataSet(provider, getReportDto());

        // When the data set is null, no file is written and false is returned.
        if (reData != null) {
            // Row 1 of acrep carries report-wide settings (amtType, hasFolderAcc, curSym, isAbs,
            // decimal) that the writers read. acrept holds one record per printed report line.
            SqlTable acrep = reData.getSqlResult("acrep");
            SqlTable acrept = reData.getSqlResult("acrept");
            // addData fills these two fields with each record's sheet row and last column.
            acrept.addField(new SqlTableField("wbRow", Integer.class));
            acrept.addField(new SqlTableField("wbColumn", Integer.class));

            Workbook wb = ExcelLib.newWorkbook();
            Sheet sheet = ExcelLib.createSheet(wb, dto.getTitle());

            // One layout map drives every section, so header cells and data cells land in the same
            // columns.
            Map<String, Object> columnsIndexMap = getColumnsIndexMap(dto, acrep);

            // "all" sums the five *_ttlCount entries. Example: account code printed, folder
            // accounts present, debit/credit mode, 2 periods, compare and variance. That gives 2 +
            // 2 + 6 + 6 + 4 = 20 columns.
            int ttlColumn = getColumnTypeTtlCount(columnsIndexMap, "all");

            for (int i = 0; i < ttlColumn; i++) {
                // Account-description columns get width 48 and every other column 23, as passed to
                // ExcelLib.setColumnWidth.
                if (isMatchColumn(columnsIndexMap, "accDesc", i))
                {
                    ExcelLib.setColumnWidth(sheet, i, 48);
                }
                else
                {
                    ExcelLib.setColumnWidth(sheet, i, 23);
                }
            }

            // Header styles are created once and shared through styleMap. The right-border copies
            // mark the boundary after the main group and after the compare group in multi-period
            // mode. Data styles are instead built per cell in addData because they depend on each
            // record's bold and line fields.
            CellStyle headInfo_style = createCellStyle(wb, "headInfo");
            CellStyle headInfo_rightBorder_style = createCellStyle(wb, "headInfo");
            headInfo_rightBorder_style.setBorderRight(BorderStyle.THIN);

            CellStyle rightHeadInfo_style = createCellStyle(wb, "rightHeadInfo");
            CellStyle rightHeadInfo_rightBorder_style = createCellStyle(wb, "rightHeadInfo");
            rightHeadInfo_rightBorder_style.setBorderRight(BorderStyle.THIN);

            CellStyle centerHeadInfo_style = createCellStyle(wb, "centerHeadInfo");
            CellStyle centerHeadInfo_rightBorder_style = createCellStyle(wb, "centerHeadInfo");
            centerHeadInfo_rightBorder_style.setBorderRight(BorderStyle.THIN);

            CellStyle beTitle_cellStyle = createCellStyle(wb, "beTitle");
            CellStyle repTitle_cellStyle = createCellStyle(wb, "repTitle");
            CellStyle repTitle_rightBorder_cellStyle = createCellStyle(wb, "repTitle");
            repTitle_rightBorder_cellStyle.setBorderRight(BorderStyle.THIN);
            CellStyle rightHeadInfounderLine_cellStyle = createCellStyle(wb, "rightHeadInfounderLine");
            CellStyle rightHeadInfounderLine_rightBorder_cellStyle = createCellStyle(wb, "rightHeadInfounderLine");
            rightHeadInfounderLine_rightBorder_cellStyle.setBorderRight(BorderStyle.THIN);

            Map<String, CellStyle> styleMap = new HashMap<>();
            styleMap.put("headInfo_style", headInfo_style);
            styleMap.put("headInfo_rightBorder_style", headInfo_rightBorder_style);
            styleMap.put("rightHeadInfo_style", rightHeadInfo_style);
            styleMap.put("rightHeadInfo_rightBorder_style", rightHeadInfo_rightBorder_style);
            styleMap.put("centerHeadInfo_style", centerHeadInfo_style);
            styleMap.put("centerHeadInfo_rightBorder_style", centerHeadInfo_rightBorder_style);
            styleMap.put("beTitle_cellStyle", beTitle_cellStyle);
            styleMap.put("repTitle_cellStyle", repTitle_cellStyle);
            styleMap.put("repTitle_rightBorder_cellStyle", repTitle_rightBorder_cellStyle);
            styleMap.put("rightHeadInfounderLine_cellStyle", rightHeadInfounderLine_cellStyle);
            styleMap.put("rightHeadInfounderLine_rightBorder_cellStyle", rightHeadInfounderLine_rightBorder_cellStyle);

            // count is the next free zero-based sheet row. The writers below must run in this
            // order because each starts where the previous one stopped.
            int count = 0;

            //写入表头信息
            count = addPrintInfo(sheet, count, styleMap, jrVar);
            //写入标题
            count = addTitle(sheet, count, styleMap, jrVar, ttlColumn, dto);

            //多期模式期目标合位
            count = addPeriodTitle(sheet, count, styleMap, columnsIndexMap, ttlColumn, dto);

            //写入说明
            count = addAmtTitle(sheet, count, styleMap, columnsIndexMap, ttlColumn, dto, acrep);

            //写入日期信息
            count = addDateRange(sheet, count, styleMap, columnsIndexMap, ttlColumn, jrVar, dto, acrep);

            //写入数据栏位信息
            count = addDataLabel(sheet, count, styleMap, columnsIndexMap, ttlColumn, dto, acrep);

            //写入数据信息
            count = addData(wb, sheet, count, styleMap, columnsIndexMap, ttlColumn, dto, acrep, acrept);


            wb.setSelectedTab(0);
            // The workbook is written to a file first. Only the resulting path is kept for
            // downloadExport.
            File file = ExcelLib.workbookToFile(wb);

            // Same monitor as printAsExcel, so an interrupt from a newer export cannot slip
            // between this check and the path assignment.
            synchronized (this) {
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                exportFilePath = file.getPath();
            }
        } else {
            return false;
        }

        return true;
    }

    public void afterExport() {
        // The key comes from the request; without a matching cache entry nothing is posted at all.
        String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
        LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
        if (longReqCache != null) {
            // The stored Boolean from prepareExport decides between the download signal and the
            // "export failed" message.
            boolean download = ConvertLib.toBoolean(longReqCache.getResult());
            if (download) {
                // download now
                FacesUtil.getAssistant().addCallbackParam("download", true);
            } else {
                MessageUtil.postMessage(CawGlobal.getMess("core.exportFailed"));
            }
        }
    }

    public void downloadExport() {
        String fileName = "";
        // With a template chosen, the name is its code plus its description. Example: code "BS01"
        // and description "Balance Sheet" give "BS01 Balance Sheet", streamed as
        // "BS01_Balance_Sheet.xlsx".
        if (getReportDto().getAcreptemId() != 0L) {
            StLookupDto acreptemDto = StLookupLib.getDto("acreptem", getReportDto().getAcreptemId());
            fileName = acreptemDto.getCode()+(acreptemDto.getDesc().isEmpty() ? "" : " ")+acreptemDto.getDesc();
        }
        // Spaces become underscores. With no template the localized report label is used
        // unchanged, and ".xlsx" is always appended.
        FileUtil.fileToRespStream(exportFilePath, (fileName.isEmpty() ? CawGlobal.getMess("ce01_ac.prtAcRep") : fileName.replaceAll(" ","_")) + ".xlsx");
    }

    /**
     * 生成cellStyle
     * @param wb Workbook
     * @param rowStyle 栏位类型 - String
     * @return cellStyle
     */
    private CellStyle createCellStyle(Workbook wb, String rowStyle){
        // Header styles use this overload. It passes a null acrept, which only the header kinds
        // tolerate because they never read the record.
        return createCellStyle(wb, rowStyle, 0);
    }

    private CellStyle createCellStyle(Workbook wb, String rowStyle, int decimal){
        // Decimal places apply only to the "amt" and "num" kinds; every other kind ignores them.
        return createCellStyle(wb, rowStyle, decimal, null, 0);
    }

    private CellStyle createCellStyle(Workbook wb, String rowStyle, int decimal, SqlTable acrept, int rec){
        // Line drawing is on by default. Variance and percentage cells pass false to keep their
        // own plain look.
        return createCellStyle(wb, rowStyle, decimal, acrept, rec, true);
    }

    /**
     * Every call creates a new style and a new font in the workbook, 10 pt Calibri before the
     * per-kind changes. The record-based kinds ("nature", "account", "subTotalMess", "amt", "num")
     * read acrept at record rec, so they need a non-null table and a valid 1-based record. An
     * unknown kind gets only the base font.
     */
    private CellStyle createCellStyle(Workbook wb, String rowStyle, int decimal, SqlTable acrept, int rec, boolean addLine){
        CellStyle cellStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setFontName("Calibri");
        font.setFontHeightInPoints((short) 10);

        if(MacUtil.isIn(rowStyle, new String[] {"beTitle"})){
            //设置公司名称样式
            font.setFontHeightInPoints((short) 20);
            font.setBold(true);
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
        }else if(MacUtil.isIn(rowStyle, new String[] {"repTitle"})) {
            //设置报告名称样式
            font.setBold(true);
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
        }else if(MacUtil.isIn(rowStyle, new String[] {"headInfo"})){
            //设置头部信息样式
            font.setBold(false);
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }else if(MacUtil.isIn(rowStyle, new String[] {"rightHeadInfo"})) {
            //设置头部信息样式
            font.setBold(false);
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
        }else if(MacUtil.isIn(rowStyle, new String[] {"centerHeadInfo"})) {
            //设置头部信息样式
            font.setBold(false);
            cellStyle.setAlignment(HorizontalAlignment.CENTER);
        }else if(MacUtil.isIn(rowStyle, new String[] {"rightHeadInfounderLine"})) {
            //设置头部信息样式
            font.setBold(false);
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);
            // Uses the same underline code as addLineStyle's single line, which gives the
            // column-label rows their rule under the currency symbol.
            font.setUnderline((byte) 33);
        }else if(MacUtil.isIn(rowStyle, new String[] {"nature"})) {
            //设置取自定义栏位样式
            if(acrept.isFieldExist("bold") && acrept.getBoolean(rec, "bold")) {
                font.setBold(true);
            }

            //设置内容样式
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }else if(MacUtil.isIn(rowStyle, new String[] {"account"})) {
            //设置取自定义栏位样式
            if(acrept.isFieldExist("bold") && acrept.getBoolean(rec, "bold")) {
                font.setBold(true);
            }

            //设置内容样式
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }else if(MacUtil.isIn(rowStyle, new String[] {"subTotalMess"})) {
            //设置取自定义栏位样式
            if(acrept.isFieldExist("bold") && acrept.getBoolean(rec, "bold")) {
                font.setBold(true);
            }

            //设置内容样式
            cellStyle.setAlignment(HorizontalAlignment.LEFT);
        }else if(MacUtil.isIn(rowStyle, new String[] {"amt"})) {
            //设置取自定义栏位样式
            if(acrept.isFieldExist("bold") && acrept.getBoolean(rec, "bold")) {
                font.setBold(true);
            }

            //设置内容样式
            //数字格式
            DataFormat numFormat = wb.createDataFormat();
            String str2 = "#,##0";
            if(decimal > 0){
                str2 += ("." + StringLib.padl("", decimal, '0'));
            }
            // Four-section spreadsheet accounting format: positive values padded, negatives in
            // parentheses, zero shown as a dash, and text kept as text.
            cellStyle.setDataFormat(numFormat.getFormat("_(* "+str2+"_);_(* ("+str2+");_(* \" - \"??_);_(@_)"));
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);

            //下划线
            if(addLine) {
                addLineStyle(wb, font, acrept, rec);
            }

        }else if(MacUtil.isIn(rowStyle, new String[] {"num"})) {
            //设置取自定义栏位样式
            if(acrept.isFieldExist("bold") && acrept.getBoolean(rec, "bold")) {
                font.setBold(true);
            }

            //设置内容样式
            //数字格式
            DataFormat numFormat = wb.createDataFormat();
            String str2 = "#,##0";
            if(decimal > 0){
                str2 += ("." + StringLib.padl("", decimal, '0'));
            }
            // Plain grouped number without the accounting sections; the percentage column of the
            // variance group uses it.
            cellStyle.setDataFormat(numFormat.getFormat(str2));
            cellStyle.setAlignment(HorizontalAlignment.RIGHT);

            //下划线
            if(addLine) {
                addLineStyle(wb, font, acrept, rec);
            }
        }

        //字体
        cellStyle.setFont(font);

        return cellStyle;
    }

    /**
     * Sets this row's underline from its own "line" value. It also draws a line on behalf of the
     * next record when that record asks for an upper line.
     */
    private void addLineStyle(Workbook wb, Font font, SqlTable acrept, int rec){
        //设置下划线 (33 = 会计单下划线, 34 = 会计双下划线)
        String line = acrept.getValueStr(rec,"line");
        if(line.equals("underLine")){
            font.setUnderline((byte) 33);
        }else if(line.equals("doubleLine")){
            font.setUnderline((byte) 34);
        }else if(line.equals("upperAndUnderLine")){
            font.setUnderline((byte) 33);
        }else if(line.equals("upperAndDoubleLine")){
            font.setUnderline((byte) 34);
        }

        //判断本条记录上是否应该加线
        String nextLine = "";

        // Records are 1-based, so the last record has rec == size and has no next record to look
        // at.
        if(acrept.size() > rec) {
            nextLine = acrept.getValueStr(rec + 1, "line");
        }

        // An upper line on the next record is drawn as a single underline on this one. This is
        // skipped when this row already has a double line or its own upper/under combination.
        if(MacUtil.isIn(nextLine, new String[] {"upperLine", "upperAndUnderLine", "upperAndDoubleLine"}) && !MacUtil.isIn(line, new String[] {"doubleLine", "upperAndUnderLine", "upperAndDoubleLine"})){
            font.setUnderline((byte) 33);
        }
    }

    /**
     * 设置jrVar
     * @return MacJrVar
     */
    public MacJrVar getJrVar() {
        MacJrVar jrVar = new MacJrVar(new CawJrVar());

        // Without a logged-in user the language falls back to "en".
        String lang = "en";
        UserDto user = CawContext.getUser();

        if (user != null) {
            lang = user.getLang();
        }

        jrVar.setLangCode(lang);


        jrVar.setCompany(new CawJrCompany());
        jrVar.getCompany("dept", getBeId(), 0L);

        return jrVar;
    }

    /**
     * 判断该栏位是否为指定amt期目第period期
     * @param columnsIndexMap 栏位map
     * @param columnType 栏位类型 - String
     * @param columnIndex 栏位index - int
     * @param periodColumnIndex 目标期目位置
     * @return boolean
     */
    private boolean isPeriodColumnIndex(Map<String, Object> columnsIndexMap, String columnType, int columnIndex, int periodColumnIndex){
        boolean vaild = false;

        int accCodeDescTtlCount = getAccCodeDescTtlCount(columnsIndexMap);
        // Columns of the left account block never belong to an amount group.
        if(columnIndex >= accCodeDescTtlCount) {
            int perCount = getColumnTypePerCount(columnsIndexMap, columnType);
            int ttlCount = getColumnTypeTtlCount(columnsIndexMap, columnType);
            int preColumns = getPreColumns(columnsIndexMap, columnType);

            int startColumn = preColumns;
            int endColumn = preColumns + ttlCount;

            int mod = 0;
            // With no per-period count mod stays 0, so only position 1 can match; the range check
            // then decides.
            if (perCount > 0) {
                mod = (columnIndex - preColumns) % perCount;
            }

            // The group's range is [preColumns, preColumns + ttlCount). An absent group has
            // ttlCount 0, so the range is empty and no column matches.
            vaild = (columnIndex >= startColumn && columnIndex < endColumn && mod == (periodColumnIndex - 1));
        }

        return vaild;
    }

    /**
     * 判断是否为指定amt类型(main、compare、variance)，占据多期数目的起始
     *
     * @param columnType 栏位类型 - String
     * @param columnIndex excel列table栏位序号
     * @param columnsIndexMap 栏位map
     * @return boolean
     */
    private boolean isAllPeriodStartColumn(Map<String, Object> columnsIndexMap, String columnType, int columnIndex) {
        boolean vaild = false;

        int accCodeDescTtlCount = getAccCodeDescTtlCount(columnsIndexMap);
        if(columnIndex >= accCodeDescTtlCount) {
            int preColumns = getPreColumns(columnsIndexMap, columnType);

            int startColumn = preColumns;

            vaild = (columnIndex == startColumn);
        }

        return vaild;
    }

    /**
     * 判断是否为指定amt类型(main、compare、variance)，占据多期数目的end
     *
     * @param columnType 栏位类型 - String
     * @param columnIndex excel列table栏位序号
     * @param columnsIndexMap 栏位map
     * @return boolean
     */
    private boolean isAllPeriodEndColumn(Map<String, Object> columnsIndexMap, String columnType, int columnIndex) {
        boolean vaild = false;

        int accCodeDescTtlCount = getAccCodeDescTtlCount(columnsIndexMap);

        if(columnIndex >= accCodeDescTtlCount) {
            int ttlCount = getColumnTypeTtlCount(columnsIndexMap, columnType);
            int preColumns = getPreColumns(columnsIndexMap, columnType);

            // Example: main starts at 4 with 6 columns in total, so its last column is 4 + 6 - 1 =
            // 9.
            int endColumn = preColumns + ttlCount - 1;

            vaild = (columnIndex == endColumn);
        }

        return vaild;
    }

    /**
     * 判断该栏位属于第几期
     * @param columnsIndexMap 栏位map
     * @param columnIndex 栏位index - int
     * @param columnType 栏位类型 - String
     * @return int 期目
     */
    private int calcColumnPeriod(Map<String, Object> columnsIndexMap, String columnType, int columnIndex) {
        int period = 0;

        int accCodeDescTtlCount = getAccCodeDescTtlCount(columnsIndexMap);
        if(columnIndex >= accCodeDescTtlCount) {
            int perCount = getColumnTypePerCount(columnsIndexMap, columnType);
            int preColumns = getPreColumns(columnsIndexMap, columnType);

            if (perCount > 0) {
                period = (columnIndex - preColumns) / perCount + 1;
            }
        }

        return period;
    }

    /**
     * 获取其前面的栏位的总数
     * @param columnsIndexMap 栏位map
     * @param columnType 栏位类型 - String
     * @return int 前面栏位的总数
     */
    private int getPreColumns(Map<String, Object> columnsIndexMap, String columnType){
        int preColumns = getAccCodeDescTtlCount(columnsIndexMap);
        if(MacUtil.isIn(columnType, new String[] {"compare", "variance"})){
            preColumns += getColumnTypeTtlCount(columnsIndexMap, "main");
        }
        if(columnType.equals("variance")){
            preColumns += getColumnTypeTtlCount(columnsIndexMap, "compare");
        }
        return preColumns;
    }

    /**
     * 计算期目日期
     * @param inDate 基准日期
     * @param period 期目
     * @param periodType 期目显示类型
     * @return Date 期目日期
     */
    private Date calcPeriodDate(Date inDate, int period, String periodType){
        if(periodType.equals("year")){
            return DateLib.dateAdd(inDate, period - 1, DatePart.Year);
        }else{
            return DateLib.dateAdd(inDate, period - 1, DatePart.Month);
        }
    }

    /**
     * 获取字段类型下栏位数
     * @param showNet 合位模式 - boolean
     * @param hasFolderAcc 是否有账夹 - boolean
     * @param columnType 栏位类型 - String
     * @return int 当前类型栏位下栏位数
     */
    private int getColumnTypeCount(boolean showNet, boolean hasFolderAcc, String columnType){
        return getColumnTypeCount(showNet, hasFolderAcc, false, columnType);
    }

    /**
     * 获取字段类型下栏位数
     * @param showNet 合位模式 - boolean
     * @param hasFolderAcc 是否有账夹 - boolean
     * @param isPrtAccCode 是否打印账号
     * @param columnType 栏位类型 - String
     * @return int 当前类型栏位下栏位数
     */
    private int getColumnTypeCount(boolean showNet, boolean hasFolderAcc, boolean isPrtAccCode, String columnType){
        if(columnType.equals("variance")){
            //期目差异
            return 2;
        }else if(MacUtil.isIn(columnType, new String[] {"main", "compare"})){
            //期目主数：借贷或净额栏位 + 账夹栏位
            return (showNet ? 1 : 2) + (hasFolderAcc ? 1 : 0);
        }else if(MacUtil.isIn(columnType, new String[] {"accCode"})) {
            //科目编号
            return (hasFolderAcc && isPrtAccCode ? 1 : 0) + 1;
        }else if(MacUtil.isIn(columnType, new String[] {"accDesc"})){
            //科目名称
            return hasFolderAcc ? 2 : 1;
        }else{
            return 0;
        }
    }

    /**
     * 计算需要打印的字段以及每个字段所处的index
     * @param dto acrep请求dto
     * @param acrep SqlTable acrep表
     * @return Map<String, Object>
     */
    private Map<String, Object> getColumnsIndexMap(AcRepJrDto dto, SqlTable acrep){
        // Report-wide settings are taken from record 1 of acrep.
        boolean showNet = acrep.getValueStr(1,"amtType").equals("net");
        boolean hasFolderAcc = acrep.getBoolean(1, "hasFolderAcc");

        boolean isPrtAccCode = dto.isPrtAccCode();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        // Without multi-period mode every group holds exactly one period.
        int periods = 1;
        if(dto.isShowMultiPeriod()){
            periods = dto.getPeriods();
        }

        Map<String, Object> columnsIndexMap = new HashMap<>();

        //科目编号及名称栏位
        ArrayList<Integer> accCodeIndex = new ArrayList<>();
        ArrayList<Integer> accDescIndex = new ArrayList<>();
        int startIndex = 0;
        // Four layouts: 4 leading columns when both the code is printed and folders exist,
        // otherwise 2. addData always writes columns 0 and 1, so at least two leading columns are
        // needed.
        if(isPrtAccCode && hasFolderAcc){
            //打印账号LR模式: 科目编号占2栏 0-1
            accCodeIndex.add(startIndex);
            accCodeIndex.add(startIndex + 1);
            accDescIndex.add(startIndex + 2);
            accDescIndex.add(startIndex + 3); //科目名称占2栏 2-3
        }else if(isPrtAccCode && !hasFolderAcc){
            //打印账号l模式: 科目编号占1栏 0
            accCodeIndex.add(startIndex);
            accDescIndex.add(startIndex + 1);//科目名称
        }else if(!isPrtAccCode && hasFolderAcc){
            //打印科目LR模式占2栏 0-1
            accDescIndex.add(startIndex);
            accDescIndex.add(startIndex + 1);
        }else if(!isPrtAccCode && !hasFolderAcc){
            //打印科目l模式: 科目名称占栏 0
            accDescIndex.add(startIndex);
            accCodeIndex.add(startIndex + 1);
        }
        columnsIndexMap.put("accCode_index", accCodeIndex);
        columnsIndexMap.put("accCode_perCount", accCodeIndex.size());
        columnsIndexMap.put("accCode_ttlCount", accCodeIndex.size());
        columnsIndexMap.put("accDesc_index", accDescIndex);
        columnsIndexMap.put("accDesc_perCount", accDescIndex.size());
        columnsIndexMap.put("accDesc_ttlCount", accDescIndex.size());

        //主数栏位
        ArrayList<Integer> mainIndex = new ArrayList<>();
        // The main group begins right after the account block, at column 4 or 2.
        startIndex += (accCodeIndex.size() + accDescIndex.size());
        int mainCount = getColumnTypeCount(showNet, hasFolderAcc, "main");
        // mainCount × periods consecutive columns. Example: 3 × 2 gives columns 4 to 9.
        for (int i = startIndex; i < (startIndex + mainCount*periods); i++) {
            //主数
            mainIndex.add(i);
        }
        columnsIndexMap.put("main_index", mainIndex);
        columnsIndexMap.put("main_perCount", mainCount);
        columnsIndexMap.put("main_ttlCount", mainIndex.size());

        //副数栏位
        ArrayList<Integer> compareIndex = new ArrayList<>();
        //ACC差异
        ArrayList<Integer> varianceIndex = new ArrayList<>();
        // Variance columns exist only when compare columns exist, since the difference needs both
        // figures.
        if(isRequireCompare) {
            startIndex += mainIndex.size();
            int compareCount = getColumnTypeCount(showNet, hasFolderAcc, "compare");
            // The perCount entries for compare and variance are put only when that group exists;
            // getColumnTypePerCount then finds no entry for an absent group.
            columnsIndexMap.put("compare_perCount", compareCount);
            for (int i = startIndex; i < (startIndex + compareCount*periods); i++) {
                //副数
                compareIndex.add(i);
            }

            if (isRequireVariance) {
                //ACC差异栏位
                startIndex += compareIndex.size();
                int varianceCount = getColumnTypeCount(showNet, hasFolderAcc, "variance");
                columnsIndexMap.put("variance_perCount", varianceCount);
                for (int i = startIndex; i < (startIndex + varianceCount*periods); i++) {
                    //ACC差异
                    varianceIndex.add(i);
                }
            }
        }

        // Index lists and totals are stored even when empty, so every type's ttlCount is present,
        // 0 for absent groups.
        columnsIndexMap.put("compare_index", compareIndex);
        columnsIndexMap.put("compare_ttlCount", compareIndex.size());
        columnsIndexMap.put("variance_index", varianceIndex);
        columnsIndexMap.put("variance_ttlCount", varianceIndex.size());

        return columnsIndexMap;
    }

    /**
     * 获取某个字段类型总栏位数
     * @param columnsIndexMap 栏位map
     * @param columnType 字段类型 - String
     * @return int 数量
     */
    private int getColumnTypeTtlCount(Map<String, Object> columnsIndexMap, String columnType){
        int ttl = 0;
        if(columnType.equals("all")){
            for(String key : columnsIndexMap.keySet()){
                if(key.endsWith("_ttlCount")) {
                    ttl += ConvertLib.toInteger(columnsIndexMap.get(key));
                }
            }
        }else{
            if (columnsIndexMap.containsKey(columnType + "_ttlCount")) {
                ttl += ConvertLib.toInteger(columnsIndexMap.get(columnType + "_ttlCount"));
            }
        }

        return ttl;
    }

    /**
     * 获取账号科目栏位总数
     *
     * @param columnsIndexMap 栏位map
     * @return int 数量
     */
    private int getAccCodeDescTtlCount(Map<String, Object> columnsIndexMap){
        // Width of the left account block: 4 with both account code and folders, otherwise 2.
        return getColumnTypeTtlCount(columnsIndexMap, "accCode") + getColumnTypeTtlCount(columnsIndexMap, "accDesc");
    }

    /**
     * 获取每期栏位数量
     * @param columnsIndexMap 栏位map
     * @param columnType 字段类型 - String
     * @return int 数量
     */
    private int getColumnTypePerCount(Map<String, Object> columnsIndexMap, String columnType){
        // Reads the per-period column count straight from the map through ConvertLib.toInteger.
        return ConvertLib.toInteger(columnsIndexMap.get(columnType + "_perCount"));
    }

    /**
     * 判断栏位是否属于某类型是否占用某个栏位
     * @param columnsIndexMap 栏位map
     * @param columnType 字段类型 - String
     * @param index index
     * @return boolean 判定结果
     */
    private boolean isMatchColumn(Map<String, Object> columnsIndexMap, String columnType, int index){

        // True only when the type has an index list that contains the column. prepareExport uses
        // it to widen the account-description columns.
        Object obj = columnsIndexMap.get(columnType + "_index");

        if(obj != null && obj instanceof List){
            List<Integer> ls = (List<Integer>)columnsIndexMap.get(columnType + "_index");
            return ls.contains(index);
        }

        return false;
    }

    /**
     * 写入头部信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param jrVar 表头信息jrVar
     * @return 新行数
     */
    private int addPrintInfo(Sheet sheet, int count, Map<String, CellStyle> styleMap, MacJrVar jrVar){


        CellStyle headInfo_style = styleMap.get("headInfo_style");

        Row row = sheet.createRow(count);
        count++;

        Cell footerCell = row.createCell(0);
        footerCell.setCellValue(CawGlobal.getMess("ce01_core.printDate") + " :");
        footerCell.setCellStyle(headInfo_style);
        footerCell = row.createCell(1);
        footerCell.setCellValue(jrVar.getReportDate());
        footerCell.setCellStyle(headInfo_style);

        row = sheet.createRow(count);
        count++;

        footerCell = row.createCell(0);
        footerCell.setCellValue(CawGlobal.getMess("ce01_core.printTime") + " :");
        footerCell.setCellStyle(headInfo_style);
        footerCell = row.createCell(1);
        footerCell.setCellValue(jrVar.getReportTime());
        footerCell.setCellStyle(headInfo_style);

        return count;
    }

    /**
     * 写入标题信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param jrVar 报告信息jrVar
     * @param ttlColumn 总栏位数
     * @param dto 请求数据信息
     * @return 新行数
     */
    private int addTitle(Sheet sheet, int count, Map<String, CellStyle> styleMap, MacJrVar jrVar, int ttlColumn, AcRepJrDto dto) {
        CellStyle beTitle_cellStyle = styleMap.get("beTitle_cellStyle");
        CellStyle repTitle_cellStyle = styleMap.get("repTitle_cellStyle");

        Row row = sheet.createRow(count);
        count++;

        //公司名称
        Cell footerCell = row.createCell(0);
        footerCell.setCellValue(jrVar.getCompany().getCoDesc());
        footerCell.setCellStyle(beTitle_cellStyle);
        // Every cell of the row gets the same style, so the merged area looks uniform and not only
        // its first cell.
        for (int i = 1; i < ttlColumn; i++) {
            footerCell = row.createCell(i);
            footerCell.setCellValue("");
            footerCell.setCellStyle(beTitle_cellStyle);
        }
        // count already points past this row, so count - 1 is the row just written.
        CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, 0, ttlColumn - 1);
        sheet.addMergedRegion(cra);

        row = sheet.createRow(count);
        count++;

        //报告名称
        footerCell = row.createCell(0);
        footerCell.setCellValue(dto.getTitle());
        footerCell.setCellStyle(repTitle_cellStyle);
        for (int i = 1; i < ttlColumn; i++) {
            footerCell = row.createCell(i);
            footerCell.setCellValue("");
            footerCell.setCellStyle(repTitle_cellStyle);
        }
        cra = new CellRangeAddress(count - 1, count - 1, 0, ttlColumn - 1);
        sheet.addMergedRegion(cra);

        return count;
    }

    /**
     * 多期模式主副期目期目
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param columnsIndexMap 栏位信息map
     * @param ttlColumn 总栏位数
     * @param dto 请求数据信息
     * @return 新行数
     */
    private int addPeriodTitle(Sheet sheet, int count, Map<String, CellStyle> styleMap, Map<String, Object> columnsIndexMap, int ttlColumn, AcRepJrDto dto) {
        CellStyle repTitle_cellStyle = styleMap.get("repTitle_cellStyle");
        CellStyle repTitle_rightBorder_cellStyle = styleMap.get("repTitle_rightBorder_cellStyle");

        CellStyle centerHeadInfo_style = styleMap.get("centerHeadInfo_style");
        CellStyle headInfo_style = styleMap.get("headInfo_style");
        CellStyle centerHeadInfo_rightBorder_style = styleMap.get("centerHeadInfo_rightBorder_style");

        boolean showMultiPeriod = dto.isShowMultiPeriod();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        int mainPerCount = getColumnTypePerCount(columnsIndexMap, "main");
        int comparePerCount = getColumnTypePerCount(columnsIndexMap, "compare");
        // Outside multi-period mode no row is added and count comes back unchanged.
        if(showMultiPeriod){
            //是否显示期目title
            Row row = sheet.createRow(count);
            count++;

            for (int i = 0; i < ttlColumn; i++) {
                Cell footerCell = row.createCell(i);
                footerCell.setCellStyle(repTitle_cellStyle);

                //判断该期目占用的栏位是否和起始栏位相同
                if(isAllPeriodStartColumn(columnsIndexMap, "main", i)) {
                    //主数
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.mainFigures"));
                }else if(isAllPeriodEndColumn(columnsIndexMap, "main", i)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - getColumnTypeTtlCount(columnsIndexMap, "main") + 1, i);
                    sheet.addMergedRegion(cra);
                }else if(isAllPeriodStartColumn(columnsIndexMap, "compare", i)) {
                    //副数
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.compareFigures"));
                }else if(isAllPeriodEndColumn(columnsIndexMap, "compare", i)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - getColumnTypeTtlCount(columnsIndexMap, "compare") + 1, i);
                    sheet.addMergedRegion(cra);
                }else if(isAllPeriodStartColumn(columnsIndexMap, "variance", i)) {
                    //差异
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.diff"));
                }else if(isAllPeriodEndColumn(columnsIndexMap, "variance", i)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - getColumnTypeTtlCount(columnsIndexMap, "variance") + 1, i);
                    sheet.addMergedRegion(cra);
                }

                // A right border separates main from compare when compare exists, and compare from
                // variance when variance exists. The same test repeats in every header writer and
                // in addData.
                if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                    footerCell.setCellStyle(repTitle_rightBorder_cellStyle);
                }
            }

            row = sheet.createRow(count);
            count++;

            for (int i = 0; i < ttlColumn; i++) {
                Cell footerCell = row.createCell(i);
                footerCell.setCellStyle(centerHeadInfo_style);
                // The first two columns always hold a label and a colon, whatever the layout.
                if(i == 0){
                    //标题
                    footerCell.setCellStyle(headInfo_style);
                    footerCell.setCellValue(CawGlobal.getMess("ce01_core.title"));
                }else if(i == 1){
                    footerCell.setCellStyle(headInfo_style);
                    footerCell.setCellValue(":");
                }else if(isPeriodColumnIndex(columnsIndexMap, "main", i, 1)){
                    //判断该期目占用的主数的第一个栏位，显示 Period X
                    int period = calcColumnPeriod(columnsIndexMap, "main", i);
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.accBalPeriod") + " " + period);
                }else if (isPeriodColumnIndex(columnsIndexMap, "main", i, mainPerCount)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - mainPerCount + 1, i);
                    sheet.addMergedRegion(cra);
                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, 1)){
                    //判断该期目占用的副数的第一个栏位，显示 Period X - compare
                    int period = calcColumnPeriod(columnsIndexMap, "compare", i);
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.accBalPeriod") + " " + period + " - " + CawGlobal.getMess("ce01_ac.compare"));
                }else if (isPeriodColumnIndex(columnsIndexMap, "compare", i, comparePerCount)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - comparePerCount + 1, i);
                    sheet.addMergedRegion(cra);
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 1)){
                    //判断该期目占用的变异的第一个栏位，显示 Period X vs Period X - compare
                    int period = calcColumnPeriod(columnsIndexMap, "variance", i);
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.accBalPeriod") + " " + period + " " + CawGlobal.getMess("core.compareVs") + " " + CawGlobal.getMess("ce01_ac.accBalPeriod") + " " + period + " - " + CawGlobal.getMess("ce01_ac.compare"));
                }else if (isPeriodColumnIndex(columnsIndexMap, "variance", i, 2)){
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - 1, i);
                    sheet.addMergedRegion(cra);
                }

                if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                    footerCell.setCellStyle(centerHeadInfo_rightBorder_style);
                }
            }
        }

        return count;
    }

    /**
     * 写入说明信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param columnsIndexMap 栏位信息map
     * @param ttlColumn 总栏位数
     * @param dto 请求数据信息
     * @param acrep acrep表
     * @return 新行数
     */
    private int addAmtTitle(Sheet sheet, int count, Map<String, CellStyle> styleMap, Map<String, Object> columnsIndexMap, int ttlColumn, AcRepJrDto dto, SqlTable acrep){
        CellStyle headInfo_style = styleMap.get("headInfo_style");
        CellStyle headInfo_rightBorder_style = styleMap.get("headInfo_rightBorder_style");

        boolean hasFolderAcc = acrep.getBoolean(1, "hasFolderAcc");
        boolean showMultiPeriod = dto.isShowMultiPeriod();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        // The row is written when either the main or the compare caption is non-empty; otherwise
        // count is unchanged.
        if(!dto.getTitleAmt().isEmpty() || !dto.getTitleAmtCompare().isEmpty()){
            //主副数说明
            Row row = sheet.createRow(count);
            count++;

            for (int i = 0; i < ttlColumn; i++) {
                Cell footerCell = row.createCell(i);
                footerCell.setCellStyle(headInfo_style);
                if(i == 0){
                    //标题
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.titleAmt"));
                }else if(i == 1){
                    footerCell.setCellValue(":");
                }else if(isPeriodColumnIndex(columnsIndexMap, "main", i, hasFolderAcc ? 2 : 1)){
                    //主数
                    footerCell.setCellValue(dto.getTitleAmt());
                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, hasFolderAcc ? 2 : 1)){
                    //副数
                    footerCell.setCellValue(dto.getTitleAmtCompare());
                }

                if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                    footerCell.setCellStyle(headInfo_rightBorder_style);
                }
            }
        }

        return count;
    }

    /**
     * 写入日期栏位信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param columnsIndexMap 栏位信息map
     * @param ttlColumn 总栏位数
     * @param jrVar 报告信息jrVar
     * @param dto 请求数据信息
     * @param acrep acrep表
     * @return 新行数
     */
    private int addDateRange(Sheet sheet, int count, Map<String, CellStyle> styleMap, Map<String, Object> columnsIndexMap, int ttlColumn, MacJrVar jrVar, AcRepJrDto dto, SqlTable acrep) {
        CellStyle headInfo_style = styleMap.get("headInfo_style");
        CellStyle headInfo_rightBorder_style = styleMap.get("headInfo_rightBorder_style");

        boolean hasFolderAcc = acrep.getBoolean(1, "hasFolderAcc");
        boolean showMultiPeriod = dto.isShowMultiPeriod();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        String periodType = dto.getPeriodType();
        boolean isBalance = dto.isBalance();

        Row row = sheet.createRow(count);
        count++;

        for (int i = 0; i < ttlColumn; i++) {
            Cell footerCell = row.createCell(i);
            footerCell.setCellStyle(headInfo_style);
            if(i == 0){
                //标题
                footerCell.setCellValue(CawGlobal.getMess("ce01_core.date"));
            }else if(i == 1){
                footerCell.setCellValue(":");
            }else if(isPeriodColumnIndex(columnsIndexMap, "main", i, hasFolderAcc ? 2 : 1)){
                //主期起讫
                String cellValue = jrVar.rep_date_format(dto.getsDate()) + " " + CawGlobal.getMess("ce01_core.to") + " "
                        + jrVar.rep_date_format(dto.geteDate());

                // Multi-period mode derives each period's own range from the advanced start date.
                // Example: monthly type, period 3 shifts the start 2 months and shows that month's
                // first to last day.
                if(showMultiPeriod){
                    //多期模式
                    int period = calcColumnPeriod(columnsIndexMap, "main", i);
                    Date mySDate = calcPeriodDate(dto.getAdvSDate(), period, periodType);
                    if(periodType.equals("year")){
                        // In balance mode the start is DateLib.getEmptyTime() in place of the
                        // period's first day, and only the end date varies by period.
                        cellValue = jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurYearFirstDay(mySDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurYearLastDay(mySDate));
                    }else{
                        cellValue = jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurMonthFirstDay(mySDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurMonthLastDay(mySDate));
                    }
                }
                footerCell.setCellValue(cellValue);
            }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, hasFolderAcc ? 2 : 1)){
                //副期起讫
                String cellValue = jrVar.rep_date_format(dto.getsDateCompare()) + " " + CawGlobal.getMess("ce01_core.to") + " "
                        + jrVar.rep_date_format(dto.geteDateCompare());

                if(showMultiPeriod){
                    //多期模式
                    int period = calcColumnPeriod(columnsIndexMap, "compare", i);
                    Date mySDate = calcPeriodDate(dto.getAdvSDateCompare(), period, periodType);
                    if(periodType.equals("year")){
                        cellValue = jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurYearFirstDay(mySDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurYearLastDay(mySDate));
                    }else{
                        cellValue = jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurMonthFirstDay(mySDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurMonthLastDay(mySDate));
                    }
                }

                footerCell.setCellValue(cellValue);
            }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 1)){
                //变异栏位显示
                if(showMultiPeriod){
                    //多期模式显示日期
                    int period = calcColumnPeriod(columnsIndexMap, "variance", i);
                    Date advSDate = calcPeriodDate(dto.getAdvSDate(), period, periodType);
                    Date advSDateCompare = calcPeriodDate(dto.getAdvSDateCompare(), period, periodType);
                    if(periodType.equals("year")){
                        footerCell.setCellValue(jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurYearFirstDay(advSDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurYearLastDay(advSDate)) + " "
                                + CawGlobal.getMess("core.compareVs") + " "
                                + jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurYearFirstDay(advSDateCompare)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurYearLastDay(advSDateCompare)));
                    }else{
                        footerCell.setCellValue(jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurMonthFirstDay(advSDate)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurMonthLastDay(advSDate)) + " "
                                + CawGlobal.getMess("core.compareVs") + " "
                                + jrVar.rep_date_format(isBalance ? DateLib.getEmptyTime() : FinanceUtil.getCurMonthFirstDay(advSDateCompare)) + " " + CawGlobal.getMess("ce01_core.to") + " "
                                + jrVar.rep_date_format(FinanceUtil.getCurMonthLastDay(advSDateCompare)));
                    }
                }
            }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 2)){
                //变异栏位显示
                if(showMultiPeriod){
                    //多期模式直接合位
                    //水平合位
                    CellRangeAddress cra = new CellRangeAddress(count - 1, count - 1, i - 1, i);
                    sheet.addMergedRegion(cra);
                }else{
                    //期末模式变异显示
                    footerCell.setCellValue(CawGlobal.getMess("ce01_ac.acVariance"));
                }
            }

            if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                footerCell.setCellStyle(headInfo_rightBorder_style);
            }
        }

        return count;
    }

    /**
     * 写入数据栏位信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param columnsIndexMap 栏位信息map
     * @param ttlColumn 总栏位数
     * @param dto 请求数据信息
     * @param acrep acrep表
     * @return 新行数
     */
    private int addDataLabel(Sheet sheet, int count, Map<String, CellStyle> styleMap, Map<String, Object> columnsIndexMap, int ttlColumn, AcRepJrDto dto, SqlTable acrep){
        CellStyle rightHeadInfounderLine_cellStyle = styleMap.get("rightHeadInfounderLine_cellStyle");
        CellStyle rightHeadInfounderLine_rightBorder_cellStyle = styleMap.get("rightHeadInfounderLine_rightBorder_cellStyle");
        CellStyle rightHeadInfo_style = styleMap.get("rightHeadInfo_style");
        CellStyle rightHeadInfo_rightBorder_style = styleMap.get("rightHeadInfo_rightBorder_style");

        boolean showNet = acrep.getValueStr(1,"amtType").equals("net");
        String curSym = acrep.getValueStr(1,"curSym");
        boolean hasFolderAcc = acrep.getBoolean(1, "hasFolderAcc");

        boolean showMultiPeriod = dto.isShowMultiPeriod();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        // Net mode needs only the currency row because each period has a single amount column.
        if(showNet){
            Row titleRow1 = sheet.createRow(count);
            count++;
            for (int i = 0; i < ttlColumn; i++) {
                Cell footerCell = titleRow1.createCell(i);
                footerCell.setCellStyle(rightHeadInfounderLine_cellStyle);
                // The folder column gets a blank space; the currency mark goes in the next amount
                // column.
                if(hasFolderAcc && isPeriodColumnIndex(columnsIndexMap, "main", i, 1)){
                    footerCell.setCellValue(" ");
                }

                if(isPeriodColumnIndex(columnsIndexMap, "main", i, hasFolderAcc ? 2 : 1)){
                    footerCell.setCellValue("("+curSym+")");
                }else if(hasFolderAcc && isPeriodColumnIndex(columnsIndexMap, "compare", i, 1)){
                    footerCell.setCellValue(" ");
                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, hasFolderAcc ? 2 : 1)){
                    footerCell.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 1)){
                    footerCell.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 2)){
                    footerCell.setCellValue("%");
                }

                if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                    footerCell.setCellStyle(rightHeadInfounderLine_rightBorder_cellStyle);
                }
            }
        }else{
            Row titleRow1 = sheet.createRow(count);
            count++;

            Row titleRow2 = sheet.createRow(count);
            count++;
            for (int i = 0; i < ttlColumn; i++) {
                Cell footerCell1 = titleRow1.createCell(i);
                footerCell1.setCellStyle(rightHeadInfo_style);

                Cell footerCell2 = titleRow2.createCell(i);
                footerCell2.setCellStyle(rightHeadInfounderLine_cellStyle);
                // The else-if chain assigns each column at most one label. Position order within a
                // period is folder column, debit, credit.
                if(hasFolderAcc && isPeriodColumnIndex(columnsIndexMap, "main", i, 1)){
                    footerCell2.setCellValue(" ");
                }else if(isPeriodColumnIndex(columnsIndexMap, "main", i, hasFolderAcc ? 2 : 1)){
                    footerCell1.setCellValue(CawGlobal.getMess("ce01_core.debit"));
                    footerCell2.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "main", i, hasFolderAcc ? 3 : 2)){
                    footerCell1.setCellValue(CawGlobal.getMess("ce01_core.credit"));
                    footerCell2.setCellValue("("+curSym+")");
                }else if(hasFolderAcc && isPeriodColumnIndex(columnsIndexMap, "compare", i, 1)){
                    footerCell2.setCellValue(" ");
                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, hasFolderAcc ? 2 : 1)){
                    footerCell1.setCellValue(CawGlobal.getMess("ce01_core.debit"));
                    footerCell2.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", i, hasFolderAcc ? 3 : 2)){
                    footerCell1.setCellValue(CawGlobal.getMess("ce01_core.credit"));
                    footerCell2.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 1)){
                    footerCell2.setCellValue("("+curSym+")");
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", i, 2)){
                    footerCell2.setCellValue("%");
                }

                if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", i)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", i)))){
                    footerCell1.setCellStyle(rightHeadInfo_rightBorder_style);
                    footerCell2.setCellStyle(rightHeadInfounderLine_rightBorder_cellStyle);
                }
            }
        }

        return count;
    }

    /**
     * 写入数据信息
     * @param sheet Sheet
     * @param count 当前行数 - int
     * @param styleMap 栏位样式map
     * @param columnsIndexMap 栏位信息map
     * @param ttlColumn 总栏位数
     * @param dto 请求数据信息
     * @param acrep acrep表
     * @return 新行数
     */
    private int addData(Workbook wb, Sheet sheet, int count, Map<String, CellStyle> styleMap, Map<String, Object> columnsIndexMap, int ttlColumn, AcRepJrDto dto, SqlTable acrep, SqlTable acrept) {
        // Report-wide settings again come from record 1 of acrep.
        boolean showNet = acrep.getValueStr(1,"amtType").equals("net");
        boolean isAbs = acrep.getBoolean(1,"isAbs");
        int amtDeci = acrep.getInteger(1,"decimal");
        boolean hasFolderAcc = acrep.getBoolean(1, "hasFolderAcc");
        boolean isPrtAccCode = dto.isPrtAccCode();//是否打印账号

        boolean showMultiPeriod = dto.isShowMultiPeriod();
        boolean isRequireCompare = dto.isRequireCompare();
        boolean isRequireVariance = dto.isRequireVariance();

        String reportType = dto.getReportType();

        // acrept records are 1-based, so the loop runs from 1 to size inclusive.
        for (int i = 1 ; i <= acrept.size(); i++) {
            Row row = sheet.createRow(count);
            // Records the record's zero-based sheet row. wbColumn is overwritten per cell and ends
            // as ttlColumn - 1.
            acrept.setValue(i,"wbRow", count);
            count++;

            for (int j = 0; j < ttlColumn; j++) {
                acrept.setValue(i,"wbColumn", j);
                Cell footerCell = row.createCell(j);
                //默认设空
                footerCell.setCellValue("");
                String type = acrept.getString(i,"type");
                boolean isFolderAcc = acrept.getBoolean(i,"isFolderAcc");
                // Column 0 shows the account code for "nature" rows. Account rows show code or
                // description as chosen. Other types (subtotals, groups, totals) show their
                // description.
                if(j == 0){
                    //左侧科目账号
                    if(type.equals("nature")){
                        //总帐
                        footerCell.setCellValue(acrept.getString(i,"accCode"));
                        footerCell.setCellStyle(createCellStyle(wb, "nature", 0, acrept, i));
                    }else if(type.equals("account")){
                        //非账夹和账夹
                        if(!hasFolderAcc || isFolderAcc){
                            if(isPrtAccCode){
                                //打印科目编号
                                footerCell.setCellValue(acrept.getString(i,"accCode"));
                            }else{
                                //打印科目名称
                                footerCell.setCellValue(acrept.getString(i,"accDesc"));
                            }
                        }
                        footerCell.setCellStyle(createCellStyle(wb, "account", 0, acrept, i));
                    }else{
                        //小计、组别、合计、负债与股东权益
                        footerCell.setCellValue(acrept.getString(i,"accDesc"));
                        footerCell.setCellStyle(createCellStyle(wb, "subTotalMess", 0, acrept, i));
                    }
                }else if(j == 1){
                    //左侧科目名称
                    if(type.equals("account")){
                        if(reportType.equals("acRepcash")){
                            footerCell.setCellValue(acrept.getString(i,"accDesc"));
                        }else if(hasFolderAcc && !isFolderAcc){
                            //只有账夹模式显示明细科目 打印科目信息
                            if(isPrtAccCode){
                                //打印科目编号
                                footerCell.setCellValue(acrept.getString(i,"accCode"));
                            }else{
                                //打印科目名称
                                footerCell.setCellValue(acrept.getString(i,"accDesc"));
                            }
                        }else if(!hasFolderAcc && isPrtAccCode) {
                            //非账夹模式打印科目名称
                            footerCell.setCellValue(acrept.getString(i,"accDesc"));
                        }
                    }
                    footerCell.setCellStyle(createCellStyle(wb, "account", 0, acrept, i));
                }else if(hasFolderAcc && isPrtAccCode && j == 2){
                    //打印账号+账夹模式下左列科目名称
                    if(type.equals("account") && isFolderAcc) {
                        footerCell.setCellValue(acrept.getString(i, "accDesc"));
                        footerCell.setCellStyle(createCellStyle(wb, "account", 0, acrept, i));
                    }
                }else if(hasFolderAcc && isPrtAccCode && j == 3){
                    //打印账号+账夹模式下右列科目名称
                    if(type.equals("account") && !isFolderAcc){
                        footerCell.setCellValue(acrept.getString(i,"accDesc"));
                        footerCell.setCellStyle(createCellStyle(wb, "account", 0, acrept, i));
                    }
                }else if(hasFolderAcc && (isPeriodColumnIndex(columnsIndexMap, "main", j, 1) || isPeriodColumnIndex(columnsIndexMap, "compare", j, 1))){
                    footerCell.setCellValue(" ");
                    //账夹模式下单独对账夹进行处理
                    if(MacUtil.isIn(type, new String[] {"account"}) && isFolderAcc){
                        double amt = 0;
                        String amtField = "";
                        if(isPeriodColumnIndex(columnsIndexMap, "main", j, 1)){
                            int period = calcColumnPeriod(columnsIndexMap, "main", j);
                            if(period > 1){
                                amtField = "amt_period" + period;
                            }else {
                                amtField = "amt";
                            }
                        }else if(isPeriodColumnIndex(columnsIndexMap, "compare", j, 1)){
                            int period = calcColumnPeriod(columnsIndexMap, "compare", j);
                            if(period > 1){
                                amtField = "amt2_period" + period;
                            }else {
                                amtField = "amt2";
                            }
                        }

                        // The stored field is "amt" or "amt2" for period 1 and gets "_period" plus
                        // the number from period 2 on.
                        if(!amtField.isEmpty()){
                            // The stored amounts are debit-positive: a credit-positive row (crp)
                            // negates them.
                            amt = (acrept.getBoolean(i,"crp") ? -1 : 1) * acrept.getValueNum(i,amtField);
                            footerCell.setCellValue(amt);
                        }
                    }
                    footerCell.setCellStyle(createCellStyle(wb, "amt", amtDeci, acrept, i));
                }else if(isPeriodColumnIndex(columnsIndexMap, "main", j, hasFolderAcc ? 2 : 1) || isPeriodColumnIndex(columnsIndexMap, "main", j, hasFolderAcc ? 3 : 2) || isPeriodColumnIndex(columnsIndexMap, "compare", j, hasFolderAcc ? 2 : 1) || isPeriodColumnIndex(columnsIndexMap, "compare", j, hasFolderAcc ? 3 : 2)){
                    if(MacUtil.isIn(type, new String[] {"account", "subtotal", "udfsubtotal"})){
                        //科目、小计、用户定义小计
                        //账夹模式下账夹科目不显示金额
                        if(!hasFolderAcc || !MacUtil.isIn(type, new String[] {"account"}) || !isFolderAcc){
                            double amt = 0;
                            String amtField = "";
                            // Debit/credit mode reads dramt/cramt fields (with "2" for compare)
                            // and net mode reads amt/amt2. Period n > 1 appends "_period" plus n.
                            if(!showNet){
                                //借贷分栏模式
                                if(isPeriodColumnIndex(columnsIndexMap, "main", j, hasFolderAcc ? 2 : 1)){
                                    int period = calcColumnPeriod(columnsIndexMap, "main", j);
                                    if(period > 1){
                                        amtField = "dramt_period" + period;
                                    }else{
                                        amtField = "dramt";
                                    }
                                }else if(isPeriodColumnIndex(columnsIndexMap, "main", j, hasFolderAcc ? 3 :2)){
                                    int period = calcColumnPeriod(columnsIndexMap, "main", j);
                                    if(period > 1){
                                        amtField = "cramt_period" + period;
                                    }else {
                                        amtField = "cramt";
                                    }
                                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", j, hasFolderAcc ? 2 : 1)){
                                    int period = calcColumnPeriod(columnsIndexMap, "compare", j);
                                    if(period > 1){
                                        amtField = "dramt2_period" + period;
                                    }else {
                                        amtField = "dramt2";
                                    }
                                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", j, hasFolderAcc ? 3 : 2)){
                                    int period = calcColumnPeriod(columnsIndexMap, "compare", j);
                                    if(period > 1){
                                        amtField = "cramt2_period" + period;
                                    }else {
                                        amtField = "cramt2";
                                    }
                                }
                            }else{
                                //合位模式
                                if(isPeriodColumnIndex(columnsIndexMap, "main", j, hasFolderAcc ? 2 : 1)){
                                    int period = calcColumnPeriod(columnsIndexMap, "main", j);
                                    if(period > 1){
                                        amtField = "amt_period" + period;
                                    }else {
                                        amtField = "amt";
                                    }
                                }else if(isPeriodColumnIndex(columnsIndexMap, "compare", j, hasFolderAcc ? 2 : 1)){
                                    int period = calcColumnPeriod(columnsIndexMap, "compare", j);
                                    if(period > 1){
                                        amtField = "amt2_period" + period;
                                    }else {
                                        amtField = "amt2";
                                    }
                                }
                            }

                            if(!amtField.isEmpty()){
                                // isAbs shows magnitudes without sign. Otherwise the row's own side
                                // (credits of a crp row, else debits and net) shows positive.
                                amt = isAbs ? MathLib.abs(acrept.getValueNum(i, amtField)) : (acrept.getBoolean(i,"crp") == amtField.startsWith("cramt") ? 1 : -1) * acrept.getValueNum(i,amtField);
                                // Example: on a crp row a cramt of 200 shows 200 and a dramt of 50
                                // shows -50. On a non-crp row a net amt of 80 shows 80.
                                footerCell.setCellValue(amt);
                            }
                        }
                        footerCell.setCellStyle(createCellStyle(wb, "amt", amtDeci, acrept, i));
                    }

                    //是否要画线
                    if(showMultiPeriod && ((isRequireCompare && isAllPeriodEndColumn(columnsIndexMap, "main", j)) || (isRequireVariance && isAllPeriodEndColumn(columnsIndexMap, "compare", j)))) {
                        CellStyle amt_rightBorder_style = createCellStyle(wb, "amt", amtDeci, acrept, i);
                        amt_rightBorder_style.setBorderRight(BorderStyle.THIN);
                        footerCell.setCellStyle(amt_rightBorder_style);
                    }
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", j, 1)){
                    if(MacUtil.isIn(type, new String[] {"account", "subtotal", "udfsubtotal"})){
                        int period = calcColumnPeriod(columnsIndexMap, "variance", j);

                        String amtField = "amt";
                        String amt2Field = "amt2";
                        if(period > 1){
                            amtField = "amt_period" + period;
                            amt2Field = "amt2_period" + period;
                        }
                        // Difference = sign × (main - compare), rounded to the report's decimal
                        // places. For example, with crp false, main 150 and compare 100, the
                        // result is 50.
                        double amt = MathLib.round((acrept.getBoolean(i,"crp") ? -1 : 1) * (acrept.getValueNum(i,amtField) - acrept.getValueNum(i,amt2Field)), amtDeci);

                        // Line drawing is off here, so variance cells never take the record's
                        // underline.
                        footerCell.setCellStyle(createCellStyle(wb, "amt", amtDeci, acrept, i, false));
                        footerCell.setCellValue(amt);
                    }
                }else if(isPeriodColumnIndex(columnsIndexMap, "variance", j, 2)){
                    if(MacUtil.isIn(type, new String[] {"account", "subtotal", "udfsubtotal"})){
                        int period = calcColumnPeriod(columnsIndexMap, "variance", j);

                        String amtField = "amt";
                        String amt2Field = "amt2";
                        if(period > 1){
                            amtField = "amt_period" + period;
                            amt2Field = "amt2_period" + period;
                        }

                        // A zero on either side shows "N/A", which also prevents dividing by a
                        // zero compare figure.
                        if(acrept.getValueNum(i,amtField) == 0 || acrept.getValueNum(i,amt2Field) == 0){
                            footerCell.setCellValue("N/A");
                            footerCell.setCellStyle(createCellStyle(wb, "num", amtDeci, acrept, i, false));
                        }else{
                            // Example: main 150, compare 100, decimal 2 gives (150 - 100) / 100 ×
                            // 100 = 50.00. The sign here ignores crp.
                            double amt = MathLib.round((acrept.getValueNum(i,amtField) - acrept.getValueNum(i,amt2Field)) / acrept.getValueNum(i,amt2Field) * 100, amtDeci);
                            footerCell.setCellStyle(createCellStyle(wb, "num", amtDeci, acrept, i, false));
                            footerCell.setCellValue(amt);
                        }
                    }
                }
            }
        }

        // Returns the row after the last data row; prepareExport assigns it but writes nothing
        // further.
        return count;
    }
}
