/*
 * Declares two optional QC hooks, each an empty default so an implementer overrides only what it
 * needs: one takes a FormatCond list, lookup type, index and JSON params; the other takes a row
 * index, EditTable and lookup-result SqlTable.
 */
package com.zaldator.erp.trdg.bean.decorator;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.web.component.edittable.EditTable;

import java.util.List;

public interface IQcDecorator extends ViewDecorator {

    default void addAutoLoadFooterCond(List<FormatCond> appendConds, String lookupType, int index, JSONObject params) {
    }

    default void autoLoadAssignFooter(int rowIndex, EditTable eTable, SqlTable lookupResult, String lookupType, JSONObject params) {

    }

}
