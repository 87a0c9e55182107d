/*
 * Prints a journal voucher end to end against a throwaway database. setUp creates the database and
 * swaps the cached "jl" module for a reduced copy. The test inserts reference rows, saves a
 * two-line voucher through CawEntityCurdAction, prints it through CawJrPrintEJB and reads the PDF
 * back with PdfReader and PdfTextExtractor. It checks the file name, the page count, the text
 * values and one printinfo row. tearDown puts the original module back and drops the database.
 */
package com.zaldator.erp.ac.ireport.provider.jl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.data.ireport.jl.JlJrDto;
import com.zaldator.ireport.base.CawJrPrintEJB;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A journal voucher saved through the CRUD EAO prints through the print service (report Jl: the
 * prtjl procedure, JlProvider, the prtjl/prtjlt templates) to a PDF that holds its values.
 */
public class JlProviderTest {

    /**
     * The database name created in setUp and dropped in tearDown.
     */
    private static final String DB = "erp_test_print";
    /**
     * Holds the module as first looked up, so that tearDown can put it back in the cache and later
     * tests do not see the reduced copy.
     */
    private static Module defined;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        // The PDF is later looked up under this directory, at
        // ir/reportPdf/<fileDir>/<fileName>.pdf.
        System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
        // the journal voucher module as the program defines it (maint, t, remt, ...), without its
        // checkers, which check periods, accounts and inter-company data this test does not set up
        defined = CawGlobal.getModule("jl");
        // Only the name, app, main table and table map are copied onto a fresh Module; every other
        // property keeps the new object's defaults.
        Module jl = new Module();
        jl.setName(defined.getName());
        jl.setApp(defined.getApp());
        jl.setMainTable(defined.getMainTable());
        jl.getTable().putAll(defined.getTable());
        // Stored under the same key that tearDown restores.
        CawCache.putObject(CawGlobal.MODULE_CACHE, "jl", jl);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Clears the user that the test puts into CawContext before printing.
        CawContext.clearUser();
        CawCache.putObject(CawGlobal.MODULE_CACHE, "jl", defined);
        TestDatabase.drop(DB);
    }

    @Test
    public void printsASavedJournalVoucherToPdf() throws Exception {
        // Each inserted id is one that the voucher's fields point to (beId and dept 1, curId 1,
        // staffId 1, accId 1 and 2, createUid 7), and their descriptions and codes are among the
        // strings asserted in the PDF.
        CawDs.runUpdate("insert into dept (id, code, `desc`) values (1, 'HQ', 'Zenith Trading Ltd');"
                + " insert into cur (id, code, `desc`, sym) values (1, 'HKD', 'Hong Kong Dollar', '$');"
                + " insert into staff (id, code, `desc`) values (1, 'S01', 'Mary Chan');"
                + " insert into chacc (id, code, `desc`) values (1, '5100', 'Office rent'), (2, '1001', 'Cash at bank');"
                + " insert into user (id, code) values (7, 'clerk7')");
        CawEntityCurdAction action = new CawEntityCurdAction();
        SqlEntity voucher = action.createEntity(new SeCreateParam("jl")).getEntity();
        // A fixed instant, so the saved and printed date does not depend on the clock.
        Date tDate = new Date(1717200000000L);
        SqlTable main = voucher.getMainData();
        main.setValue(1, "code", "JV-0042");
        main.setValue(1, "beId", 1L);
        main.setValue(1, "tDate", tDate);
        main.setValue(1, "curId", 1L);
        main.setValue(1, "domCurId", 1L);
        // With domCurId equal to curId and rate 1, each line's domAmt is set equal to its amt.
        main.setValue(1, "rate", 1);
        main.setValue(1, "staffId", 1L);
        main.setValue(1, "createUid", 7L);
        SqlTable t = voucher.getData("t");
        // Each line is {accId, c_d, amount, particular}; c_d 1 and -1 with equal amounts put the
        // lines on opposite sides so that they net to zero.
        Object[][] lines = { { 1L, 1, 1234.5, "June rent" }, { 2L, -1, 1234.5, "Paid by transfer" } };
        for (Object[] line : lines) {
            int row = t.addRow();
            t.setValue(row, "accId", line[0]);
            t.setValue(row, "c_d", line[1]);
            t.setValue(row, "amt", line[2]);
            t.setValue(row, "domAmt", line[2]);
            t.setValue(row, "curId", 1L);
            t.setValue(row, "rate", 1);
            t.setValue(row, "tDate", tDate);
            t.setValue(row, "particular", line[3]);
        }
        SqlTable remt = voucher.getData("remt");
        // The created entity may already hold a remarks row; one is added only when it is empty,
        // so that row 1 exists for the setValue below.
        if (remt.size() == 0) {
            remt.addRow();
        }
        remt.setValue(1, "remarks", "Approved by the board");
        SeSaveParam save = new SeSaveParam("jl");
        save.setSqlEntity(voucher);
        CheckResult saved = action.updateEntity(save);
        // The check result's messages serve as the failure text when the save does not pass.
        assertTrue(saved.getMsgs().toString(), saved.isPass());
        // The saved id selects the record to print and the printinfo row checked at the end.
        long id = saved.getEntityId();

        // Uid 7 matches the voucher's createUid and the inserted user row whose code clerk7 is
        // asserted in the PDF.
        UserDto user = new UserDto();
        user.setUid(7L);
        CawContext.setUser(user);
        JlJrDto dto = new JlJrDto();
        dto.setReportCode("Jl");
        dto.setBeId(1L);
        dto.addIdSet("main", Collections.singleton(id));
        JSONObject result = new CawJrPrintEJB().print(dto, "jl", false);

        // The print result lists its files under fileNames; the first is named after the voucher
        // code.
        JSONObject file = result.getJSONArray("fileNames").getJSONObject(0);
        assertEquals("JV-0042", file.getString("fileName"));
        File pdfFile = new File(System.getProperty("caw.path.jboss"), "ir/reportPdf/" + result.getString("fileDir") + "/JV-0042.pdf");
        PdfReader pdf = new PdfReader(pdfFile.getPath());
        StringBuilder text = new StringBuilder();
        // PdfReader numbers pages from 1, so the loop runs up to and including getNumberOfPages.
        for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(pdf).getTextFromPage(page)).append('\n');
        }
        System.out.println("journal voucher JV-0042: " + pdf.getNumberOfPages() + " page(s)\n" + text);
        assertEquals(1, pdf.getNumberOfPages());
        // The values come from the header's reference rows, the remarks, both lines' accounts and
        // particulars, and the amount; each is matched as a substring anywhere in the extracted
        // text.
        for (String value : new String[] { "Zenith Trading Ltd", "Journal voucher", "JV-0042", "HKD", "Mary Chan", "Approved by the board", "clerk7",
                "5100", "Office rent", "June rent", "1001", "Cash at bank", "Paid by transfer", "1234.5" }) {
            assertTrue(value + " in " + text, text.indexOf(value) >= 0);
        }
        // Printing is expected to leave exactly one printinfo row for this record and module.
        assertEquals(1, CawDs.getSqlResult("select id from printinfo where recId = " + id + " and module = 'jl'").size());
    }
}
