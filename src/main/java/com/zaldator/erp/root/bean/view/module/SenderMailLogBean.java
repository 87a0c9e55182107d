/*
 * Backs a view-scoped search page for sender mail log records: it keeps a SearchTableModel that
 * the format selector, the format dialogs and the toolbar actions change, then asks the client
 * grid to reload through updateGrid. Exporting takes three requests. "export" builds search
 * parameters from the client's visible columns and sort, and starts a background thread that
 * fetches rows from the search/searchData web service and writes them to an .xlsx file.
 * "afterExport" tells the client to download once exportPath is set, and "downloadFile" streams
 * that file. The worker thread and the request handlers share exportPath and waitThread, and a
 * newer export interrupts an older worker that is still alive.
 */
package com.zaldator.erp.root.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ExcelLib;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.pattern.CawPattern;
import com.zaldator.core.share.meta.search.Format;
import com.zaldator.core.share.meta.search.FormatCol;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.FormatSort;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.progress.ProgressUtil;
import com.zaldator.core.share.restful.base.WsParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.application.WaitAction;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.config.SearchTableModel;
import com.zaldator.web.rfws.WsFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.http.HttpResponse;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The bean name "rootSenderMaillog" is also the search id given to the model and the web service,
 * and the id of the client component that WebUtil.update refreshes.
 */
@ManagedBean(name = "rootSenderMaillog")
@ViewScoped
public class SenderMailLogBean extends ViewBean {

    private static final long serialVersionUID = 1L;
    /**
     * Created in initialized and holding the current format, filter data and search parameters
     * that both the grid and the export read.
     */
    private SearchTableModel searchModel;
    /**
     * Transient, so it is null after the view state is restored; it holds the latest export
     * worker, and workers compare themselves to it before writing exportPath.
     */
    private transient Thread waitThread = null;
    /**
     * Path of the latest finished export file, or "" when none exists or the latest export got a
     * failed response.
     */
    private String exportPath = "";

    @Override
    protected void initialized() {
        searchModel = new SearchTableModel("rootSenderMaillog");
    }

    public void valueChange(ValueChangeEvent vce) {
        String comId = vce.getComponent().getId();
        // Only a change on the "format" component reloads the format, the toolbar and the grid;
        // events from other components are ignored.
        if (StringLib.isEqual(comId, "format")) {
            searchModel.setFormat(false, true);
            WebUtil.update("filter", "rootSenderMaillog", "formatToolbar");
            updateGrid();
        }
    }

    public void dialogCallback(ViewActionEvent vae) {
        CawDialog dialog = (CawDialog) vae.getSource();
        if (StringLib.isEqual("formatconfig", dialog.getDialogName())) {
            DialogObject ob = dialog.getReturn();
            JSONObject returnOb = (JSONObject) ob.getResult();
            if (returnOb != null) {
                // Either an expired or a deleted format sends the model back through
                // setFormat(true, true); otherwise a saved format is selected by the returned
                // formatId.
                if (returnOb.getBooleanValue("expired") || returnOb.getBooleanValue("deleteOrg")) {
                    searchModel.setFormat(true, true);
                } else {
                    if (returnOb.getBooleanValue("saved")) {
                        searchModel.setFormatId(returnOb.getLong("formatId"));
                        searchModel.setFormat(false, true);
                    }
                }
                // Reached for any non-null result, so the format options are reset and the filter,
                // format list and grid refresh even when the dialog saved nothing.
                searchModel.setFormatOptions(null);
                WebUtil.update("filter", "rootSenderMaillog", "format", "formatToolbar");
                updateGrid();
            }
        } else if (StringLib.isEqual("saveAsDefFormat", dialog.getDialogName())) {
            DialogObject ob = dialog.getReturn();
            // The saveAsDefFormat dialog returns the new format id as a Long, or null when nothing
            // was saved.
            if (ob.getResult() != null) {
                searchModel.setFormatId((Long) ob.getResult());
                searchModel.setFormat(false, false);
                searchModel.setFormatOptions(null);
                WebUtil.update("filter", "rootSenderMaillog", "format", "formatToolbar");
                updateGrid();
            }

        }
    }

    public void actionPerformed(ViewActionEvent vae) {
        String actionCommand = vae.getActionCommand();
        // Refresh only copies the filter panel's conditions into the model parameters and does not
        // call updateGrid.
        if ("refresh".equals(actionCommand)) {
            //step 1 update UserConds
            setUserConds();
        } else if ("format.edit".equals(actionCommand) || "format.add".equals(actionCommand)) {
            searchModel.editFormat("format.add".equals(actionCommand));
        } else if ("format.save".equals(actionCommand)) {
            int saveResult = searchModel.saveFormat();

            // saveFormat returns 0 when no message is wanted, a positive value on success and a
            // negative value on failure; only success reloads the format and grid.
            if (saveResult != 0) {
                WebUtil.showMessageInfo(saveResult > 0, null, "lookupFormat.saveSuccess", "lookupFormat.saveFail");
                if (saveResult > 0) {
                    searchModel.setFormat(false, false);
                    WebUtil.update("rootSenderMaillog");
                    updateGrid();
                }
            }
        } else if ("format.delete".equals(actionCommand)) {
            if (searchModel.deleteFormat()) {
                searchModel.setFormat(true, true);
                searchModel.setFormatOptions(null);
                WebUtil.update("filter", "rootSenderMaillog", "format", "formatToolbar");
                WebUtil.showMessageInfo(true, null, "lookupFormat.deleteSuccess", null);
                updateGrid();
            } else {
                WebUtil.showMessageInfo(false, null, null, "lookupFormat.deleteFail");
            }
        } else if ("export".equals(actionCommand)) {
            export();
        } else if ("downloadFile".equals(actionCommand)) {
            // The download name comes from a message key plus ".xlsx" and is encoded before it
            // goes into the Content-Disposition header.
            String fileName = CawGlobal.getMess("ce01_root.massMailLog") + ".xlsx";
            fileName = FileLib.encodeFileName(fileName);
            File f = FileLib.createJavaFile(exportPath);
            try (FileInputStream input = new FileInputStream(f)) {
                FacesContext facesContext = FacesContext.getCurrentInstance();
                ExternalContext externalContext = facesContext.getExternalContext();
                externalContext.setResponseHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                // Echoes the request's downloadKey back as a cookie named downloadebisendermaillog
                // before the body is streamed.
                externalContext.addResponseCookie("downloadebisendermaillog", FacesUtil.getRequestParamMap().get("downloadKey"), null);
                externalContext.setResponseContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                FileUtil.streamToRespStream(externalContext, input);
            } catch (Exception e) {
                // Any failure, including a missing file at exportPath, is only logged, so the
                // response may be empty or partial.
                CawLog.logException(e);
            }
        } else if ("afterExport".equals(actionCommand)) {
            // An empty exportPath means no export has finished or the latest one failed, so no
            // download callback is sent.
            if (StringLib.isNotEmpty(exportPath)) {
                FacesUtil.getAssistant().addCallbackParam("download", true);
            }
        }
    }

    private void checkWaitAction() {
        // Interrupting does not stop the old worker by force; the Thread.currentThread() ==
        // waitThread checks keep it from overwriting exportPath.
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
    }

    /***
     * 根据前端提交的列与排序构建搜索参数，并开始导出
     */
    private void export() {
        // fieldsArray is a JSON array of objects with fieldName and width, in the column order the
        // client shows.
        Map<String, String> reqMap = FacesUtil.getRequestParamMap();
        JSONArray fields = JSON.parseArray(reqMap.get("fieldsArray"));
        Format format = new Format();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String fieldName = field.getString("fieldName");
            FormatCol col = new FormatCol();
            col.setColName(fieldName);
            col.setWidth(field.getIntValue("width"));
            // The column's message key is taken from the same-named column of the current format;
            // with no match it stays unset in the header.
            for (FormatCol orgCol : searchModel.getParam().getFormat().getCols()) {
                if (fieldName.equals(orgCol.getColName())) {
                    col.setColMess(orgCol.getColMess());
                    break;
                }
            }
            format.getCols().add(col);
        }
        String sortName = reqMap.get("sortName");
        String sortOrder = reqMap.get("sortOrder");
        // The client's sort is used only when both sortName and sortOrder are present; "asc" means
        // ascending and any other order descending. Otherwise the current format's sorts are
        // copied.
        if (StringLib.isEmpty(sortName) || StringLib.isEmpty(sortOrder)) {
            List<FormatSort> sorts = searchModel.getParam().getFormat().getSorts();
            if (!sorts.isEmpty())
                format.getSorts().addAll(sorts);
        } else {
            FormatSort sort = new FormatSort();
            sort.setColName(sortName);
            sort.setAscending(StringLib.isEqual("asc", sortOrder));
            format.getSorts().add(sort);
        }
        StParameter param = new StParameter();
        param.setStSearch("rootSenderMaillog");
        param.setBeId(searchModel.getParam().getBeId());
        param.setFormat(format);
        // Filters are rebuilt from the current filter panel, as the grid's rows are.
        List<FormatCond> conds = StLookupLib.filter2Cond(searchModel.getFilterData());
        if (conds != null)
            param.setUserConds(conds);

        // The parameters are sent with "put" to search/searchData, the same search the grid uses.
        WsParameter ws = WsLib.createWsParam("search/searchData", "put");
        ws.setSendEntity(param);

        // Progress runs 10 here, 20 before the call, 40 after a good response and 40 to 80 while
        // rows are written.
        ProgressUtil.updateProcess(10);
        newThredExport(ws, format.getCols());
    }

    private void newThredExport(final WsParameter ws, final List<FormatCol> cols) {
        // The progress key is read on the request thread and set again inside the worker, so the
        // worker's updates go to this request's progress.
        final String mainProgressKey = ProgressUtil.getProgressKey();
        checkWaitAction();
        // The registered wait action is released in the worker's finally block, whether the export
        // succeeds, returns early or throws.
        WaitAction waitAction = FacesUtil.getAssistant().registerWaitAction("export");
        final WaitAction waitAction2 = waitAction;

        waitThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ProgressUtil.setProgressKey(mainProgressKey);
                try {
                ProgressUtil.updateProcess(20);
                HttpResponse response = WsLib.callWs(ws);

                // On a failed response no file is written; the current worker clears exportPath so
                // afterExport sends no download.
                if (!WsLib.isResponseOK(response)) {
                    if (Thread.currentThread() == waitThread)
                        exportPath = "";
                    return;
                }
                ProgressUtil.updateProcess(40);
                // The response body is parsed into a SqlTable, which the loop below iterates as
                // int row indexes.
                SqlTable data = JSON.parseObject(WsFactory.resolveResponse(response), SqlTable.class);

                Workbook wb = ExcelLib.newWorkbook();
                Sheet sheet = ExcelLib.createSheet(wb, CawGlobal.getMess("ce01_root.massMailLog"));

                Row headerRow = sheet.createRow(0);
                Map<String, CawPattern> patternMap = new HashMap<>();

                // Row 0 holds centred header cells with the translated column messages; column
                // widths come from the client's pixel widths.
                CellStyle headerStyle = wb.createCellStyle();
                headerStyle.setAlignment(HorizontalAlignment.CENTER);

                for (int i = 0; i < cols.size(); i++) {
                    FormatCol col = cols.get(i);
                    Cell cell = headerRow.createCell(i);
                    cell.setCellValue(CawGlobal.getMess(col.getColMess()));
                    cell.setCellStyle(headerStyle);
                    sheet.setColumnWidth(i, px2unit(col.getWidth()));

                    // One pattern per column is looked up once here and reused for every cell
                    // value below.
                    patternMap.put(col.getColName(), WebUtil.getSearchFieldPattern("rootmassmaillog", col.getColName()));
                }

                if (data.size() > 0) {
                    // report progress in eight steps between 40 and 80
                    int modNum = data.size() % 8;
                    // modNum is the row count per progress step, rounded down. With 20 rows, 20 %
                    // 8 = 4 and (20 - 4) / 8 = 2, so every second row reports 40 + i / 2 * 5, capped at 80. With
                    // fewer than 8 rows modNum is 0 and each row reports 80.
                    modNum = (data.size() - modNum) / 8;
                    for (int i : data) {
                        if (modNum > 0 && i % modNum == 0)
                            ProgressUtil.updateProcess(Math.min(80, 40 + i / modNum * 5));
                        else if (modNum == 0)
                            ProgressUtil.updateProcess(80);

                        // Each data row is created at the index yielded by the table and filled
                        // cell by cell in the export's column order.
                        Row row = sheet.createRow(i);
                        for (int j = 0; j < cols.size(); j++) {
                            FormatCol col = cols.get(j);
                            String fieldName = col.getColName();
                            // Values are formatted to strings with the column patterns, so the
                            // sheet holds text cells rather than typed numbers or dates.
                            String value = (String) WebUtil.getSearchDataFormatVal(data, fieldName, i, patternMap, false, true);
                            Cell cell = row.createCell(j);
                            cell.setCellValue(value);
                        }
                    }
                }

                File file = ExcelLib.workbookToFile(wb);
                // A thread replaced by a newer export leaves exportPath to that export.
                if (Thread.currentThread() == waitThread)
                    exportPath = file.getPath();
                } finally {
                // Runs even when the web service call or the workbook writing throws, so the
                // client's wait for "export" always ends.
                LongRequestLib.markFinished(waitAction2.getId());
                }

            }

        });
        waitThread.start();
    }

    // converts pixels to POI column width units (1/256 of a character)
    private int px2unit(int px) {
        // Integer arithmetic: 100 px gives 25600 / 7 = 3657, plus 48, which is 3705 units.
        return px * 256 / 7 + 48;
    }

    private void setUserConds() {
        List<FormatCond> conds = StLookupLib.filter2Cond(searchModel.getFilterData());
        // A null result from filter2Cond leaves the previous conditions in place.
        if (conds != null)
            searchModel.getParam().setUserConds(conds);
    }

    private void updateGrid() {
        // Reloading happens on the client by running this script; the server sends no row data
        // here.
        FacesAssistant.getCurrentInstance().execute("rootSenderMaillog.changeGrid();");
    }

    /**
     * Exposes the model so the page can bind its filter, format and grid components.
     */
    public SearchTableModel getSearchModel() {
        return searchModel;
    }

}
