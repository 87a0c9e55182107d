package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.core.share.data.SqlTable;

/**
 * No-op base implementation; subclasses override only the hook they need.
 */
public class TransactionDecorator implements ITransactionDecorator {
     /**
     * before assign discount to main
     *
     * @param lookupTable lookup result
     */
    @Override
    public void beforeAssignDisc(SqlTable lookupTable) {
    }

    /**
     * after assign discount to main
     */
    @Override
    public void afterAssignDisc() {
    }
}
