package com.zaldator.core.ejb.bean.general.gencode;

public class AutoGenCodeEJB {
}
