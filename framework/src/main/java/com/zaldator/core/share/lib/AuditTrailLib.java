package com.zaldator.core.share.lib;

import com.zaldator.core.share.dto.AuditTrailData;

import java.util.List;

public class AuditTrailLib {

    public static void addAuditTrail(List<AuditTrailData> datas) {
        throw new UnsupportedOperationException();
    }
}
