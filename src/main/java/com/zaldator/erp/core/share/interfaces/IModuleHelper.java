/*
 * Abstract accessors for a string-keyed Serializable variable store, main and footer tables with
 * their names, a module, a beId, a decimal count and a coaSetId.
 */
package com.zaldator.erp.core.share.interfaces;

import com.zaldator.core.share.data.SqlTable;

import java.io.Serializable;

public interface IModuleHelper {

    void setVariable(String key, Serializable value);

    Serializable getVariable(String key);

    SqlTable getMainData();

    String getMTName();

    SqlTable getMainFooter();

    String getFTName();

    String getModule();

    long getBeId();

    int getAmtDecimal();

    /**
     * Returns boxed Long, so it can be null, unlike the primitive getBeId.
     */
    Long getCoaSetId();
}
