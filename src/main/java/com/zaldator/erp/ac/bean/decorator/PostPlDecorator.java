/*
 * Optional hooks a view can implement around voucher generation and its saved settings. Every
 * method is a no-op or null-returning default, so implementors override only what they need.
 */
package com.zaldator.erp.ac.bean.decorator;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.web.ActionMessage;

public interface PostPlDecorator extends ViewDecorator {

    default void addGenVoucherParam(JSONObject jsonObj){
    }

    /**
     * The row-aware check delegates to the deprecated no-argument form. Implementations that
     * override only that older form still take effect. A null result means no objection.
     */
    default ActionMessage beforeGenVoucherCheck(int rowNo){
        return beforeGenVoucherCheck();
    }

    @Deprecated
    default ActionMessage beforeGenVoucherCheck(){
        return null;
    }

    default void addSaveSetting(JSONObject option){
    }

    default void addLoadSetting(JSONObject option){
    }
}
