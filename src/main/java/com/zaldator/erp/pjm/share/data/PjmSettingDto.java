/*
 * An empty data class with no fields or methods, so its instances carry no state.
 */
package com.zaldator.erp.pjm.share.data;

public class PjmSettingDto {
}
