package com.zaldator.core.share.dto;

import com.zaldator.core.ejb.job.CawQuartzJob;

import com.alibaba.fastjson.JSONObject;

public class CawJobDto {

    public CawJobDto(String arg0, long arg1, Class<? extends CawQuartzJob> arg2) {
        throw new UnsupportedOperationException();
    }

    public String getJobClass() {
        throw new UnsupportedOperationException();
    }

    public void setJobMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public JSONObject getJsonData() {
        throw new UnsupportedOperationException();
    }

    public void setJsonData(JSONObject arg0) {
        throw new UnsupportedOperationException();
    }

    public void setJobName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public TimeScheduleDto getTimeSchedule() {
        throw new UnsupportedOperationException();
    }

    public String getJobName() {
        throw new UnsupportedOperationException();
    }

    public void setTimeSchedule(TimeScheduleDto arg0) {
        throw new UnsupportedOperationException();
    }
}
