/*
 * Contract for account-tree work on one chart-of-accounts set: saving a tree from a SqlTable under
 * access rights, and regenerating the tree.
 */
package com.zaldator.erp.core.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.ge.AccessRightDto;

import java.util.Map;

public interface AccountTreeLocal {

    Map<String, String> saveTree(long coaSetId, SqlTable sqlTable, Map<Integer, AccessRightDto> accessRightMap);

    void reGenAccTree(long coaSetId);

    void reGenSubAccDescCn(long coaSetId, long fromAcc);
}
