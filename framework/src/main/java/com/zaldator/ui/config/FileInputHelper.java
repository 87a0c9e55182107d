/*
 * Empty class with no state or behaviour of its own.
 */
package com.zaldator.ui.config;

public class FileInputHelper {
}
