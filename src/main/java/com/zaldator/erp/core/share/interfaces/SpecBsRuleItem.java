/*
 * The default returns null, not an empty list, so callers must null-check before iterating.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.erp.core.share.meta.bsrule.BsRuleItem;

import java.util.List;

/**
 * 操作流程自定義
 */
public interface SpecBsRuleItem {

    default List<BsRuleItem> getSpecBsRuleItem(Long beId, String fromModule) {
        return null;
    }

}
