/*
 * Declares a checker class that has no members.
 */
package com.zaldator.erp.consign.ejb.checker;

public class ConsignStockChecker {
}
