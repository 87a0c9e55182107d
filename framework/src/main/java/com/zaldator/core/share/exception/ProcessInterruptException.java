/*
 * An unchecked exception type with no fields or constructors of its own.
 */
package com.zaldator.core.share.exception;

public class ProcessInterruptException extends RuntimeException {
}
