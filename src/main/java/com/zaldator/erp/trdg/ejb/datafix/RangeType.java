/*
 * One mutable public static field, null until some code assigns it.
 */
package com.zaldator.erp.trdg.ejb.datafix;

public class RangeType {

    public static Object After_Jboss_StartUp;
}
