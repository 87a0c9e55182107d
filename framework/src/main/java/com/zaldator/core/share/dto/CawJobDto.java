/*
 * Describes a scheduled job. The constructor fixes the group, derives the name from the group and
 * an id, and stores the job class as its fully qualified name. The job data, a fastjson
 * JSONObject, and the schedule, a TimeScheduleDto, start as empty instances. Only the name,
 * message, data and schedule have setters, so group and class stay as constructed.
 */
package com.zaldator.core.share.dto;

import com.zaldator.core.ejb.job.CawQuartzJob;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A scheduled job: its group and name ("group.id"), the job class that runs it, its data (JSON),
 * the message code of its description and when it runs.
 */
public class CawJobDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobGroup;
    private String jobName;
    private String jobClass;
    private String jobMess = "";
    private JSONObject jsonData = new JSONObject();
    private TimeScheduleDto timeSchedule = new TimeScheduleDto();

    /**
     * For example, group "report" with id 42 gives jobName "report.42". A null jobClass throws
     * NullPointerException at getName.
     */
    public CawJobDto(String jobGroup, long id, Class<? extends CawQuartzJob> jobClass) {
        this.jobGroup = jobGroup;
        this.jobName = jobGroup + "." + id;
        this.jobClass = jobClass.getName();
    }

    public String getJobGroup() {
        return jobGroup;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobClass() {
        return jobClass;
    }

    public String getJobMess() {
        return jobMess;
    }

    public void setJobMess(String jobMess) {
        this.jobMess = jobMess;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public TimeScheduleDto getTimeSchedule() {
        return timeSchedule;
    }

    public void setTimeSchedule(TimeScheduleDto timeSchedule) {
        this.timeSchedule = timeSchedule;
    }
}
