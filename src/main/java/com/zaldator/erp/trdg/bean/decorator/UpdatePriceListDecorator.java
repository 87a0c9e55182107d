/*
 * Optional price-list hooks, all empty by default: after a product SqlTable loads, before a
 * price-list row is saved along with its main entity and both row indexes, after uplBeId changes,
 * and around saving JSON settings.
 */
package com.zaldator.erp.trdg.bean.decorator;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.ViewDecorator;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;

public interface UpdatePriceListDecorator extends ViewDecorator {

    default void afterLoadProductList(SqlTable sqlTable){};

    default void beforeSavePriceList(SqlEntity main, int mainRowIndex, SqlTable priceList, int priceListRowIndex){};

    default void afterUplBEChanged(long uplBeId){}

    default void beforeSaveSetting(JSONObject jsonObject){};

    default void afterSaveSetting(JSONObject jsonObject){};
}
