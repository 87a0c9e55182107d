/*
 * Tests PurchaseQuotationChecker.validateValue on a quotation built in memory, with no database
 * involved. The entity has a mainvqu main table holding only the fields the check reads, and an
 * empty vqut line table. The save helper sets only the date and the expiry, so the cases differ in
 * those two values alone.
 */
package com.zaldator.erp.trdg.ejb.checker;

import static org.junit.Assert.assertEquals;

import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A purchase quotation's save (PurchaseQuotationChecker): one without expiry (the empty date the page leaves) saves,
 * one whose expiry falls before its date is refused on its expiry.
 */
public class PurchaseQuotationCheckerTest {

    /**
     * Builds the entity by hand and returns the checker's messages, where an empty list means the
     * save passes. The fields cp, deporate and deposit are declared but left unset, and vqut has a
     * disc field and no rows.
     */
    private static List<CheckMsg> save(Date tDate, Date expDate) {
        SqlTable main = new SqlTable();
        main.setName("mainvqu");
        main.addField(new SqlTableField("cp", Integer.class));
        for (String field : new String[] {"deporate", "deposit"}) {
            main.addField(new SqlTableField(field, Double.class));
        }
        for (String field : new String[] {"tDate", "expDate"}) {
            main.addField(new SqlTableField(field, Date.class));
        }
        // The one row added becomes record 1, which the setValue calls below address.
        main.addRow();
        main.setValue(1, "tDate", tDate);
        main.setValue(1, "expDate", expDate);
        SqlTable vqut = new SqlTable();
        vqut.setName("vqut");
        vqut.addField(new SqlTableField("disc", Double.class));
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("mainvqu");
        entity.setMainData(main);
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("vqut", vqut);
        // The line table is registered under its own name so that the checker finds it among the
        // entity's sub data.
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("vqu");
        param.setSqlEntity(entity);
        return new PurchaseQuotationChecker().validateValue(param);
    }

    @Test
    public void aQuotationWithoutExpirySavesAndOneExpiringBeforeItsDateIsRefused() {
        // The page leaves this value when no expiry is entered, and the checker treats it as no
        // expiry, so the quotation passes even though the value falls before its date.
        assertEquals(0, save(DateLib.parseDate("2026-12-03"), DateLib.parseDate("1900-01-01")).size());
        // An expiry on the quotation's own day is not before it, so this case passes too.
        assertEquals(0, save(DateLib.parseDate("2026-12-07"), DateLib.parseDate("2026-12-07")).size());
        List<CheckMsg> refused = save(DateLib.parseDate("2026-12-05"), DateLib.parseDate("2026-12-01"));
        assertEquals(1, refused.size());
        // The one refusal points at the expDate column.
        assertEquals("expDate", refused.get(0).getLocators().get(0).getColName());
    }
}
