/*
 * Supports a year-end profit and loss posting screen by checking for stock transactions without
 * vouchers and exporting them to Excel. beforeGenVoucherCheck works out a date range from the
 * posting footer, asks the stock voucher EJB for pending transactions, labels each with its module
 * message, keeps them in stockTable and returns an error message if any remain. "exportStockTran"
 * starts a background thread that writes stockTable to an Excel file and stores its path, and
 * sends the client a long-request key. "afterExportStock" reads the result for that key, and
 * "downloadStockFile" streams the file, so check, export, afterExport and download must run in
 * that order.
 */
package com.zaldator.erp.trdgac.bean.view.listener;

import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.ViewListenerBase;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.bean.decorator.PostPlDecorator;
import com.zaldator.erp.ac.bean.view.module.PostPlBean;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.trdgac.share.interfaces.local.StockVoucherLocal;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.naming.NamingException;

public class PostPLListener extends ViewListenerBase implements PostPlDecorator {
    private static final long serialVersionUID = 1L;

    PostPlBean sourceBean = null;

    /**
     * Written by beforeGenVoucherCheck and read by export. Both methods are synchronized on this
     * listener, so an export cannot read the table while a check is rebuilding it.
     */
    SqlTable stockTable = null;

    /**
     * Volatile so that the request thread running downloadExport sees the path written by the
     * export thread.
     */
    volatile String exportFilePath = "";

    /**
     * Transient, so the running thread is not serialized with the listener.
     */
    transient Thread waitThread = null;

    protected void initialized() {
        sourceBean = (PostPlBean) MacBeanUtil.getCurrentBeanInstance("acPostPl");
    }

    @Override
    public void actionPerformed(ViewActionEvent vae) {
        super.actionPerformed(vae);
        String command = vae.getActionCommand();
        if ("exportStockTran".equals(command)) {
            this.prepareExport();
        } else if ("afterExportStock".equals(command)) {
            this.afterExport();
        } else if ("downloadStockFile".equals(command)) {
            this.downloadExport();
        }
    }

    public synchronized ActionMessage beforeGenVoucherCheck(int rowIndex) {
        ActionMessage message = null;
        if (sourceBean != null) {
            if (stockTable != null) {
                // Clears the previous check's rows and hides the list before recomputing.
                stockTable.clear();
            }
            sourceBean.setVariable("showStockTran", false);
            SqlTable footerTable = sourceBean.getYearEndPostingFooter();
            if (footerTable != null) {
                Date startDate = (Date) footerTable.getValue(rowIndex, "startDate");
                // Walks back from the row above rowIndex, skipping extra rows and rows with id 0,
                // and stops at the first posted period. For example, if row 1 is posted, rows 2
                // and 3 are not, and rowIndex is 4, the range starts at row 2's startDate and ends
                // at row 4's endDate.
                for (int i = rowIndex - 1; i > 0; i--) {
                    if (!footerTable.getBoolean(i, "isExtra") && footerTable.getLong(i, "id") != 0) {
                        if (footerTable.getBoolean(i, "isPostPl")) {
                            break;
                        } else {
                            startDate = (Date) footerTable.getValue(i, "startDate");
                        }
                    }
                }

                Date endDate = (Date) footerTable.getValue(rowIndex, "endDate");
                long beId = sourceBean.getBeId();

                StockVoucherLocal svEJB = getStockVoucherEJB();
                if (svEJB != null) {
                    // Fetches the stock transactions for this beId within the derived range.
                    stockTable = svEJB.chkStockVoucher(beId, startDate, endDate);

                    if (stockTable != null && stockTable.size() > 0) {
                        stockTable.addField(new SqlTableField("tranMess", String.class));
                        List<Integer> removedList = ListLib.newList();
                        // Iterating the table yields row indexes. Rows to drop are only collected
                        // here and deleted after the loop, so the indexes stay valid while
                        // iterating.
                        for (Integer integer : stockTable) {
                            int rec = (int) integer;
                            String tranType = stockTable.getValueStr(rec, "tranType");

                            Module module = CawGlobal.getModule(tranType);
                            if (module != null) {
                                tranType = CawGlobal.getMess(module.getMess());
                                stockTable.setValue(rec, "tranMess", tranType);
                            } else {//no module found then don't display in the list
                                removedList.add(rec);
                            }
                        }
                        //delete tranType no mess
                        if (removedList.size() > 0) {
                            stockTable.deleteRows(removedList);
                        }
                        // Raises the error only when labelled rows remain after unknown
                        // transaction types have been dropped.
                        if (stockTable.size() > 0) {
                            message = new ActionMessage(WebMessage.MessageType.ERROR,
                                    CawGlobal.getMess("ce01_trdgac.unGenStockVoucherTranFound"));
                            message.setAutoClose(true);
                            message.setClosable(true);
                            message.setDelayClose(6000);
                            sourceBean.setVariable("showStockTran", true);
                        }
                        // Returns null when every row was dropped.
                        return message;
                    }
                }
            }
        }
        return message;
    }

    public StockVoucherLocal getStockVoucherEJB() {
        try {
            // If the lookup throws NamingException, the trace is printed and null is returned, and
            // beforeGenVoucherCheck then skips the stock check.
            return JNDILocator.getInstance().lookupEJB("ce01_trdgac/JlEJB",
                    StockVoucherLocal.class);
        } catch (NamingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void prepareExport() {
        // Interrupts any running export before starting a new one. export() does not check the
        // interrupt, so the new thread waits for the old run to finish before its own export.
        final Thread previous = waitThread;
        if (waitThread != null && waitThread.isAlive()) {
            waitThread.interrupt();
        }
        // Registers a long-request entry. The worker thread sets its result to true after export
        // completes.
        final String longReqKey = LongRequestLib.addLrCache();
        waitThread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (previous != null) {
                    try {
                        previous.join();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                export();
                LongRequestLib.putResult(longReqKey, true);
            }

        });
        waitThread.start();
        // The client receives the key and sends it back with "afterExportStock".
        FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
    }

    public void afterExport() {
        // An unknown or missing key gives no cache entry, and nothing happens.
        String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
        LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
        if (longReqCache != null) {
            boolean download = ConvertLib.toBoolean(longReqCache.getResult());
            if (download) {
                FacesUtil.getAssistant().addCallbackParam("download", true);
            } else {
                MessageUtil.postMessage(CawGlobal.getMess("core.exportFailed"));
            }
        }
    }

    public synchronized void export() {
        String excelName = CawGlobal.getMess("ce01_ac.isStock");

        List<String> fieldsName = new ArrayList<String>();
        fieldsName.add("tranMess");
        fieldsName.add("tranCode");
        fieldsName.add("tDate");
        fieldsName.add("doctypeCode");
        List<String> fieldsMess = new ArrayList<String>();
        // Message keys for the column headers, matched to fieldsName by position, so "moduleName"
        // labels tranMess.
        fieldsMess.add("moduleName");
        fieldsMess.add("ce01_core.tranCode");
        fieldsMess.add("core.date");
        fieldsMess.add("ce01_core.doctype");

        String[] fieldsStr = new String[fieldsName.size()];
        fieldsName.toArray(fieldsStr);
        // Keeps only distinct rows over these four columns, so transactions that repeat with the
        // same values appear once in the sheet.
        SqlTable myTable = MacSqlTableLib.selectDistinctTable(stockTable, fieldsStr);
        File file = MacBeanUtil.genExcel(myTable, fieldsName, fieldsMess, excelName);
        exportFilePath = file.getPath();
    }

    public void downloadExport() {
        // Streams the file last written by export, named from the "ce01_ac.postpl" message plus
        // ".xlsx".
        FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_ac.postpl") + ".xlsx");
    }

}
