package com.zaldator.core.share.dataobject.dto;

import com.zaldator.core.share.datashare.DsBaseDto;

/**
 * The records of a module exported or installed as a data object: the same as what is shared
 * between business entities (DsBaseDto).
 */
public class DataObjectBaseDto extends DsBaseDto {

    private static final long serialVersionUID = 1L;
}
