/*
 * Local bean contract reached through PrqEJBLib.getPrqEJB; loadMrpPro reads its options from a
 * PrqDto, and getPrqFooter pages its result by startRow and pageSize.
 */
package com.zaldator.erp.prq.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.erp.prq.share.entity.PrqDto;

import java.util.List;

public interface PrqLocal {
    List<SqlTable> loadMrpPro(long ownerId, PrqDto prqDto);

    SqlTable loadPrqResultOutQty(String demandArgs);

    List<SqlTable> getPrqFooter(long startDate, long endDate, String sql, SqlTable result, long alloId,
                                long issId, String filter, long ownerId, String moduleName, int startRow, int pageSize);
}
