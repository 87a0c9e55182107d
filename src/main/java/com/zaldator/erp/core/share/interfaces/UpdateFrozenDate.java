/*
 * Serializable pair of hooks: by default beforeUpdateFrozen returns an empty string and
 * afterUpdateFrozen does nothing.
 */
package com.zaldator.erp.core.share.interfaces;

import java.io.Serializable;
import java.util.Date;

public interface UpdateFrozenDate extends Serializable {

    default String beforeUpdateFrozen(Long beId, Long frozenTypeId, Date newDate) { return ""; }

    default void afterUpdateFrozen(Long beId, Long frozenTypeId, Date newDate) { }

}
