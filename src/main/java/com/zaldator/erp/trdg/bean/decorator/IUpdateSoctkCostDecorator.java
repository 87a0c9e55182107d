/*
 * Two required hooks, named for the steps before a close and before an undo-close, each take beId
 * and a SqlTable and return a CheckMsg.
 */
package com.zaldator.erp.trdg.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;

public interface IUpdateSoctkCostDecorator extends ViewDecorator {

    CheckMsg beforeDoClose(long beId, SqlTable param);

    CheckMsg beforeUnDoClose(long beId,SqlTable param);
}
