/*
 * Creates a database and writes the same header, three lines and five lot rows into both the an
 * and dn tables. It prints the goods receipt note, the delivery note and the dn inventory template
 * through CawJrPrintEJB, then extracts page 1 of each PDF and checks unit counts, lot numbers and
 * expiry dates. The user is cleared and the database dropped in a finally block.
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
import com.zaldator.erp.trdg.share.data.ireport.an.AnJrDto;
import com.zaldator.erp.trdg.share.data.ireport.dn.DnJrDto;
import com.zaldator.erp.trdg.share.data.ireport.inventorytemplate.InventoryTemplateJrDto;
import com.zaldator.ireport.base.CawJrPrintEJB;
import com.zaldator.core.share.util.ireport.ReportBaseDto;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * A GRN and a delivery note whose two lines hold two lots each print each line's lots with their
 * quantity in its own unit and the lot's expiry, also on the inventory template,
 * where a line without lots prints no lot row.
 */
public class LotPrintTest {

    private static final String DB = "erp_test_lotprint";

    @Test
    public void printsEachLinesLotsWithUnitAndExpiry() throws Exception {
        TestDatabase.create(DB);
        try {
            // The PDFs are written under this directory, and the file path is rebuilt from it
            // further down.
            System.setProperty("caw.path.jboss", new File("target/print").getAbsolutePath());
            // Price ids pick the units: 41 is BOX, 42 BTL, 43 CTN and 44 PCS. Lot LB uses price
            // 43, so it prints CTN while its line prints BOX.
            StringBuilder sql = new StringBuilder("insert into dept (id, code) values (1, 'HQ'); insert into unit (id, code) values (1, 'BOX'), (2, 'BTL'), (3, 'CTN'), (4, 'PCS');"
                    + " insert into pro (id, code) values (1, 'P1'), (2, 'P2'), (3, 'P3'); insert into price (id, hId, unitId) values (41, 1, 1), (42, 2, 2), (43, 1, 3), (44, 3, 4);"
                    + " insert into lotcost (id, lotno, expDate) values (71, 'LA', '2027-03-31'), (72, 'LB', '2027-09-30'), (73, 'LC', '2028-01-15'), (74, 'LD', '2028-06-20');");
            // Table names are built as "main" + module, module + "t" and module + "tlot", so both
            // modules get identical rows.
            for (String m : new String[] { "an", "dn" }) {
                sql.append(" insert into main").append(m).append(" (id, code, beId) values (1, '").append(m).append("1', 1);")
                        .append(" insert into ").append(m).append("t (hId, itemNo, footerKey, proId, unitId, qty) values (1, 1, 'f1', 1, 41, 5), (1, 2, 'f2', 2, 42, 7), (1, 3, 'f3', 3, 44, 6);")
                        .append(" insert into ").append(m).append("tlot (hId, itemNo, footerKey, proId, unitId, lotno, qty, lotNoId) values")
                        .append(" (1, 1, 'f1', 1, 41, 'LA', 2, 71), (1, 2, 'f1', 1, 43, 'LB', 3, 72), (1, 3, 'f2', 2, 42, 'LC', 4, 73), (1, 4, 'f2', 2, 42, 'LD', 3, 74),")
                        .append(" (1, 5, 'f3', 3, 44, '', 6, 0);");
            }
            CawDs.runUpdate(sql.toString());
            UserDto user = new UserDto();
            user.setUid(1L);
            CawContext.setUser(user);
            InventoryTemplateJrDto template = new InventoryTemplateJrDto();
            // The template gets module dn so that it reads the dn tables.
            template.setModuleName("dn");
            ReportBaseDto[] dtos = { new AnJrDto(), new DnJrDto(), template };
            String[][] reports = { { "GoodsReceiptNote", "an" }, { "DeliveryNote", "dn" }, { "InventoryTemplate", "dn" } };
            for (int i = 0; i < dtos.length; i++) {
                dtos[i].setReportCode(reports[i][0]);
                dtos[i].setBeId(1L);
                dtos[i].addIdSet("main", Collections.singleton(1L));
                JSONObject result = new CawJrPrintEJB().print(dtos[i], reports[i][1], true);
                // The file name is the module plus the header code "1" written into the main
                // table.
                File file = new File(System.getProperty("caw.path.jboss"), "ir/reportPdf/" + result.getString("fileDir") + "/" + reports[i][1] + "1.pdf");
                String text = new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1);
                // a line's unit, and each of its lots' own (LB in CTN)
                assertEquals(text, 2, text.split("BOX", -1).length - 1);
                assertEquals(text, 1, text.split("CTN", -1).length - 1);
                assertEquals(text, 3, text.split("BTL", -1).length - 1);
                // a line without lots (its empty-lot row) prints no lot row: its unit once
                assertEquals(text, 1, text.split("PCS", -1).length - 1);
                // Each lot number and its expiry date, printed as year, month and day digits
                // without separators, must appear on every report.
                for (String value : new String[] { "LA", "LB", "LC", "LD", "20270331", "20270930", "20280115", "20280620" }) {
                    assertTrue(reports[i][1] + ": " + value + " in " + text, text.contains(value));
                }
            }
        } finally {
            CawContext.clearUser();
            TestDatabase.drop(DB);
        }
    }
}
