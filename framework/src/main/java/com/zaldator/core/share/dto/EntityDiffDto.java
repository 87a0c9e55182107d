package com.zaldator.core.share.dto;

import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupDto;

public class EntityDiffDto {

    public StLookupDto getDescValue() {
        throw new UnsupportedOperationException();
    }

    public MsgLocator getLocator() {
        throw new UnsupportedOperationException();
    }

    public Object getValue() {
        throw new UnsupportedOperationException();
    }

    public EntityDiffDto.DiffMode getDiffMode() {
        throw new UnsupportedOperationException();
    }

    public enum DiffMode {
        ADD, DEL, MOD;
    }
}
