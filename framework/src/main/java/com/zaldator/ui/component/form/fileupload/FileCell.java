/*
 * Empty serializable type with no fields or methods of its own.
 */
package com.zaldator.ui.component.form.fileupload;

import java.io.Serializable;

public class FileCell implements Serializable {
}
