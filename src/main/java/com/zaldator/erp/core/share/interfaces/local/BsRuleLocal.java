package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;

import java.util.List;

/**
 * Business rule lookup and checking, by rule type and optionally by business entity.
 */
public interface BsRuleLocal {
    List<BsRuleItem> getBsRules(String ruleType);

    List<BsRuleItem> getBsRules(Long beId, String ruleType);

    CheckMsg chkBsRules(String ruleType, String code, SqlEntity entity);

    /**
     * Shortcut that passes statusId 0 to the full overload, so no specific status is given.
     */
    default boolean checkProbitted(boolean rightEdit, long beId, String roleList, String userList) {
        return checkProbitted(rightEdit, 0, beId, roleList, userList);
    }

    /**
     * Get Probitted Result
     *
     * @param statusId    menu right or statusId
     * @param beId        menu be
     * @param roleIdList  currenct user's role list
     * @param staffIdList currenct user's staff id's list
     * @return current user can edit this data
     */
    boolean checkProbitted(boolean rightEdit, long statusId, long beId, String roleIdList, String staffIdList);
}
