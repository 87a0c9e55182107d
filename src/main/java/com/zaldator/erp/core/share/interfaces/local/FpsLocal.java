/*
 * Per-entity FPS payment helpers that build content and QR-code strings, check whether an offline
 * setting is used, and initialise payment info.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;

public interface FpsLocal {

    String genFPSContent(String identity, long beId, long uId);

    String genFPSQrCode(String identity, SqlTable pmData, double amount, SqlTable billData);

    boolean checkFpsOffSettingUsed(long beId);

    void initPmInfo(long beId);
}
