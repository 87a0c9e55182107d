package com.zaldator.core.share.dto.apv;

import com.zaldator.core.share.dto.ge.WatermarkInfo;

import java.util.List;

public class StatusCalcLib {

    public static List<WatermarkInfo> getWmList() {
        throw new UnsupportedOperationException();
    }
}
