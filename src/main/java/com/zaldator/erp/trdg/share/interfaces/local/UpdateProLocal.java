/*
 * Declares two abstract update operations that each return a SqlTable and narrow their work with
 * two FilterGroupDto filters and a stock date; the second also takes flags for updating rol and
 * avail values.
 */
package com.zaldator.erp.trdg.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;

import java.util.Date;

public interface UpdateProLocal {

    SqlTable updateProUc(long beIdLong, String status, Date stockDate, FilterGroupDto screenFilter,
                         FilterGroupDto proFilter);

    SqlTable updateProRolAndAvail(long beIdLong, Date stockDate, boolean updateRol,
                                  int definedRol, double dayVar, boolean updateAvail,
                                  int definedAvail, double safeQty, FilterGroupDto screenFilter,
                                  FilterGroupDto refFilter);

}
