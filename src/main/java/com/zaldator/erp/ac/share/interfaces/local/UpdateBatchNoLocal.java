/*
 * Declares no methods, so it only supplies a type name.
 */
package com.zaldator.erp.ac.share.interfaces.local;

public interface UpdateBatchNoLocal {
}
