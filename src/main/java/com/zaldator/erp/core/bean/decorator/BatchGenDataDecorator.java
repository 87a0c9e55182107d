/*
 * View decorator whose implementations must provide afterLoadData, which receives the working
 * header table.
 */
package com.zaldator.erp.core.bean.decorator;

import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;

public interface BatchGenDataDecorator extends ViewDecorator {
  void afterLoadData(SqlTable workingHeader);
}
