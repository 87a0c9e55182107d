package com.zaldator.core.ejb.eao.bean.search;

public class SearchSlave {
}
