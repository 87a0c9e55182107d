/*
 * Seeds one database with a department, three units, two products, price rows linking products to
 * units and two dated lot costs. For each of the write-off, receive and defective stock register
 * modules it then inserts a header, two lines and three lot rows keyed the same way. It prints
 * each module's header 1 to PDF through CawJrPrintEJB, reads page 1 back and counts unit codes and
 * lot values in its text. The user set in the context is cleared and the database dropped in the
 * finally block whatever the outcome.
 */
package com.zaldator.erp.trdg.ireport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.trdg.share.data.ireport.defstkreg.DefstkregJrDto;
import com.zaldator.erp.trdg.share.data.ireport.dstn.DstnJrDto;
import com.zaldator.erp.trdg.share.data.ireport.ru.RuJrDto;
import com.zaldator.ireport.base.CawJrPrintEJB;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * A write-off, a receive and a defective stock register whose lines hold lots print each line's
 * unit and its lots with their quantity, unit and expiry.
 */
public class StockLotPrintTest {

    private static final String DB = "erp_test_stocklotprint";

    @Test
    public void printsEachLinesLotsWithUnitAndExpiry() throws Exception {
        TestDatabase.create(DB);
        try {
            // The printed PDF is read back from below this directory, at
            // ir/reportPdf/<fileDir>/<code>1.pdf.
            System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
            StringBuilder sql = new StringBuilder("insert into dept (id, code) values (1, 'HQ'); insert into unit (id, code) values (1, 'BOX'), (2, 'BTL'), (3, 'CTN');"
                    + " insert into pro (id, code) values (1, 'P1'), (2, 'P2'); insert into price (id, hId, unitId) values (2, 1, 1), (3, 2, 2), (1, 1, 3);"
                    + " insert into lotcost (id, lotno, expDate) values (71, 'LA', '2027-03-31'), (72, 'LB', '2027-09-30');");
            String[] modules = { "dstn", "ru", "defstkreg" };
            for (String m : modules) {
                // Each module's tables are named main<m>, <m>t and <m>tlot, and the header code is
                // the module name plus 1, which is also the PDF's file name. A lot row's unitId
                // holds a price row id, with 0 taking the line's unit: lot LB's 1 is price 1,
                // whose unit 3 is CTN.
                sql.append(" insert into main").append(m).append(" (id, code, beId) values (1, '").append(m).append("1', 1);")
                        .append(" insert into ").append(m).append("t (hId, itemNo, footerKey, proId, unitId, qty) values (1, 1, 'f1', 1, 2, 5), (1, 2, 'f2', 2, 3, 7);")
                        .append(" insert into ").append(m).append("tlot (hId, itemNo, footerKey, proId, unitId, lotno, qty, lotNoId) values")
                        .append(" (1, 1, 'f1', 1, 0, 'LA', 2, 71), (1, 2, 'f1', 1, 1, 'LB', 3, 72), (1, 3, 'f2', 2, 0, '', 7, 0);");
            }
            CawDs.runUpdate(sql.toString());
            UserDto user = new UserDto();
            user.setUid(1L);
            CawContext.setUser(user);
            ReportBaseDto[] dtos = { new DstnJrDto(), new RuJrDto(), new DefstkregJrDto() };
            String[] reports = { "Dstn", "Ru", "Defstkreg" };
            for (int i = 0; i < dtos.length; i++) {
                dtos[i].setReportCode(reports[i]);
                dtos[i].setBeId(1L);
                dtos[i].addIdSet("main", Collections.singleton(1L));
                // Prints header 1 only; the returned JSON's fileDir gives the folder the PDF was
                // written to.
                JSONObject result = new CawJrPrintEJB().print(dtos[i], modules[i], true);
                File file = new File(System.getProperty("caw.path.jboss"), "ir/reportPdf/" + result.getString("fileDir") + "/" + modules[i] + "1.pdf");
                String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
                // the lines' units through their price rows, LA in its line's unit, LB in its own (CTN)
                assertEquals(text, 2, text.split("BOX", -1).length - 1);
                // Splitting with limit -1 keeps trailing empty strings, so the piece count minus
                // one is the number of occurrences even when the text ends in the code: "BOX a
                // BOX" splits into three pieces, two occurrences.
                assertEquals(text, 1, text.split("CTN", -1).length - 1);
                assertEquals(text, 1, text.split("BTL", -1).length - 1);
                // Expiry dates are expected without separators, 2027-03-31 as 20270331.
                for (String value : new String[] { "LA", "LB", "20270331", "20270930" }) {
                    assertTrue(modules[i] + ": " + value + " in " + text, text.contains(value));
                }
            }
        } finally {
            CawContext.clearUser();
            TestDatabase.drop(DB);
        }
    }
}
