/*
 * Carries no fields or behaviour; its instances differ only by identity.
 */
package com.zaldator.core.share.udflogic;

public class UlUpdateCompDto {
}
