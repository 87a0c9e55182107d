/*
 * Copies an input stream into a file, and a directory tree into another location, optionally
 * routing each file's content and each created folder through caller-supplied callbacks.
 * copyFolder walks the source tree once and mirrors each entry's relative path under dest.
 * Failures are printed as stack traces instead of being thrown.
 */
package com.zaldator.erp.sho.share;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.Function;

public class FileUtil {
    @Deprecated
    public void copyFile(File tarFile, InputStream input) {
        Preconditions.checkNotNull(tarFile);
        Preconditions.checkNotNull(input);
        if (tarFile.exists()) {
            tarFile.delete();
            try {
                // create new file
                tarFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (OutputStream output = new FileOutputStream(
                tarFile)) {
            ByteStreams.copy(input, output);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void copyFolder(Path src, Path dest) {
        copyFolder(src, dest, null, null);
    }

    public static void copyFolder(Path src, Path dest, Function<Path, InputStream> fileHandler) {
        copyFolder(src, dest, fileHandler, null);
    }

    public static void copyFolder(Path src, Path dest, Function<Path, InputStream> fileHandler, Consumer<Path> folderHandler) {
        try{
            // Files.walk lists a directory before its contents, so each parent exists in dest
            // before its children are created or copied.
            Files.walk(src)
                    .forEach(s -> {
                        try {
                            // Relativizing against src and resolving on dest maps the root itself
                            // to dest, whose parent must already exist.
                            Path d = dest.resolve(src.relativize(s));
                            if (Files.isDirectory(s)) {
                                if (!Files.exists(d)) {
                                    Files.createDirectory(d);
                                }
                                if(folderHandler != null)  folderHandler.accept(d);
                                return;
                            }
                            // The handler supplies replacement content for an existing file, and a
                            // null stream skips that file; without a handler the file is copied
                            // byte for byte.
                            if(fileHandler != null && s.toFile().exists()){
                                try (InputStream input = fileHandler.apply(s)) {
                                    if (input != null) {
                                        Files.copy(input, d, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                }
                            }else {
                                Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING);
                            }
                            } catch (Exception e) {
                        e.printStackTrace();
                    }
                    });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    public static void main(String[] args) {
    }
}
