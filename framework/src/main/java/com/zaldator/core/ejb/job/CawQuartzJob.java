package com.zaldator.core.ejb.job;

import com.zaldator.CawContext;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.logging.CawLog;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * A job of the program, run by the Quartz scheduler that CawJobLib keeps: doExecute does the work
 * and returns null, or a CheckMsg that says what failed. Each run is logged in cawjoblog.
 */
public abstract class CawQuartzJob implements Job {

    @Override
    public void execute(JobExecutionContext context) {
        CawJobDto dto = CawJobLib.toDto(context.getJobDetail());
        CheckMsg msg;
        try {
            msg = doExecute(context, dto);
        } catch (Exception e) {
            CawLog.logException(e);
            msg = CheckMsgLib.createExcepMsg(e, dto.getJobName());
        } finally {
            CawContext.clearUser();
        }
        CawJobLib.logRun(dto, context.getNextFireTime(), msg);
    }

    protected abstract CheckMsg doExecute(JobExecutionContext context, CawJobDto dto) throws Exception;
}
