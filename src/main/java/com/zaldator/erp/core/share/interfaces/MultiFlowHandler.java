/*
 * Single abstract run taking two SqlEntity values and returning a CheckMsg.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

public interface MultiFlowHandler {

    CheckMsg run(SqlEntity source, SqlEntity sourceFilter);

}
