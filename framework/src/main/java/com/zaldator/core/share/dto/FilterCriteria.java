package com.zaldator.core.share.dto;

import java.io.Serializable;

public class FilterCriteria implements Serializable {
}
