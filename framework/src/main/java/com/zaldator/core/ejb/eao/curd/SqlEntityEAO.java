package com.zaldator.core.ejb.eao.curd;

public class SqlEntityEAO {
}
