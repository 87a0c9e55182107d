package com.zaldator.core.ejb.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.erp.trdg.ejb.job.UpdateStockCostJob;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CawJobLibTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        CawJobLib.shutdown();
        TestDatabase.drop();
    }

    @Test
    public void cronExpressionOfDailySchedules() {
        TimeScheduleDto daily = new TimeScheduleDto();
        daily.setOccurs("daily");
        daily.setDayFrequency(1);
        daily.setOnceTime("00:00:00");
        assertEquals("0 0 0 */1 * ?", CawJobLib.genCronExpression(daily));

        daily.setDayOccurOnce(false);
        daily.setDayFrequencyType("minute");
        daily.setDayOccurFrequency(15);
        assertEquals("0 */15 * */1 * ?", CawJobLib.genCronExpression(daily));
    }

    @Test
    public void scheduledJobOfAPartRunsOnTheScheduler() throws Exception {
        // a cost schedule, as TradingCostScheduleChecker publishes it, due in two seconds
        Date due = new Date(System.currentTimeMillis() + 2000);
        TimeScheduleDto once = new TimeScheduleDto();
        once.setOccurs("once");
        once.setOnceDate(due);
        once.setOnceTime(new SimpleDateFormat("HH:mm:ss").format(due));
        CawJobDto dto = new CawJobDto(UpdateStockCostJob.JOBGROUP, 7, UpdateStockCostJob.class);
        dto.getJsonData().put("id", 7L);
        dto.setTimeSchedule(once);
        CawJobLib.scheduleJob(dto);

        SqlTable job = CawDs.getSqlResult("select * from cawjob where jobName = 'trdgCostSchedule.7'");
        assertEquals(UpdateStockCostJob.class.getName(), job.getString(1, "jobClass"));

        SqlTable log = null;
        for (int i = 0; i < 60 && (log == null || log.size() == 0); i++) {
            Thread.sleep(200);
            log = CawDs.getSqlResult("select * from cawjoblog where jobName = 'trdgCostSchedule.7'");
        }
        assertEquals(1, log.size());
        assertTrue(log.getBoolean(1, "pass"));
    }
}
