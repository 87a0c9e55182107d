/*
 * An empty class that declares no fields and no methods.
 */
package com.zaldator.core.share.datashare;

public class DataShareDto {
}
