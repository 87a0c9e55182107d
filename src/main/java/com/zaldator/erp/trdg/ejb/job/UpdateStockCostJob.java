/*
 * Quartz job that reads the "id" entry from the merged job data map, converts it to a long and
 * passes it to the cost bean's runJob. The job returns that call's check message as its result.
 */
package com.zaldator.erp.trdg.ejb.job;

import com.zaldator.core.ejb.job.CawQuartzJob;
import com.zaldator.core.share.dto.CawJobDto;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.trdg.share.interfaces.local.CostLocal;
import com.zaldator.erp.trdg.share.lib.TrdgEJBLib;

import org.quartz.JobExecutionContext;

/**
 * 定時建立及更新庫存成本
 */
public class UpdateStockCostJob extends CawQuartzJob {

    public static String JOBGROUP = "trdgCostSchedule";

    @Override
    protected CheckMsg doExecute(JobExecutionContext context, CawJobDto jobDto) throws Exception {
        // 獲取定時任務的參數
        long id = ConvertLib.toLong(context.getMergedJobDataMap().get("id"));

        CostLocal costEJB = TrdgEJBLib.getCostEJB();
        // When no cost bean is obtained, the job skips the run and returns null instead of a check
        // message.
        if (costEJB != null) {
            return costEJB.runJob(id, false);
        }

        return null;
    }

}
