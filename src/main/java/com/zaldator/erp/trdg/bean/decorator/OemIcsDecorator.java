/*
 * Optional hooks with empty defaults around process-footer updates, main-footer calculation, and
 * OEM data loading; the last receives the OEM source id, quantity ratio, source currency id and
 * source rate.
 */
package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;

public interface OemIcsDecorator extends ViewDecorator {

    /**
     * 在更新流程单流程子表前
     */
    default void beforUpdateProcessFooterTable(boolean needDelete){};

    /**
     * 在更新流程单隐藏字段如供货商 表前
     */
    default void beforeResetShowProcessFooterTable(){};

    /**
     * after calculate main and update
     */
    default void after_calc_main_uc(SqlTable mainfooter, int rowIndex, boolean needUpdateSubFooter) {
    }

    default void after_load_oem_data(long oemSourceId, double qtyRatio, long sourceCurId, double sourceRate) {
    }
}
