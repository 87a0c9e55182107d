package com.zaldator.erp.trdg.ejb.eao.bean;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.server.config.ConfigUtil;
import com.zaldator.erp.core.share.server.BsFlowProcessor;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The opening stock that a stock take's surplus lines generate (stock take's Generate, trdgGenOsK); the invoice that a
 * sales return or a delivery note generates (btn_genInv) and a purchase return's (btn_genPI).
 */
public class TrdgGenerateRecordTest {

    private static final String DB = "erp_test_trdggen";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
        CawDs.runUpdate("insert into befile (beId, domCurId) values (1, 1)");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        TestDatabase.drop(DB);
    }

    private static SqlEntity entity(String module, String mainTable, String footer, Date tDate) {
        SqlTable main = new SqlTable();
        main.addField(new SqlTableField("beId", Long.class));
        main.addField(new SqlTableField("tDate", Date.class));
        main.addField(new SqlTableField("iniDate", Date.class));
        main.addField(new SqlTableField("cpDate", Date.class));
        main.addRow();
        main.setValue(1, "beId", 1L);
        main.setValue(1, "tDate", tDate);
        SqlTable lines = new SqlTable();
        lines.addField(new SqlTableField("dualUnitId", Long.class));
        SqlEntity entity = new SqlEntity();
        entity.setModuleType(module);
        entity.setMainTableName(mainTable);
        entity.setMainData(main);
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put(footer, lines);
        entity.setSubDatas(subs);
        return entity;
    }

    @Test
    public void theOpeningStockOfAStockTakesSurplusIsTakenOnTheStockTakesDate() {
        Date countDate = new Date(1774915200000L);
        SqlEntity stockTake = entity("st", "mainst", "stt", countDate);
        SqlEntity openingStock = entity("os", "mainos", "ost", countDate);
        new TrdgGenerateRecord().beforeSaveRecord(stockTake, openingStock, "");
        assertEquals(countDate, openingStock.getMainData().getValue(1, "iniDate"));
    }

    @Test
    public void aStockTakesOpeningStockTakesOnlyItsDifferingLinesAtTheStockTakesCost() {
        Date countDate = new Date(1774915200000L);
        SqlEntity stockTake = entity("st", "mainst", "stt", countDate);
        SqlEntity openingStock = entity("os", "mainos", "ost", countDate);
        for (SqlTable lines : new SqlTable[] {stockTake.getData("stt"), openingStock.getData("ost")}) {
            for (String field : new String[] {"genType", "ce01Module"}) {
                lines.addField(new SqlTableField(field, String.class));
            }
            for (String field : new String[] {"qty", "up", "uc", "amt"}) {
                lines.addField(new SqlTableField(field, Double.class));
            }
            for (String field : new String[] {"newLotno", "itemNo"}) {
                lines.addField(new SqlTableField(field, Integer.class));
            }
            for (String field : new String[] {"lotNoId", "proId", "unitId", "locId", "footerKey", "dualQty"}) {
                lines.addField(new SqlTableField(field, Long.class));
            }
            // a line counted 3 over its book at 6.45, one counted equal to its book (as StockTake types it: OS)
            for (double[] line : new double[][] {{3, 6.45}, {0, 0}}) {
                int row = lines.addRow();
                lines.setValue(row, "genType", "OS");
                lines.setValue(row, "qty", line[0]);
                lines.setValue(row, "up", line[1]);
            }
        }
        // the opening stock's lot table, where the business entity's lots take its lines
        SqlTable lots = new SqlTable();
        for (String field : new String[] {"itemNo", "footerKey", "proId", "unitId", "locId", "lotNoId", "qty", "dualUnitId", "dualQty", "newLotno"}) {
            lots.addField(new SqlTableField(field, Long.class));
        }
        openingStock.getSubDatas().put("ostlot", lots);
        new TrdgGenerateRecord().beforeSaveRecord(stockTake, openingStock, "");
        SqlTable lines = openingStock.getData("ost");
        assertEquals(1, lines.size());
        assertEquals(6.45, lines.getDouble(1, "uc"), 0);
        assertEquals(19.35, lines.getDouble(1, "amt"), 0);
    }

    @Test
    public void aStockTakesLineIsInTheBasicUnitAndItsShortLineTakesTheStockLotByLot() throws Exception {
        // a product counted in cartons of 12 (its stock unit), its quantities basic; two lots in stock
        CawDs.runUpdate("insert into pro (id, code) values (1, 'P1'); insert into price (id, hId, ratioN, ratioD, basicUnit, stkUnit) values (1, 1, 1, 1, 1, 0), (2, 1, 12, 1, 0, 1);"
                + " insert into allstock (beId, proId, locId, lotNoId, qty, tDate) values (1, 1, 1, 7, 5, '2026-03-01'), (1, 1, 1, 8, 3, '2026-03-01')");
        try {
            // the line's unit (StockTake.load_pro_code), in which the generated documents take its quantity
            assertEquals(1L, CawDs.getSqlResult("call info_pro(1, 0, '(`proId`) values (1)')").getLong(1, "priceId"));
            String line = "(`proId`,`locId`,`lotNoId`,`unitId`) values (1,1,0,0)";
            // the book of a line without a lot: its lots summed; the lots a short line's adjustment takes (getStkPhy)
            SqlTable book = new StockEJB().getSt_stock(1L, 0L, "2026-03-31", line, "st");
            assertEquals(1, book.size());
            assertEquals(8, book.getDouble(1, "qty"), 0);
            SqlTable lots = new StockEJB().getSt_stock(1L, 0L, "2026-03-31", line, "genK");
            assertEquals(2, lots.size());
            assertEquals(5, lots.getDouble(lots.getLong(1, "lotNoId") == 7 ? 1 : 2, "qty"), 0);
        } finally {
            CawDs.runUpdate("delete from pro; delete from price; delete from allstock");
        }
    }

    @Test
    public void theInvoiceOfASalesReturnOrDeliveryNoteWithoutADueDateIsDueOnItsDate() {
        Date returnDate = new Date(1774915200000L);
        for (String source : new String[]{"sret", "dn"}) {
            SqlEntity salesReturn = entity(source, "main" + source, source + "t", returnDate);
            SqlEntity invoice = entity("siso", "maintar", "art", returnDate);
            // the source's due date, none given (1900-01-01), as the invoice copies it
            invoice.getMainData().setValue(1, "cpDate", new Date(-2208988800000L));
            new TrdgGenerateRecord().beforeSaveRecord(salesReturn, invoice, "");
            assertEquals(source, returnDate, invoice.getMainData().getValue(1, "cpDate"));
        }
    }

    @Test
    public void aDeliveryNotesInvoiceLinesAreLoadedFromTheNote() {
        Date noteDate = new Date(1774915200000L);
        SqlEntity note = entity("dn", "maindn", "dnt", noteDate);
        note.getMainData().addField(new SqlTableField("id", Long.class));
        note.getMainData().setValue(1, "id", 12L);
        SqlEntity invoice = entity("siso", "maintar", "art", noteDate);
        SqlTable lines = invoice.getData("art");
        for (String field : new String[] {"sourceType", "sourceLot", "lot"}) {
            lines.addField(new SqlTableField(field, String.class));
        }
        lines.addField(new SqlTableField("sourceId", Long.class));
        // the note's line as the invoice copies it: loaded from a sales order's line
        int row = lines.addRow();
        lines.setValue(row, "sourceType", "oldso");
        lines.setValue(row, "sourceId", 4L);
        lines.setValue(row, "sourceLot", "A");
        lines.setValue(row, "lot", "C");
        new TrdgGenerateRecord().beforeSaveRecord(note, invoice, "");
        assertEquals("dn", lines.getValue(1, "sourceType"));
        assertEquals(12L, lines.getLong(1, "sourceId"));
        assertEquals("C", lines.getValue(1, "sourceLot"));
    }

    @Test
    public void aPurchaseReturnsInvoiceTakesTheReturnOffWithItsOwnLines() throws Exception {
        ConfigUtil.addProcessorClasses(List.of(BsFlowProcessor.class));
        ConfigUtil.runProcessors(null);
        Date returnDate = new Date(1774915200000L);
        SqlEntity invoice = entity("pi", "maintap", "apt", returnDate);
        SqlTable lines = invoice.getData("apt");
        lines.addField(new SqlTableField("sourceType", String.class));
        lines.addField(new SqlTableField("sourceId", Long.class));
        lines.addField(new SqlTableField("sourceLot", String.class));
        lines.addField(new SqlTableField("qty", Double.class));
        // the return's lines as the invoice copies them: one of a purchase invoice, one of a goods receipt
        for (String source : new String[] {"pi", "an"}) {
            int row = lines.addRow();
            lines.setValue(row, "sourceType", source);
            lines.setValue(row, "sourceId", 1L);
            lines.setValue(row, "sourceLot", "A");
            lines.setValue(row, "qty", 3.0);
        }
        new TrdgGenerateRecord().beforeSaveRecord(entity("pret", "mainpret", "prett", returnDate), invoice, "");
        for (int row = 1; row <= 2; row++) {
            assertEquals("pro", lines.getValue(row, "sourceType"));
            assertEquals(0L, lines.getLong(row, "sourceId"));
            assertEquals("", lines.getValue(row, "sourceLot"));
            assertEquals(-3.0, lines.getDouble(row, "qty"), 0);
        }
    }
}
