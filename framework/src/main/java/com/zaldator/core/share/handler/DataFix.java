/*
 * Declares only RangeType, the phases that DataFixAdapter.getRange chooses among.
 */
package com.zaldator.core.share.handler;

public interface DataFix {

    public enum RangeType {
        Before_Db_StruFix, After_Db_StruFix, After_Jboss_StartUp, After_Jboss_Sync, After_Jboss_Async;
    }
}
