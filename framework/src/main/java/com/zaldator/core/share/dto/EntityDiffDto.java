package com.zaldator.core.share.dto;

import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.search.StLookupDto;
import java.io.Serializable;

/** A difference between two versions of a record: a row added, deleted or a value changed, where (locator), the other version's value and, for a lookup column, its code and description. */
public class EntityDiffDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private DiffMode diffMode;
    private MsgLocator locator;
    private Object value;
    private StLookupDto descValue;

    public enum DiffMode {
        ADD, DEL, MOD;
    }

    public DiffMode getDiffMode() {
        return diffMode;
    }

    public void setDiffMode(DiffMode diffMode) {
        this.diffMode = diffMode;
    }

    public MsgLocator getLocator() {
        return locator;
    }

    public void setLocator(MsgLocator locator) {
        this.locator = locator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public StLookupDto getDescValue() {
        return descValue;
    }

    public void setDescValue(StLookupDto descValue) {
        this.descValue = descValue;
    }

}
