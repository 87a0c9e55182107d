package com.zaldator.core.ejb.job;

import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.logging.CawLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * The program's scheduled jobs: each is kept in the table cawjob (name, group, class, cron
 * expression, data, start and end) and run by one Quartz scheduler, which start() begins with the
 * jobs of that table. A job's name is its group and id ("ce01_root.accountBal.3").
 */
public class CawJobLib {

    /** Where the job data keeps the class of a job read from cawjob. */
    private static final String JOB_CLASS = "cawJobClass";

    private static Scheduler scheduler;

    /** The scheduler, started with the jobs that cawjob holds on its first use. */
    public static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null) {
            Properties props = new Properties();
            props.setProperty("org.quartz.scheduler.instanceName", "CawScheduler");
            props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
            props.setProperty("org.quartz.threadPool.threadCount", "5");
            props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            scheduler.start();
            loadJobs();
        }
        return scheduler;
    }

    /**
     * Starts the scheduler and the jobs of cawjob; the beans that jobs look up are found from the
     * scheduler's threads by the names that the start's thread reads (JNDILocator).
     */
    public static void start() {
        JNDILocator.getInstance().rememberModule();
        try {
            getScheduler();
        } catch (SchedulerException e) {
            CawLog.logException(e);
        }
    }

    public static synchronized void shutdown() {
        if (scheduler != null) {
            try {
                scheduler.shutdown(false);
            } catch (SchedulerException e) {
                CawLog.logException(e);
            }
            scheduler = null;
        }
    }

    private static void loadJobs() {
        SqlTable jobs = CawDs.getSqlResult("select * from cawjob");
        if (jobs == null) {
            return;
        }
        for (int row = 1; row <= jobs.size(); row++) {
            CawJobDto dto = fromTable(jobs, row);
            // a schedule with no end keeps the empty date (1900-01-01) and runs until it is changed
            Date end = DateLib.isEmptyDate((Date) jobs.getValue(row, "endTime")) ? null : (Date) jobs.getValue(row, "endTime");
            if (end != null && end.before(new Date())) {
                continue;
            }
            // a time that has run (lastTime) does not run again at the start
            Date start = (Date) jobs.getValue(row, "startTime");
            Date last = (Date) jobs.getValue(row, "lastTime");
            if (last != null && start != null && last.after(start)) {
                start = new Date(last.getTime() + 1000);
            }
            schedule(dto, jobs.getString(row, "cronExpression"), start, end);
        }
    }

    private static CawJobDto fromTable(SqlTable jobs, int row) {
        CawJobDto dto = new CawJobDto(jobs.getString(row, "jobGroup"), 0, CawQuartzJob.class);
        dto.setJobName(jobs.getString(row, "jobName"));
        dto.setJobMess(jobs.getString(row, "jobMess"));
        String jsonData = jobs.getString(row, "jsonData");
        dto.setJsonData(jsonData == null || jsonData.isEmpty() ? new JSONObject() : JSON.parseObject(jsonData));
        String schedule = jobs.isFieldExist("schedule") ? jobs.getString(row, "schedule") : null;
        if (schedule != null && !schedule.isEmpty()) {
            dto.setTimeSchedule(JSON.parseObject(schedule, TimeScheduleDto.class));
        }
        dto.getJsonData().put(JOB_CLASS, jobs.getString(row, "jobClass"));
        return dto;
    }

    /**
     * Saves the job in cawjob (in place of the job of the same name) and schedules it; a schedule
     * that never fires again is saved and not scheduled.
     */
    public static void scheduleJob(CawJobDto dto) {
        TimeScheduleDto time = dto.getTimeSchedule();
        String cron = genCronExpression(time);
        if (cron == null) {
            CawLog.error("job " + dto.getJobName() + ": no schedule");
            return;
        }
        Date start;
        Date end;
        if ("once".equals(time.getOccurs())) {
            start = getNextTime(dto, null);
            end = start;
        } else {
            // from now at the earliest: a time of the day already past is not run at the save
            start = time.getStartDate() == null ? new Date() : new Date(Math.max(startOfDay(time.getStartDate()).getTime(), System.currentTimeMillis()));
            end = time.isNoEndDate() || time.getEndDate() == null ? null : endOfDay(time.getEndDate());
        }
        deleteJob(new JobKey(dto.getJobName(), dto.getJobGroup()));
        save(dto, cron, start, end);
        schedule(dto, cron, start, end);
    }

    private static void save(CawJobDto dto, String cron, Date start, Date end) {
        SqlTable table = CawDs.getSqlResult("select * from cawjob where 1 = 0");
        if (table == null) {
            return;
        }
        table.addRow();
        setDtoToTable(table, 1, dto);
        table.setValue(1, "cronExpression", cron);
        table.setValue(1, "startTime", start);
        table.setValue(1, "endTime", end);
        table.setValue(1, "nextTime", getNextTime(dto, null));
        StUpdateParam param = new StUpdateParam();
        param.setTableName("cawjob");
        param.setData(table);
        try {
            new SqlTableCurdEAO().save(param);
        } catch (SQLException e) {
            CawLog.logException(e);
        }
    }

    private static void schedule(CawJobDto dto, String cron, Date start, Date end) {
        try {
            String className = dto.getJsonData().containsKey(JOB_CLASS)
                    ? dto.getJsonData().getString(JOB_CLASS) : dto.getJobClass();
            Class<? extends Job> jobClass = Class.forName(className, true, loader()).asSubclass(Job.class);
            JobDataMap data = new JobDataMap();
            for (Map.Entry<String, Object> entry : dto.getJsonData().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            data.put(JOB_CLASS, className);
            if (dto.getJobMess() != null) {
                data.put("cawJobMess", dto.getJobMess());
            }
            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(dto.getJobName(), dto.getJobGroup())
                    .usingJobData(data).build();
            TriggerBuilder<Trigger> trigger = TriggerBuilder.newTrigger().withIdentity(dto.getJobName(), dto.getJobGroup());
            if (start != null) {
                trigger.startAt(start);
            }
            if (end != null && !end.equals(start)) {
                trigger.endAt(end);
            }
            getScheduler().scheduleJob(job, trigger.withSchedule(CronScheduleBuilder.cronSchedule(cron)
                    .withMisfireHandlingInstructionFireAndProceed()).build());
        } catch (ClassNotFoundException | SchedulerException | RuntimeException e) {
            CawLog.error("job " + dto.getJobName() + " not scheduled: " + e.getMessage());
        }
    }

    /** Unschedules the job (a JobKey, or its name) and removes it from cawjob. */
    public static void deleteJob(Object key) {
        JobKey jobKey = key instanceof JobKey ? (JobKey) key : null;
        String name = jobKey != null ? jobKey.getName() : String.valueOf(key);
        try {
            if (jobKey != null) {
                getScheduler().deleteJob(jobKey);
            } else {
                for (JobKey k : getScheduler().getJobKeys(GroupMatcher.anyJobGroup())) {
                    if (k.getName().equals(name)) {
                        getScheduler().deleteJob(k);
                    }
                }
            }
        } catch (SchedulerException e) {
            CawLog.logException(e);
        }
        MacQuery query = new MacQuery("delete from cawjob where jobName = :jobName");
        query.addParam("jobName", name);
        try {
            CawDs.runUpdate(query);
        } catch (SQLException e) {
            CawLog.logException(e);
        }
    }

    /** Fills row of a cawjob table with the job. */
    public static void setDtoToTable(SqlTable table, int row, CawJobDto dto) {
        table.setValue(row, "jobName", dto.getJobName());
        table.setValue(row, "jobGroup", dto.getJobGroup());
        table.setValue(row, "jobClass", dto.getJobClass());
        table.setValue(row, "jobMess", dto.getJobMess() == null ? "" : dto.getJobMess());
        table.setValue(row, "jsonData", dto.getJsonData().toJSONString());
        if (dto.getTimeSchedule() != null) {
            table.setValue(row, "cronExpression", genCronExpression(dto.getTimeSchedule()));
            if (table.isFieldExist("schedule")) {
                table.setValue(row, "schedule", JSON.toJSONString(dto.getTimeSchedule()));
            }
        }
    }

    /**
     * The Quartz cron expression of a schedule: "once" at onceDate and onceTime; "daily" every
     * dayFrequency days, once at onceTime or, when not dayOccurOnce, every dayOccurFrequency
     * minutes, hours or seconds (dayFrequencyType). Null for anything else.
     */
    public static String genCronExpression(Object schedule) {
        if (!(schedule instanceof TimeScheduleDto)) {
            return null;
        }
        TimeScheduleDto time = (TimeScheduleDto) schedule;
        int[] hms = parseTime(time.getOnceTime());
        if ("once".equals(time.getOccurs())) {
            if (time.getOnceDate() == null) {
                return null;
            }
            Calendar day = Calendar.getInstance();
            day.setTime(time.getOnceDate());
            return hms[2] + " " + hms[1] + " " + hms[0] + " " + day.get(Calendar.DAY_OF_MONTH) + " "
                    + (day.get(Calendar.MONTH) + 1) + " ? " + day.get(Calendar.YEAR);
        }
        if ("daily".equals(time.getOccurs())) {
            String days = "*/" + Math.max(1, time.getDayFrequency());
            if (time.isDayOccurOnce()) {
                return hms[2] + " " + hms[1] + " " + hms[0] + " " + days + " * ?";
            }
            int every = Math.max(1, time.getDayOccurFrequency());
            if ("hour".equals(time.getDayFrequencyType())) {
                return "0 0 */" + every + " " + days + " * ?";
            }
            if ("second".equals(time.getDayFrequencyType())) {
                return "*/" + every + " * * " + days + " * ?";
            }
            return "0 */" + every + " * " + days + " * ?";
        }
        return null;
    }

    /** The next time the job runs after the given time (now when null); null when it does not run again. */
    public static Date getNextTime(CawJobDto dto, Object after) {
        String cron = genCronExpression(dto.getTimeSchedule());
        if (cron == null) {
            return null;
        }
        try {
            Date from = after instanceof Date ? (Date) after : new Date(System.currentTimeMillis() - 1000);
            TimeScheduleDto time = dto.getTimeSchedule();
            if (!"once".equals(time.getOccurs()) && time.getStartDate() != null && from.before(time.getStartDate())) {
                from = time.getStartDate();
            }
            return new CronExpression(cron).getNextValidTimeAfter(from);
        } catch (ParseException e) {
            CawLog.logException(e);
            return null;
        }
    }

    /** The job of a scheduled JobDetail. */
    static CawJobDto toDto(JobDetail job) {
        JobKey key = job.getKey();
        CawJobDto dto = new CawJobDto(key.getGroup(), 0, CawQuartzJob.class);
        dto.setJobName(key.getName());
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Object> entry : job.getJobDataMap().entrySet()) {
            if (!JOB_CLASS.equals(entry.getKey()) && !"cawJobMess".equals(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        // as the job's data is kept in cawjob (JSON), so that a job scheduled now reads it as one restored at a start
        dto.setJsonData(JSON.parseObject(data.toJSONString()));
        dto.setJobMess(job.getJobDataMap().getString("cawJobMess"));
        return dto;
    }

    /** Logs a run of the job in cawjoblog and keeps its next time in cawjob. */
    static void logRun(CawJobDto dto, Date nextTime, CheckMsg msg) {
        MacQuery query = new MacQuery("insert into cawjoblog (jobName, jobGroup, jobTime, pass, message)"
                + " values (:jobName, :jobGroup, :jobTime, :pass, :message);"
                + " update cawjob set lastTime = :jobTime, nextTime = :nextTime where jobName = :jobName");
        query.addParam("jobName", dto.getJobName());
        query.addParam("jobGroup", dto.getJobGroup());
        query.addParam("jobTime", new Date());
        query.addParam("pass", msg == null || msg.isPass());
        query.addParam("message", msg == null ? "" : String.valueOf(msg.getInfo_desc() != null ? msg.getInfo_desc() : msg.getInfo()));
        query.addParam("nextTime", nextTime);
        try {
            CawDs.runUpdate(query);
        } catch (SQLException e) {
            CawLog.logException(e);
        }
    }

    private static int[] parseTime(String time) {
        int[] hms = new int[3];
        if (time != null) {
            String[] parts = time.trim().split(":");
            for (int i = 0; i < parts.length && i < 3; i++) {
                try {
                    hms[i] = Integer.parseInt(parts[i].trim());
                } catch (NumberFormatException e) {
                    hms[i] = 0;
                }
            }
        }
        return hms;
    }

    private static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static Date endOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : CawJobLib.class.getClassLoader();
    }
}
