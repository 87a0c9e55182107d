package com.zaldator.ireport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportDataSetTest;
import com.zaldator.core.share.data.ireport.DataSourceMain;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.Test;

public class CawJrPrintEJBTest {

    /** The inventory document template with its line and discount sub templates prints one record's data. */
    @Test
    public void templatePrintsOneRecordWithItsSubReports() throws Exception {
        CawJrPrintEJB.PrintFormat format = new CawJrPrintEJB.PrintFormat("provider", null);
        for (String name : new String[] { "prtInventorytemplatet.jrxml", "prtInventorytemplate.jrxml", "prtInventorytemplatedisc.jrxml" }) {
            try (InputStream in = getClass().getResourceAsStream("/com/zaldator/erp/trdg/share/data/ireport/resource/report/inventorytemplate/" + name)) {
                format.add(name, in.readAllBytes(), name.equals("prtInventorytemplate.jrxml"));
            }
        }
        Map<String, Object> params = new HashMap<>();
        JasperReport report = CawJrPrintEJB.compile(format, params);
        assertEquals("prtInventorytemplate", report.getName());
        assertTrue(params.containsKey("prtInventorytemplatet") && params.containsKey("prtInventorytemplatedisc"));

        CawReportDataSet reData = CawReportDataSetTest.documents();
        DataSourceMain ds = new DataSourceMain(reData, null);
        ds.setRows(Collections.singletonList(1));
        JasperPrint print = JasperFillManager.fillReport(report, params, ds);
        PdfReader pdf = new PdfReader(JasperExportManager.exportReportToPdf(print));
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(pdf).getTextFromPage(page));
        }
        System.out.println("inventory document: " + pdf.getNumberOfPages() + " page(s)");
        assertEquals(1, pdf.getNumberOfPages());
        for (String value : new String[] { "SI1", "C7", "Acme Ltd", "P31", "P32", "9", "A41", "Discount", "2.5" }) {
            assertTrue(value + " in " + text, text.indexOf(value) >= 0);
        }
        assertFalse(text.indexOf("SI2") >= 0);
    }

    /** Every template the program names compiles. */
    @Test
    public void shippedTemplatesCompile() throws Exception {
        for (String path : new String[] { "erp/ac/share/data/ireport/resource/report/acrep/PrtAcRep.jrxml",
                "erp/ac/share/data/ireport/resource/report/financetemplate/PrtFinancetemplate.jrxml",
                "erp/ac/share/data/ireport/resource/report/financetemplate/PrtFinancetemplatet.jrxml",
                "core/share/data/ireport/resource/udfeditor/udfeditor.jrxml" }) {
            try (InputStream in = getClass().getResourceAsStream("/com/zaldator/" + path)) {
                assertTrue(path, JasperCompileManager.compileReport(in) != null);
            }
        }
    }
}
