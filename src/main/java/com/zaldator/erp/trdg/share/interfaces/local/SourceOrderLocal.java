package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface SourceOrderLocal {

    /**
     * 更新 source
     * @param beId 公司id
     * @param sourceOrderTable sourceOrderTable
     * @param tranType 交易类型
     * @param tranId 交易id
     * @param lotno 批次号
     * @param proId 产品id
     * @param asAt 日期
     * */
    void updateSourceOrderIdLot(Long beId, SqlTable sourceOrderTable, String tranType, Long tranId, String lotno, String proId, String asAt);

    /**
     *  删除 source 记录
     * @param tranType 交易类型
     * @param tranId 交易id
     * @param beId 公司id
     * */
    void deleteSourceOrderRecord(String tranType, String tranId, Long beId);
}
