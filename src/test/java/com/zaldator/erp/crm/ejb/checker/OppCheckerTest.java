/*
 * Tests two steps of OppChecker on save parameters built by hand. checkDateRange returns null
 * while a crmoppt line's date is not past its estimated date, and returns a message with locators
 * once it is. addSchReminderMail is expected to schedule a job whose next run is the reminder's
 * date and time. The database exists for the class and is dropped after the scheduler stops.
 */
package com.zaldator.erp.crm.ejb.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The save of an opportunity: a progress line that starts after its estimated date is refused with a message that
 * says so, pointing at the line's dates and times; an unsent reminder's mail is scheduled at its date and time.
 */
public class OppCheckerTest {

    private static final String DB = "erp_test_opp_reminder";

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create(DB);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // The reminder test leaves a scheduled job in cawjob, so the scheduler is stopped before
        // the database is dropped.
        CawJobLib.shutdown();
        TestDatabase.drop(DB);
    }

    @Test
    public void aLineLaterThanItsEstimatedDateIsRefusedSayingWhy() {
        SqlTable crmoppt = new SqlTable();
        crmoppt.setName("crmoppt");
        // All four fields are strings. sTime and eTime are left null, so only the two dates are
        // set.
        for (String field : new String[] {"tDate", "sTime", "estDate", "eTime"}) {
            crmoppt.addField(new SqlTableField(field, String.class));
        }
        crmoppt.addRow();
        crmoppt.setValue(1, "tDate", "2026-02-10");
        crmoppt.setValue(1, "estDate", "2026-02-10");
        SqlEntity entity = new SqlEntity();
        entity.setMainTableName("maincrmopp");
        entity.setMainData(new SqlTable());
        Map<String, SqlTable> subs = new LinkedHashMap<>();
        subs.put("crmoppt", crmoppt);
        entity.setSubDatas(subs);
        SeSaveParam param = new SeSaveParam("crmOpp");
        param.setSqlEntity(entity);
        // An equal date and estimated date pass, and null means no message.
        assertNull(new OppChecker().checkDateRange(param));

        // Moving the date one day past the estimated date makes the check fail.
        crmoppt.setValue(1, "tDate", "2026-02-11");
        CheckMsg msg = new OppChecker().checkDateRange(param);
        assertEquals("A line's date (and start time) may not be later than its estimated date (and end time).", msg.getInfo_desc());
        // There are four locators, one for each of the line's date and time fields.
        assertEquals(4, msg.getLocators().size());
    }

    @Test
    public void aReminderMailIsScheduledAtItsReminderTime() throws Exception {
        // One unsent reminder whose hId 5 matches the entity id selected below.
        CawDs.runUpdate("insert into crmoppcontactreminder (id, hId, rDate, rTime, sent) values (3, 5, '2030-01-15', '09:30', 0)");
        SqlEntity entity = new SqlEntity();
        entity.setMainData(CawDs.getSqlResult("select 5 as id"));
        // A query that matches no rows gives a crmoppreminderuser table with its real columns but
        // no users.
        entity.setSubDatas(Map.of("crmoppreminderuser", CawDs.getSqlResult("select * from crmoppreminderuser where 1 = 0")));
        SeSaveParam param = new SeSaveParam("crmOpp");
        param.setSqlEntity(entity);
        new OppChecker().addSchReminderMail(param);
        // nextTime is the reminder's rDate and rTime, with seconds set to zero.
        assertEquals("2030-01-15 09:30:00", CawDs.getSqlResult("select nextTime from cawjob").getValueStr(1, "nextTime"));
    }
}
