/*
 * Rebuilds the scheduled reminder-mail jobs for opportunity contact reminders as a data fix that
 * runs before the database structure fix. run finds the daily "ce01.crm.oppremindermail" jobs and
 * loads the reminders their names point to, together with the reminder users. For each unsent
 * reminder it builds a one-time CawJobDto carrying recipients and localized text, and it writes
 * that job through saveJob. The jobs of sent reminders are deleted instead. saveJob keeps an
 * existing job whose schedule and JSON are unchanged, and otherwise removes the old job with
 * deleteJob and inserts a new row.
 */
package com.zaldator.erp.crm.ejb.datafix;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.job.CawJobLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.dto.TimeScheduleDto;
import com.zaldator.core.share.handler.DataFix;
import com.zaldator.core.share.handler.DataFixAdapter;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.DatePart;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.mess.MessInfo;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.mess.MyMessLang;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.crm.ejb.bean.OppReminderMailJob;
import com.zaldator.logging.CawLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrmoppCawjobDataFix extends DataFixAdapter {

    /**
     * Used by saveJob both to get an empty cawjob table and to insert the new row.
     */
    SqlTableCurdEAO stEAO = new SqlTableCurdEAO();

    @Override
    public DataFix.RangeType getRange() {
        // Tells the data-fix framework to run this fix in the Before_Db_StruFix range.
        return DataFix.RangeType.Before_Db_StruFix;
    }

    public int run() {
        // Returns the number of reminder rows found, including sent ones, or -1 if anything
        // throws.
        int count = 0;
        try {
            // per day job template
            StringBuilder sb = new StringBuilder();
            // The prefix "ce01.crm.oppremindermail." is 25 characters long, so substring from 26
            // yields the numeric suffix. For example, "ce01.crm.oppremindermail.42" gives "42".
            // group_concat joins the suffixes into a list such as "42,57".
            sb.append(" select group_concat(substring(jobName, 26) separator ',') as idList from cawjob");
            sb.append(" where jobGroup = 'ce01.crm.oppremindermail'");
            // Only jobs whose name ends in digits and whose cron fires daily at midnight are
            // selected.
            sb.append(" and jobName regexp 'ce01.crm.oppremindermail.[0-9]+$' and cronExpression = '0 0 0 */1 * ?'");

            SqlTable chkTable = CawDs.getSqlResult(sb.toString());
            // An aggregate query returns one row even when nothing matches, and in that case
            // idList is null: there is then nothing to rebuild.
            if (chkTable != null && chkTable.size() > 0 && !StringLib.isEmpty(chkTable.getValueStr(1, "idList"))) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(" select * from crmoppcontactreminder where id in (");
                // The suffixes are used as crmoppcontactreminder ids.
                sb2.append(chkTable.getValueStr(1, "idList"));
                sb2.append(");");

                SqlTable crmoppcontactreminder = CawDs.getSqlResult(sb2.toString());
                if (crmoppcontactreminder != null && crmoppcontactreminder.size() > 0) {
                    count += crmoppcontactreminder.size();

                    // Distinct header ids let all reminder users be fetched in one query. Zero ids
                    // are left out, and if none remain, crmoppreminderuser stays null and no
                    // recipients are found.
                    SqlTable hidTable = MacSqlTableLib.selectDistinctTable(crmoppcontactreminder, "hId");

                    String idList = "";
                    for (int i = 1; i <= hidTable.size(); i++) {
                        if (hidTable.getLong(i, "hId") != 0) {
                            idList += (idList.isEmpty() ? "" : ",") + hidTable.getLong(i, "hId");
                        }
                    }
                    SqlTable crmoppreminderuser = null;
                    if (!idList.isEmpty()) {
                        crmoppreminderuser = CawDs.getSqlResult("select * from crmoppreminderuser where hId in (" + idList + ");");
                    }

                    // ids of sent reminders whose jobs are deleted
                    String delJobList = "";
                    // recreate job
                    for (int i = 1; i <= crmoppcontactreminder.size(); i++) {
                        // A sent reminder gets no new job. Its id is collected so that its old job
                        // is deleted below.
                        if (crmoppcontactreminder.getBoolean(i, "sent")) {
                            delJobList += (delJobList.isEmpty() ? "" : ",") + crmoppcontactreminder.getLong(i, "id");
                            continue;
                        }

                        CawJobDto dto = new CawJobDto(OppReminderMailJob.JOBGROUP, crmoppcontactreminder.getLong(i, "id"), OppReminderMailJob.class);
                        // schedule
                        TimeScheduleDto timeSchedule = new TimeScheduleDto();
                        // The job runs once, at the reminder's rDate combined with its rTime.
                        timeSchedule.setOnceDate((Date) crmoppcontactreminder.getValue(i, "rDate"));
                        timeSchedule.setOnceTime(DateLib.timeToString(DateLib.createDate(crmoppcontactreminder.getValueStr(i, "rDate"), crmoppcontactreminder.getString(i, "rTime"))));
                        timeSchedule.setOccurs("once");

                        List<String> mailReceiverList = new ArrayList<String>();
                        List<String> sysAlertReceiverList = new ArrayList<String>();

                        String footerKey = crmoppcontactreminder.getString(i, "footerKey");
                        if (crmoppreminderuser != null && crmoppreminderuser.size() > 0) {
                            for (int j = 1; j <= crmoppreminderuser.size(); j++) {
                                // A user row belongs to this reminder when both the header id and
                                // the footerKey match.
                                if (crmoppcontactreminder.getLong(i, "hId") == crmoppreminderuser.getLong(j, "hId") &&
                                        footerKey.equals(crmoppreminderuser.getString(j, "footerKey"))) {
                                    if(!crmoppreminderuser.getString(j, "email").isEmpty() && !crmoppreminderuser.getString(j, "email").equals("")
                                            && crmoppreminderuser.getBoolean(j, "isEMailReminder")){
                                        //Email ID is not empty and Email reminder checkbox is ticked
                                        mailReceiverList.add(crmoppreminderuser.getString(j, "email"));
                                    }
                                    // Only internal users with a non-zero user id and the
                                    // system-reminder flag set get a system alert. Their ids are
                                    // stored as strings.
                                    if(crmoppreminderuser.getBoolean(j, "isSysReminder") && !crmoppreminderuser.getBoolean(j, "isExtUser")
                                            && crmoppreminderuser.getLong(j,"userId") != 0L){
                                        //System Reminder checkbox is ticked and is not external user, checking user ID is not null
                                        sysAlertReceiverList.add(crmoppreminderuser.getLong(j, "userId")+"");
                                    }
                                }
                            }
                        }


                        // other info json
                        JSONObject jsonData = new JSONObject();

                        MessInfo info = MessLib.getMessInfo();
                        // The language key falls back to the default language and is replaced only
                        // when the reminder has a non-zero langId.
                        String langKey = info.getDefLangKey();
                        MyMessLang lang = null;
                        String i18nFieldString = crmoppcontactreminder.getString(i, "i18nField");

                        JSONObject i18nField = JSONObject.parseObject(i18nFieldString);

                        // get default data
                        if (crmoppcontactreminder.getLong(i, "langId") != 0) {
                            lang = info.getLang(crmoppcontactreminder.getLong(i, "langId"));
                            langKey = lang.getKey();
                        }

                        String dataDesc = crmoppcontactreminder.getString(i, "desc");
                        String dataSubject = crmoppcontactreminder.getString(i, "subject");

                        // Translations are looked up under keys such as "desc_en" or "subject_en"
                        // for langKey "en". A missing key keeps the plain column value.
                        if (i18nField != null) {
                            if (i18nField.containsKey("desc_" + langKey))
                                dataDesc = i18nField.getString("desc_" + langKey);
                            if (i18nField.containsKey("subject_" + langKey))
                                dataSubject = i18nField.getString("subject_" + langKey);
                        }

                        // This JSON is the job's payload. saveJob also compares it to the stored
                        // JSON to decide whether the job changed.
                        jsonData.put("desc", dataDesc);
                        jsonData.put("subject", dataSubject);
                        jsonData.put("langId", crmoppcontactreminder.getLong(i, "langId"));
                        jsonData.put("eDate", crmoppcontactreminder.getValue(i, "eDate"));
                        jsonData.put("rDate", crmoppcontactreminder.getValue(i, "rDate"));
                        jsonData.put("mailReceiverList", mailReceiverList);
                        jsonData.put("sysAlertReceiverList", sysAlertReceiverList);
                        jsonData.put("maincrmoppId", crmoppcontactreminder.getLong(i, "hId"));
                        jsonData.put("crmoppcontactreminderId", crmoppcontactreminder.getLong(i, "id"));


                        dto.setTimeSchedule(timeSchedule);
                        dto.setJobMess("oppremindermail");

                        dto.setJsonData(jsonData);

                        //additional data
                        JSONObject dataJSONObject = new JSONObject();
                        dataJSONObject.put("action", "action");


                        // The returned id is ignored, so a job that saveJob rejects with 0 goes
                        // unnoticed here.
                        this.saveJob(dto);
                    }

                    // delete temperary job(sent)
                    if (!delJobList.isEmpty()) {
                        // Uses the same group and name pattern as the search, restricted to the
                        // suffixes of sent reminders.
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(" delete from cawjob");
                        sb3.append(" where jobGroup = 'ce01.crm.oppremindermail'");
                        sb3.append(" and jobName regexp 'ce01.crm.oppremindermail.[0-9]+$'");
                        sb3.append(" and substring(jobName, 26) in (").append(delJobList).append(");");

                        CawDs.getSqlResult(sb3.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Statements already executed are not undone. The caller only sees -1.
            CawLog.error(e);
            count = -1;
        }
        return count;
    }


    // create cawjob
    public long saveJob(CawJobDto job) {
        // validate job
        String jobName = job.getJobName();
        // A return value of 0 means nothing was saved: no name, no class, no schedule, or invalid
        // dates.
        if (StringLib.isEmpty(jobName)) return 0L;

        String jobClassStr = job.getJobClass();
        if (StringLib.isEmpty(jobClassStr)) return 0L;

        if (job.getTimeSchedule() == null) return 0L;

        // delete old job
        String sql = "select * from cawjob where jobName = :jobName";
        MacQuery query = new MacQuery(sql);
        query.addParam("jobName", jobName);

        SqlTable jobTable = CawDs.getSqlResult(query);
        // An existing job with the same cron expression and identical JSON text is kept, and its
        // id is returned. Any difference deletes it so it can be recreated.
        if (jobTable != null && jobTable.size() > 0) {
            String cronE = CawJobLib.genCronExpression(job.getTimeSchedule());
            String oldSch = jobTable.getString(1, "cronExpression");
            if (oldSch != null && oldSch.equals(cronE)) {
                String oldJson = jobTable.getString(1, "jsonData");
                if (oldJson == null) oldJson = "";
                if (oldJson.equals(job.getJsonData().toJSONString())) {
                    CawLog.info("cawJob: " + jobName + " no change!");
                    return jobTable.getLong(1, "id");
                }
            }
            deleteJob(jobName);
        }


        // prepare save job
        Date nextTime = null;
        Date startTime = null;
        Date endTime = null;

        // check once date
        if (StringLib.isEqual(job.getTimeSchedule().getOccurs(), "once")) {
            // For a one-time job, start, end and next run are all the same moment built from the
            // date and time.
            String date = DateLib.dateToString(job.getTimeSchedule().getOnceDate());
            if (date == null) return 0L;
            String time = job.getTimeSchedule().getOnceTime();
            if (time == null) return 0L;
            nextTime = DateLib.createDate(date, time);
            startTime = nextTime;
            endTime = nextTime;
        } else {
            // startDate
            startTime = DateLib.toStartTime(job.getTimeSchedule().getStartDate());

            // endDate
            if (!job.getTimeSchedule().isNoEndDate()) {
                endTime = DateLib.toEndTime(job.getTimeSchedule().getEndDate());
            } else {
                // With no end date, the DTO's end date is set to the maximum date, which also
                // changes the caller's schedule object.
                job.getTimeSchedule().setEndDate(DateLib.getMaxDate());
                endTime = job.getTimeSchedule().getEndDate();
            }

            // nextTime
            nextTime = CawJobLib.getNextTime(job, null);

            // check
            if (DateLib.dateDiff(startTime, endTime, DatePart.Day) < 0) return 0L;
            // Together with the start/end check above, this rejects a schedule whose end day lies
            // before its start or its next run day.
            if (DateLib.dateDiff(nextTime, endTime, DatePart.Day) < 0) return 0L;
        }

        // Also catches a one-time date and time that createDate could not combine.
        if (nextTime == null) return 0L;


        // save job
        jobTable = stEAO.getEmptyTable("cawjob");

        // The table has a single row, so row 1 receives the DTO fields and then the computed
        // times.
        jobTable.addRow();
        CawJobLib.setDtoToTable(jobTable, 1, job);
        jobTable.setObject(1, "startTime", startTime);
        jobTable.setObject(1, "endTime", endTime);
        jobTable.setObject(1, "nextTime", nextTime);

        StUpdateParam param = new StUpdateParam();
        param.setData(jobTable);
        param.setTableName("cawjob");
        try {
            // Returns the id from save. A SQLException is logged and turned into 0.
            return stEAO.save(param);
        } catch (SQLException e) {
            CawLog.logException(e);
            return 0L;
        }
    }

    // delete cawjob
    public void deleteJob(String jobName) {
        String sql = "select id from cawjob where jobName = :jobName";
        MacQuery query = new MacQuery(sql);
        query.addParam("jobName", jobName);
        query.setPrintSql(false);

        SqlTable jobTable = CawDs.getSqlResult(query);
        // Returning early when no row matches avoids running the mirror insert and delete for
        // nothing.
        if (jobTable == null || jobTable.size() == 0) return;   // job not exist

        // copy the row to its mirror table, then delete it from cawjob
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append(EntityLib.getInsertMirSql("cawjob", " jobName=:jobName "));
        sqlSb.append(" delete A from cawjob A where A.jobName = :jobName ; ");

        query = new MacQuery(sqlSb.toString());
        query.addParam("jobName", jobName);

        // Both statements run in one call, so the row is copied before it is removed.
        CawDs.getSqlResult(query);

    }
}
