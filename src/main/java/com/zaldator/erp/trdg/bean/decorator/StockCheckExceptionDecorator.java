package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;

import java.util.Map;

/**
 * Lets a module choose which fields are exported for stock-check exceptions.
 */
public interface StockCheckExceptionDecorator extends ViewDecorator {

    /**
     *自定义导出字段
     * @param message 检查信息
     * @param exceptionResultTable 异常数据
     * @return 返回自定义导出字段
     */
    Map<String,String> getExportMap(CheckMsg message, SqlTable exceptionResultTable);
}
