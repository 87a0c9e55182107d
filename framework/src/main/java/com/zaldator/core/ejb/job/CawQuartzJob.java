package com.zaldator.core.ejb.job;

import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.message.CheckMsg;

import org.quartz.JobExecutionContext;

public class CawQuartzJob {

    protected CheckMsg doExecute(JobExecutionContext arg0, CawJobDto arg1) throws Exception {
        throw new UnsupportedOperationException();
    }
}
