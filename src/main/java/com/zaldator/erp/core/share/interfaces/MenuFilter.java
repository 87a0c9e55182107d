/*
 * Serializable filter whose default includes every menu code unless overridden.
 */
package com.zaldator.erp.core.share.interfaces;

import java.io.Serializable;

public interface MenuFilter extends Serializable {
    default boolean isMenuIncluded(String menuCode) {
        return true;
    }
}
