package com.zaldator.erp.sho.share.sqltable.convertor.dto;

import com.zaldator.erp.sho.share.sqltable.convertor.annotation.SCLookupInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A lookup column while a table is built from objects: its lookup settings and the codes gathered
 * from the rows, to be turned into ids in one call.
 */
public class LookupTypeDto {

    private final SCLookupInfo lookupInfo;

    private final List<String> codes = new ArrayList<>();

    public LookupTypeDto(SCLookupInfo lookupInfo) {
        this.lookupInfo = lookupInfo;
    }

    public SCLookupInfo getLookupInfo() {
        return lookupInfo;
    }

    public List<String> getCodes() {
        return codes;
    }
}
