/*
 * Declares two boolean checks: one over a field name and a formula, the other over a single int
 * id.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface AICodeConfigLocal {
    boolean chkAiCodeUsed(String fieldName, String formula);

    boolean chkAiCodeDependData(int acGrpId);
}
