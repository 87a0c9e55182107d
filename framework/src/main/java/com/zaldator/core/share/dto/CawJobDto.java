package com.zaldator.core.share.dto;

import com.zaldator.core.ejb.job.CawQuartzJob;

import com.alibaba.fastjson.JSONObject;

public class CawJobDto {

    private String jobName;
    private String jobGroup;
    private String jobClass;
    private String jobMess;
    private JSONObject jsonData = new JSONObject();
    private TimeScheduleDto timeSchedule;

    public String getJobGroup() {
        return jobGroup;
    }

    public String getJobMess() {
        return jobMess;
    }

    public CawJobDto(String arg0, long arg1, Class<? extends CawQuartzJob> arg2) {
        this.jobGroup = arg0;
        this.jobName = arg0 + "." + arg1;
        this.jobClass = arg2.getName();
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobMess(String arg0) {
        this.jobMess = arg0;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject arg0) {
        this.jsonData = arg0;
    }

    public void setJobName(String arg0) {
        this.jobName = arg0;
    }

    public TimeScheduleDto getTimeSchedule() {
        return timeSchedule;
    }

    public String getJobName() {
        return jobName;
    }

    public void setTimeSchedule(TimeScheduleDto arg0) {
        this.timeSchedule = arg0;
    }
}
