/*
 * Adds nothing to DataObjectBaseDto and gives that same shape a second type name.
 */
package com.zaldator.core.share.dataobject.dto;

public class ModuleObjectDto extends DataObjectBaseDto {
}
