package com.zaldator.ireport.base;

import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Restores the print formats that ship with the program, from their templates on the class path. */
public class ReportFormatDataRestoreEJB {

    /**
     * Copies the template jrxmlName of a format, which ships in the package packageName, into
     * its own folder under directory and returns the copy's path. A template that doesn't ship
     * gives the path of no file.
     */
    public static String getLoadPath(File directory, String packageName, String formatCode, String jrxmlName) {
        File target = new File(new File(directory, formatCode), jrxmlName);
        String resource = packageName.replace('.', '/') + "/" + jrxmlName;
        try (InputStream in = ReportFormatDataRestoreEJB.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                CawLog.error("ReportFormatDataRestore: no template " + resource);
            } else {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            CawLog.logException(e);
        }
        return target.getPath();
    }
}
