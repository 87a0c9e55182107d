/*
 * Tests JasperReports printing through CawJrPrintEJB at three depths. One test compiles and fills
 * a template set in memory. One checks that every template named by the report registry compiles.
 * The rest run the full print of delivery notes, customer labels, consignment documents and
 * barcodes against a throwaway database, and read the PDFs back as text. The database tests create
 * the database at the start and drop it in a finally block. They set a user in CawContext and
 * clear it the same way, and write their PDFs under the folder named by the caw.path.jboss
 * property, where pdfText reads them.
 */
package com.zaldator.ireport.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.bean.search.SearchEJB;
import com.zaldator.core.ejb.eao.bean.search.SearchSlave;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportDataSetTest;
import com.zaldator.core.share.data.ireport.DataSourceMain;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.pr.CawReportFormat;
import com.zaldator.core.share.meta.pr.CawReportJrxml;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.TestNaming;
import com.zaldator.erp.core.ejb.eao.search.slave.ProSearchSlave;
import com.zaldator.erp.consign.share.data.ireport.consigncdn.ConsignCdnJrDto;
import com.zaldator.erp.consign.share.data.ireport.consigncsr.ConsignCsrJrDto;
import com.zaldator.erp.core.share.data.ireport.cuslabel.CusLabelJrDto;
import com.zaldator.erp.trdg.ejb.eao.bean.BarcodeSettingEJB;
import com.zaldator.erp.trdg.share.data.ireport.barcode.BarcodeJrDto;
import com.zaldator.erp.trdg.share.data.ireport.dn.DnJrDto;
import com.zaldator.erp.trdg.share.meta.barcodeSetting.BarcodeSetting;
import com.zaldator.erp.trdg.share.server.BarcodeSettingProcessor;

import java.io.File;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.junit.Test;

public class CawJrPrintEJBTest {

    /**
     * All database tests create and drop this one database name themselves, so they rely on
     * running one after another.
     */
    private static final String DB = "erp_test_jrprint";

    /** The inventory document template with its line and discount sub templates prints one record's data. */
    @Test
    public void templatePrintsOneRecordWithItsSubReports() throws Exception {
        // A format named "provider" with no second value; its templates are added one by one as
        // raw bytes.
        CawJrPrintEJB.PrintFormat format = new CawJrPrintEJB.PrintFormat("provider", null);
        for (String name : new String[] { "prtInventorytemplatet.jrxml", "prtInventorytemplate.jrxml", "prtInventorytemplatedisc.jrxml" }) {
            try (InputStream in = getClass().getResourceAsStream("/com/zaldator/erp/trdg/share/data/ireport/resource/report/inventorytemplate/" + name)) {
                // The third argument marks the main template, so only prtInventorytemplate.jrxml
                // gets true and the other two are sub templates.
                format.add(name, in.readAllBytes(), name.equals("prtInventorytemplate.jrxml"));
            }
        }
        Map<String, Object> params = new HashMap<>();
        // compile returns the main report and, as the next assertion checks, puts each sub
        // template into params under its file name without .jrxml.
        JasperReport report = CawJrPrintEJB.compile(format, params);
        assertEquals("prtInventorytemplate", report.getName());
        assertTrue(params.containsKey("prtInventorytemplatet") && params.containsKey("prtInventorytemplatedisc"));

        CawReportDataSet reData = CawReportDataSetTest.documents();
        DataSourceMain ds = new DataSourceMain(reData, null);
        // setRows limits the source to the record in row 1, so the second document, SI2, must be
        // absent from the output.
        ds.setRows(Collections.singletonList(1));
        JasperPrint print = JasperFillManager.fillReport(report, params, ds);
        // The PDF is exported in memory and read back with the iText reader, so its text can be
        // searched page by page.
        PdfReader pdf = new PdfReader(JasperExportManager.exportReportToPdf(print));
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(pdf).getTextFromPage(page));
        }
        System.out.println("inventory document: " + pdf.getNumberOfPages() + " page(s)");
        assertEquals(1, pdf.getNumberOfPages());
        // These values come from the main record, its lines and the discount sub report, and each
        // one only has to occur somewhere in the text.
        for (String value : new String[] { "SI1", "C7", "Acme Ltd", "P31", "P32", "9", "A41", "Discount", "2.5" }) {
            assertTrue(value + " in " + text, text.indexOf(value) >= 0);
        }
        assertFalse(text.indexOf("SI2") >= 0);
    }

    /** Every report of report.xml has a format, and every template that a format or the program names ships and compiles. */
    @Test
    public void everyReportHasAFormatWhoseTemplatesCompile() throws Exception {
        // The return value is discarded; the call comes before the loop, which reads every key of
        // REPORT_CACHE and not just Jl.
        CawGlobal.getCawReport("Jl");
        // No report format reaches the udfeditor template, so its path is seeded by hand.
        List<String> paths = new ArrayList<>(Collections.singletonList("com/zaldator/core/share/data/ireport/resource/udfeditor/udfeditor.jrxml"));
        for (Object code : CawCache.getCache(CawGlobal.REPORT_CACHE).getKeys()) {
            CawReport report = CawCache.getObject(CawGlobal.REPORT_CACHE, code);
            assertFalse(code + " has no format", report.getFormat().isEmpty());
            for (CawReportFormat format : report.getFormat().values()) {
                for (CawReportJrxml jrxml : format.getJrxml().values()) {
                    // A template's classpath path is its format's package with dots turned into
                    // slashes, then the template's file name.
                    paths.add(format.getPackageName().replace('.', '/') + "/" + jrxml.getName());
                }
            }
        }
        // If the registry held no reports, the list would hold only the seeded path, so the test
        // fails here instead of passing with almost nothing compiled.
        assertTrue(paths.size() > 63);
        for (String path : paths) {
            try (InputStream in = getClass().getResourceAsStream("/" + path)) {
                // A missing resource gives a null stream, which fails with the path as the message
                // before compileReport is tried.
                assertTrue(path, in != null && JasperCompileManager.compileReport(in) != null);
            }
        }
    }

    /**
     * Delivery notes made in the database print through the print service, one PDF a record: the
     * code, the customer and each line's values; a note without lines prints no line table. A
     * label screen's format code (@core_cuslabel_sql) finds the customer label report.
     */
    @Test
    public void printsDocumentsAndLabelsToPdf() throws Exception {
        TestDatabase.create(DB);
        try {
            // PDFs land under target/print, and pdfText rebuilds the same path from this property.
            System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
            // DN-0001 gets two lines and DN-0002 none, so the second PDF covers the case of a note
            // without lines. The line amounts are 3 × 2.5 = 7.5 and 4 × 12.25 = 49.
            CawDs.runUpdate("insert into dept (id, code, `desc`) values (1, 'HQ', 'Zenith Trading Ltd');"
                    + " insert into cur (id, code) values (1, 'HKD'); insert into unit (id, code) values (1, 'PCS');"
                    + " insert into cus (id, code, `desc`, beId) values (1, 'C001', 'Acme Retail Ltd', 1);"
                    + " insert into pro (id, code, `desc`) values (1, 'P001', 'Blue widget'), (2, 'P002', 'Red gadget');"
                    + " insert into maindn (id, code, beId, cusId, curId, tDate) values (1, 'DN-0001', 1, 1, 1, '2024-06-01'), (2, 'DN-0002', 1, 1, 1, '2024-06-02');"
                    + " insert into dnt (hId, itemNo, footerKey, proId, unitId, qty, up, amt, bDesc) values"
                    + " (1, 1, 'k1', 1, 1, 3, 2.5, 7.5, 'Blue widget, boxed'), (1, 2, 'k2', 2, 1, 4, 12.25, 49, 'Red gadget')");
            UserDto user = new UserDto();
            user.setUid(1L);
            // The print runs as user 1 taken from CawContext, and the finally block clears that
            // user even when an assertion fails.
            CawContext.setUser(user);
            DnJrDto dn = new DnJrDto();
            dn.setReportCode("DeliveryNote");
            dn.setBeId(1L);
            // A LinkedHashSet keeps insertion order, so result index 0 is DN-0001 and index 1 is
            // DN-0002, as the pdfText calls expect.
            dn.addIdSet("main", new LinkedHashSet<>(Arrays.asList(1L, 2L)));
            JSONObject result = new CawJrPrintEJB().print(dn, "dn", true);
            // Each record gets its own file in fileNames.
            assertEquals(2, result.getJSONArray("fileNames").size());
            String twoLines = pdfText(result, 0, "DN-0001");
            for (String value : new String[] { "Zenith Trading Ltd", "Acme Retail Ltd", "2024-06-01", "P001", "Blue widget, boxed", "7.5", "P002", "12.25", "49" }) {
                assertTrue(value + " in " + twoLines, twoLines.contains(value));
            }
            String noLines = pdfText(result, 1, "DN-0002");
            // The absence of the column heading "Product" is taken as the sign that no line table
            // printed.
            assertTrue(noLines, noLines.contains("C001") && !noLines.contains("Product"));

            // The label's rows come from an in-memory SqlTable shaped like the screen's customer
            // list, not from database records.
            CusLabelJrDto label = new CusLabelJrDto();
            label.setReportCode("@core_cuslabel_sql");
            label.getCusList().addField(new SqlTableField("select", Boolean.class));
            label.getCusList().addField(new SqlTableField("cus_code", String.class));
            label.getCusList().addField(new SqlTableField("cus_ad1", String.class));
            label.getCusList().addRow();
            label.getCusList().setValue(1, "select", true);
            label.getCusList().setValue(1, "cus_code", "C001");
            label.getCusList().setValue(1, "cus_ad1", "12 Harbour Road");
            // A single id of 0 gives the print one record to run; the file is named after the
            // report, prtcuslabel, not after a record code.
            label.addIdSet("main", Collections.singleton(0L));
            result = new CawJrPrintEJB().print(label, "prtCusLabel", true);
            String text = pdfText(result, 0, "prtcuslabel");
            assertTrue(text, text.contains("C001") && text.contains("12 Harbour Road"));

            // the label screen's Refresh (get_label_data "cus", no field added) gives the label's own columns
            CawDs.runUpdate("update cus set ad1 = '12 Harbour Road' where id = 1; insert into cust (hId, itemNo, code, man) values (1, 1, 'A', 'Ann Lee')");
            // get_cuslabel answers with several result sets: the first holds cus_ customer
            // columns, the second the cust_ contact rows.
            List<SqlTable> rows = CawDs.getSqlResults("Call get_cuslabel('select 1', '', '')");
            assertEquals("Acme Retail Ltd|12 Harbour Road", rows.get(0).getValueStr(1, "cus_desc") + "|" + rows.get(0).getValueStr(1, "cus_ad1"));
            assertEquals("Ann Lee", rows.get(1).getValueStr(1, "cust_man"));
        } finally {
            CawContext.clearUser();
            TestDatabase.drop(DB);
        }
    }

    /**
     * A consignment delivery and a return print each line's lots from the lot tables their saves write (consigncdntlot,
     * consigncsrtlot, whose rows keep an existing lot by its lotNoId alone): the lot's number, the quantity in its unit
     * (else the line's) and the lot's expiry; a line without lots lists none.
     */
    @Test
    public void consignmentDeliveriesAndReturnsPrintTheirLinesLots() throws Exception {
        TestDatabase.create(DB);
        try {
            System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
            // A line's unitId points at a price row, not a unit: price 11 and price 14 are PCS,
            // price 12 is BOX. Line k1 has lots LA-01 (4, price 11) and LA-02 (3, unitId 0, so the
            // line's PCS). Line k2 has LB-01 (36, price 14, so PCS, not the line's BOX). Line k3
            // has no lots.
            CawDs.runUpdate("insert into dept (id, code, `desc`) values (1, 'HQ', 'Zenith Trading Ltd');"
                    + " insert into cur (id, code) values (1, 'HKD'); insert into unit (id, code) values (1, 'PCS'), (2, 'BOX');"
                    + " insert into price (id, hId, unitId) values (11, 1, 1), (12, 2, 2), (13, 3, 1), (14, 2, 1);"
                    + " insert into cus (id, code, `desc`, beId) values (1, 'C001', 'Acme Retail Ltd', 1);"
                    + " insert into lotcost (id, lotno, expDate) values (5, 'LA-01', '2027-03-31'), (6, 'LA-02', '2027-09-30'), (7, 'LB-01', '2028-01-15');"
                    + " insert into consignmaincdn (id, code, beId, cusId, curId, tDate) values (1, 'CD-0001', 1, 1, 1, '2026-12-01');"
                    + " insert into consigncdnt (hId, itemNo, footerKey, proId, unitId, qty, bDesc) values"
                    + " (1, 1, 'k1', 1, 11, 7, 'Blue widget'), (1, 2, 'k2', 2, 12, 3, 'Red gadget in a gift box'), (1, 3, 'k3', 3, 13, 4, 'Plain bolt');"
                    + " insert into consigncdntlot (hId, itemNo, footerKey, proId, unitId, qty, lotNoId) values"
                    + " (1, 1, 'k1', 1, 11, 4, 5), (1, 2, 'k1', 1, 0, 3, 6), (1, 3, 'k2', 2, 14, 36, 7);"
                    + " insert into consignmaincsr (id, code, beId, cusId, curId, tDate) values (1, 'CR-0001', 1, 1, 1, '2026-12-05');"
                    + " insert into consigncsrt (hId, itemNo, footerKey, proId, unitId, qty, bDesc) values (1, 1, 'r1', 2, 12, 2, 'Red gadget in a large gift box');"
                    + " insert into consigncsrtlot (hId, itemNo, footerKey, proId, unitId, qty, lotNoId) values (1, 1, 'r1', 2, 12, 2, 7)");
            UserDto user = new UserDto();
            user.setUid(1L);
            CawContext.setUser(user);
            ConsignCdnJrDto cdn = new ConsignCdnJrDto();
            cdn.setReportCode("ConsignCdn");
            cdn.setBeId(1L);
            cdn.addIdSet("main", Collections.singleton(1L));
            String text = pdfText(new CawJrPrintEJB().print(cdn, "consignCdn", true), 0, "CD-0001");
            // a lot prints on one row with its own figures, under a line whose description takes two lines
            assertTrue(text, text.contains("LB-01 36 PCS 20280115"));
            // Whitespace is collapsed to single spaces so that the expected sequences don't depend
            // on where the PDF breaks lines. Expiry dates print as yyyyMMdd, so 2027-03-31 becomes
            // 20270331.
            text = text.replaceAll("\\s+", " ");
            // The first string has k1's two lots side by side: numbers, then quantities, then
            // units, then expiries. The second ends with Plain bolt followed straight by its own
            // figures, with no lot number.
            for (String value : new String[] { "Blue widget7PCS00 LA-01 LA-02 4 3 PCS PCS 20270331 20270930 Red gadget", "gift box 3 BOX 0 0 LB-01 36 PCS 20280115 Plain bolt4PCS00" }) {
                assertTrue(value + " in " + text, text.contains(value));
            }
            ConsignCsrJrDto csr = new ConsignCsrJrDto();
            csr.setReportCode("ConsignCsr");
            csr.setBeId(1L);
            csr.addIdSet("main", Collections.singleton(1L));
            text = pdfText(new CawJrPrintEJB().print(csr, "consignCsr", true), 0, "CR-0001");
            // The return's lot prints in BOX because its lot row's unitId 12 is a price row of
            // unit 2.
            assertTrue(text, text.contains("LB-01 2 BOX 20280115") && text.replaceAll("\\s+", " ").contains("large gift box 2 BOX LB-01"));
        } finally {
            CawContext.clearUser();
            TestDatabase.drop(DB);
        }
    }

    /**
     * The barcode print screen's path: the products that the setting of module pro (barcodeSetting.xml) and its search
     * pick are loaded by BarcodeSettingEJB with their barcodes, and the ticked ones print on the Barcode report.
     */
    @Test
    public void barcodePrintLoadsTheProductsWithTheirBarcodesAndPrintsThem() throws Exception {
        TestDatabase.create(DB);
        try {
            System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
            // Only product 1 has a price row (5, of unit PCS) and a barcode; product 2 has
            // neither.
            CawDs.runUpdate("insert into dept (id, code) values (1, 'HQ'); insert into unit (id, code) values (1, 'PCS');"
                    + " insert into pro (id, code, `desc`, unitId) values (1, 'P001', 'Blue widget', 1), (2, 'P002', 'Red gadget', 1);"
                    + " insert into price (id, hId, unitId) values (5, 1, 1);"
                    + " insert into mainprobarcode (id, proId) values (1, 1); insert into probarcodet (hId, itemNo, barCode, barCodeUnitId) values (1, 1, '4891234567890', 1)");
            UserDto user = new UserDto();
            user.setUid(1L);
            CawContext.setUser(user);
            // The settings are read from barcodeSetting.xml only when no earlier test has cached
            // them; the finally block removes the entry again.
            if (CawCache.getObject("trdg_barcodeSetting", "pro") == null) {
                new BarcodeSettingProcessor().process(null, ConfigUtil.readDocuments(getClass().getClassLoader(), "/META-INF/barcodeSetting.xml"));
            }
            BarcodeSetting setting = (BarcodeSetting) CawCache.getObject("trdg_barcodeSetting", "pro");
            StParameter search = new StParameter();
            search.setStSearch(setting.getFilterSearch());
            search.setBeId(1L);
            // Doubles every single quote, which is how SQL escapes a quote inside a string
            // literal.
            String sql = new SearchEJB().getSelectSql(search).replaceAll("'", "''");
            // Returns a list of tables; get(0) is the table for the single module pro.
            SqlTable products = new BarcodeSettingEJB().loadDataSet(1L, 1L, List.of("pro"), List.of(sql), "oriTran", "oriTran", "locFrom").get(0);
            // P002 is loaded too, even though it has no barcode or price row.
            assertEquals(2, products.size());
            // a product's line is in its unit's price row, as a document's line
            assertEquals(5, products.getLong(1, "unitId"));

            BarcodeJrDto barcode = new BarcodeJrDto();
            barcode.setReportCode("@trading_barcode_sql");
            barcode.setBeId(1L);
            // the columns the screen adds to the loaded products, the first one ticked
            products.addField(new SqlTableField("selPro", Boolean.class));
            // prtUnitId starts as a copy of each product's unitId.
            products.addDupCol("unitId", "prtUnitId");
            products.addField(new SqlTableField("copys", Integer.class));
            products.setValue(1, "selPro", true);
            barcode.setProList(products);
            barcode.addIdSet("main", Collections.singleton(0L));
            // the unit code of a label: its price row's lookup
            TestNaming.bind("SearchEJB", SearchLocal.class, new SearchEJB());
            TestNaming.bind("ce01_core/ProSearchSlave", SearchSlave.class, new ProSearchSlave());
            String text = pdfText(new CawJrPrintEJB().print(barcode, "prtbarcode", true), 0, "1");
            // Only the ticked first row prints: its barcode and code appear, and P002 does not.
            assertTrue(text, text.contains("4891234567890") && text.contains("P001") && !text.contains("P002"));
        } finally {
            // the settings are read once, at the start (SettingsFilesTest reads them as it does)
            CawCache.remove("trdg_barcodeSetting", "pro");
            CawContext.clearUser();
            TestDatabase.drop(DB);
        }
    }

    /** The text of the PDF the print answered at index, which must be named name and hold one page. */
    private static String pdfText(JSONObject result, int index, String name) throws Exception {
        // fileNames lists the files in order. With fileDir d and name DN-0001, the file is
        // caw.path.jboss/ir/reportPdf/d/DN-0001.pdf.
        assertEquals(name, result.getJSONArray("fileNames").getJSONObject(index).getString("fileName"));
        File file = new File(System.getProperty("caw.path.jboss"), "ir/reportPdf/" + result.getString("fileDir") + "/" + name + ".pdf");
        PdfReader pdf = new PdfReader(file.getPath());
        // Each PDF must have exactly one page, and only the text of page 1 is returned.
        assertEquals(1, pdf.getNumberOfPages());
        return new PdfTextExtractor(pdf).getTextFromPage(1);
    }
}
