/*
 * Declares no members, so implementing it adds no required methods.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

public interface OemLocal {
}
