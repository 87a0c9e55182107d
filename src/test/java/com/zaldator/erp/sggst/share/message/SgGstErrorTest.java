package com.zaldator.erp.sggst.share.message;

import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.message.ICawMsg;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SgGstErrorTest {

    /** The message key is built from the id alone, so every GST error needs an id of its own. */
    @Test
    public void everyGstErrorHasItsOwnMessageKey() {
        Set<String> keys = new HashSet<>();
        ICawMsg[][] all = {GstReturnSettingError.values(), IafGenRecError.values(),
                SgGstAcError.values(), TaxRepGenSettingError.values()};
        for (ICawMsg[] errors : all) {
            for (ICawMsg error : errors) {
                assertTrue(error.getMsgKey(), error.getMsgKey().startsWith("ce01_sggst_"));
                assertTrue(error.getMsgKey(), keys.add(error.getMsgKey()));
            }
        }
    }
}
