package com.zaldator.core.share.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Files and folders of the program's own data.
 */
public class FileLib {

    public static File createJavaFile(String path) {
        return new File(path);
    }

    public static File createJavaFile(Object parent, String child) {
        return new File(String.valueOf(parent), child);
    }

    /** Makes the folder and its parents when missing. */
    public static void createFolder(String path) {
        new File(path).mkdirs();
    }

    /** A new empty temporary file; the extension may be given with or without its dot. */
    public static File createTempFile(String prefix, Object extension) {
        String ext = extension == null ? "" : extension.toString();
        if (!ext.isEmpty() && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        try {
            return File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the stream to the file, replacing it, and closes the stream. */
    public static void writeStream(InputStream in, File file) {
        try (InputStream input = in) {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyFile(InputStream in, String path) {
        writeStream(in, new File(path));
    }

    public static byte[] getBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** The file name for a download header: UTF-8 URL-encoded, spaces as %20. */
    public static String encodeFileName(String fileName) {
        return URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
