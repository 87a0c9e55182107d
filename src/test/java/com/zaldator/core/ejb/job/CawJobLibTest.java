/*
 * Tests CawJobLib against a test database: it builds Quartz cron text from a TimeScheduleDto,
 * turns a Quartz JobDetail into a CawJobDto, and schedules jobs whose runs are checked through the
 * cawjob and cawjoblog tables. The database and the scheduler are shared by every test, so each
 * test uses its own job id (5, 7, 8, 9) to keep runs and rows apart. runOnce is the common path:
 * it schedules a single run and polls cawjoblog until that run has logged. ModuleNaming gives a
 * JNDI context that answers differently on the module's thread and on other threads, so a job on a
 * scheduler thread can be shown to find its bean.
 */
package com.zaldator.core.ejb.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.TestDatabase;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.ac.ejb.eao.bean.AccountBalEJB;
import com.zaldator.erp.ac.ejb.eao.bean.AccountBalJob;
import com.zaldator.erp.ac.share.interfaces.local.AccountBalLocal;
import com.zaldator.erp.trdg.ejb.job.UpdateStockCostJob;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;

public class CawJobLibTest {

    /**
     * The tables must exist before any test schedules a job, because scheduling writes to cawjob.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        TestDatabase.create();
    }

    /**
     * The scheduler is shut down before the database is dropped, so no job is still reading or
     * writing its tables.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        CawJobLib.shutdown();
        TestDatabase.drop();
    }

    @Test
    public void cronExpressionOfDailySchedules() {
        // The expected text uses Quartz's six fields: seconds, minutes and hours from the once
        // time, then every 1 day of the month, any month, and "?" for no day of the week.
        TimeScheduleDto daily = new TimeScheduleDto();
        daily.setOccurs("daily");
        daily.setDayFrequency(1);
        daily.setOnceTime("00:00:00");
        assertEquals("0 0 0 */1 * ?", CawJobLib.genCronExpression(daily));

        // When the day does not occur once, the minute field repeats every 15 minutes and the hour
        // becomes "*", so the once time no longer applies.
        daily.setDayOccurOnce(false);
        daily.setDayFrequencyType("minute");
        daily.setDayOccurFrequency(15);
        assertEquals("0 */15 * */1 * ?", CawJobLib.genCronExpression(daily));
    }

    /** Schedules the job of a part with the id once, two seconds from now, and waits for its run's log. */
    private static SqlTable runOnce(String group, long id, Class<? extends CawQuartzJob> jobClass) throws Exception {
        // The two-second lead leaves time for scheduleJob to finish before the trigger is due.
        Date due = new Date(System.currentTimeMillis() + 2000);
        TimeScheduleDto once = new TimeScheduleDto();
        once.setOccurs("once");
        once.setOnceDate(due);
        // The date and the time of day are set separately, so the time text must be formatted from
        // the same instant as the date.
        once.setOnceTime(new SimpleDateFormat("HH:mm:ss").format(due));
        CawJobDto dto = new CawJobDto(group, id, jobClass);
        // The job data carries the id, so the job can find its own record when it runs.
        dto.getJsonData().put("id", id);
        dto.setTimeSchedule(once);
        CawJobLib.scheduleJob(dto);

        SqlTable log = null;
        // This polls at most 60 times with 200 ms between tries, about 12 seconds in all. If
        // nothing is logged in that time, the last (possibly empty) result is returned and the
        // caller's size check fails.
        for (int i = 0; i < 60 && (log == null || log.size() == 0); i++) {
            Thread.sleep(200);
            // A run is logged under the job name, which is the group and the id joined by a dot.
            log = CawDs.getSqlResult("select * from cawjoblog where jobName = '" + group + "." + id + "'");
        }
        return log;
    }

    @Test
    public void aJobReadsItsListsAsTheyAreKeptInCawjob() {
        // the opportunity's reminder job (OppChecker) hands its receivers as lists, which the job reads as JSON text
        JobDetail job = JobBuilder.newJob(UpdateStockCostJob.class).withIdentity("ce01.crm.oppremindermail.1")
                .usingJobData(new JobDataMap(Map.of("mailReceiverList", List.of("sam@example.com"),
                        "sysAlertReceiverList", List.of("1")))).build();
        // The test expects toDto to turn list values in the JobDataMap into JSON array text,
        // because a job reads its receivers back in that form.
        CawJobDto dto = CawJobLib.toDto(job);
        assertEquals("[\"sam@example.com\"]", dto.getJsonData().get("mailReceiverList").toString());
        assertEquals("[\"1\"]", dto.getJsonData().get("sysAlertReceiverList").toString());
    }

    @Test
    public void scheduledJobOfAPartRunsOnTheScheduler() throws Exception {
        // a cost schedule, as TradingCostScheduleChecker publishes it
        SqlTable log = runOnce(UpdateStockCostJob.JOBGROUP, 7, UpdateStockCostJob.class);

        // SqlTable rows are numbered from 1, so row 1 is the single saved job.
        SqlTable job = CawDs.getSqlResult("select * from cawjob where jobName = 'trdgCostSchedule.7'");
        assertEquals(UpdateStockCostJob.class.getName(), job.getString(1, "jobClass"));
        // Exactly one log row shows the single trigger fired once and was not repeated.
        assertEquals(1, log.size());
        assertTrue(log.getBoolean(1, "pass"));
    }

    @Test
    public void aScheduleWithNoEndIsScheduledAgainAtAStart() throws Exception {
        // a daily cost schedule with no end date: cawjob keeps its end as the empty date (1900-01-01)
        TimeScheduleDto daily = new TimeScheduleDto();
        daily.setOccurs("daily");
        daily.setDayFrequency(1);
        daily.setOnceTime("03:00:00");
        // With no end date, the saved end is the empty date. The test checks that start still
        // treats the schedule as live.
        daily.setNoEndDate(true);
        CawJobDto dto = new CawJobDto(UpdateStockCostJob.JOBGROUP, 8, UpdateStockCostJob.class);
        dto.setTimeSchedule(daily);
        CawJobLib.scheduleJob(dto);

        // Restarting forces start to rebuild the trigger from cawjob, not from the scheduler's
        // memory.
        CawJobLib.shutdown();
        CawJobLib.start();
        // The job key is the group-qualified name, the same name cawjob keeps.
        assertTrue(CawJobLib.getScheduler().checkExists(new JobKey("trdgCostSchedule.8", UpdateStockCostJob.JOBGROUP)));
    }

    @Test
    public void aDailyTimeAlreadyPastRunsNeitherAtTheSaveNorAgainAtAStart() throws Exception {
        // a daily cost schedule from today at a time already past, saved, then run there (cawjob's lastTime)
        Date past = new Date(System.currentTimeMillis() - 2000);
        TimeScheduleDto daily = new TimeScheduleDto();
        daily.setOccurs("daily");
        daily.setDayFrequency(1);
        // The time of day is two seconds in the past, so today's run is already due when the job
        // is saved.
        daily.setOnceTime(new SimpleDateFormat("HH:mm:ss").format(past));
        daily.setStartDate(past);
        CawJobDto dto = new CawJobDto(UpdateStockCostJob.JOBGROUP, 9, UpdateStockCostJob.class);
        dto.setTimeSchedule(daily);
        CawJobLib.scheduleJob(dto);
        // 1.5 s is enough for a due trigger to fire, so an empty log means the save did not fire
        // the past run.
        Thread.sleep(1500);
        String runs = "select * from cawjoblog where jobName = 'trdgCostSchedule.9'";
        assertEquals(0, CawDs.getSqlResult(runs).size());

        // This marks the job as already run now (lastTime) from today's date. A restart must then
        // not fire today's missed time again.
        CawDs.runUpdate("update cawjob set startTime = date(now() - interval 2 second), lastTime = now() where jobName = 'trdgCostSchedule.9'");
        CawJobLib.shutdown();
        CawJobLib.start();
        Thread.sleep(1500);
        assertEquals(0, CawDs.getSqlResult(runs).size());
    }

    @Test
    public void aJobFindsItsBeanFromTheSchedulersThread() throws Exception {
        // The current factory is kept so the finally block can put it back for the other tests.
        String factory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        // Only this thread sees the module's own names. The scheduler's threads see the
        // java:global names alone.
        ModuleNaming.moduleThread = Thread.currentThread();
        // The key is the bean's name after the java:global/erp/ (or java:module/) prefix, which
        // ModuleNaming strips before the look-up.
        ModuleNaming.BOUND.put("ce01_ac/AccountBalEJB!" + AccountBalLocal.class.getName(), new AccountBalEJB());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ModuleNaming.class.getName());
        try {
            // the start reads the module's names (CawJobLib.start)
            JNDILocator.getInstance().rememberModule();
            // The account balance job for entity 5 reads this row, and autoCloseTime 23:30 sets
            // its next run.
            CawDs.runUpdate("insert into financefile (beId, autoCloseDays, autoCloseTime) values (5, 3, '23:30')");
            // The job runs on a scheduler thread, where only java:global names resolve.
            SqlTable log = runOnce(AccountBalJob.JOBGROUP, 5, AccountBalJob.class);
            assertEquals(1, log.size());
            // The log message is used as the failure text, so a failed run shows why.
            assertTrue(log.getString(1, "message"), log.getBoolean(1, "pass"));
            // the job scheduled its next run at the finance file's closing time
            SqlTable next = CawDs.getSqlResult("select cronExpression from cawjob where jobName = 'ce01_root.accountBal.5'");
            // Seconds 0, minute 30, hour 23: the 23:30 closing time from financefile.
            assertTrue(next.getString(1, "cronExpression").startsWith("0 30 23 "));
        } finally {
            // A property that was absent before is cleared, not set to null, which
            // System.setProperty would refuse.
            if (factory == null) {
                System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
            } else {
                System.setProperty(Context.INITIAL_CONTEXT_FACTORY, factory);
            }
        }
    }

    /**
     * The server's naming as threads see it: the module's own names (java:module, java:app) on
     * the module's threads alone, the beans' java:global names on every thread.
     */
    public static class ModuleNaming implements InitialContextFactory {

        /**
         * This map is read from the scheduler's threads while the test thread fills it, hence the
         * concurrent map.
         */
        static final Map<String, Object> BOUND = new ConcurrentHashMap<>();
        static Thread moduleThread;

        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // Each context is a dynamic proxy over Context. Only lookup is answered, and every
            // other method returns null.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class},
                    (proxy, method, args) -> {
                        if (!method.getName().equals("lookup")) {
                            return null;
                        }
                        String name = (String) args[0];
                        boolean inModule = Thread.currentThread() == moduleThread;
                        // The app and module names resolve only on the module thread. On any other
                        // thread the call falls through to the bean look-up and fails.
                        if (inModule && (name.equals("java:app/AppName") || name.equals("java:module/ModuleName"))) {
                            return "erp";
                        }
                        // 16 and 12 are the lengths of "java:global/erp/" and "java:module/".
                        // Stripping them leaves the key stored in BOUND. A java:module name is
                        // looked up only on the module thread.
                        Object bean = name.startsWith("java:global/erp/") ? BOUND.get(name.substring(16))
                                : inModule && name.startsWith("java:module/") ? BOUND.get(name.substring(12)) : null;
                        // An unknown name throws NameNotFoundException, as a server's naming does,
                        // so callers see a look-up fail rather than a null bean.
                        if (bean == null) {
                            throw new NameNotFoundException(name);
                        }
                        return bean;
                    });
        }
    }
}
