package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;

/**
 * Discount-assignment callbacks with no defaults; every implementor must supply both methods.
 */
public interface ITransactionDecorator extends ViewDecorator {
    /**
     * before assign discount to main
     *
     * @param lookupTable lookup result
     */
    void beforeAssignDisc(SqlTable lookupTable);

    /**
     * after assign discount to main
     */
    void afterAssignDisc();
}
