package com.zaldator.erp.sho.share.sqltable.convertor.dto;

import com.zaldator.erp.sho.share.sqltable.convertor.annotation.SCLookupInfo;

import java.util.List;

public class LookupTypeDto {

    public LookupTypeDto(SCLookupInfo arg0) {
        throw new UnsupportedOperationException();
    }

    public List<String> getCodes() {
        throw new UnsupportedOperationException();
    }

    public SCLookupInfo getLookupInfo() {
        throw new UnsupportedOperationException();
    }
}
