/*
 * Converts text between plain lines and a chain of Java string literals. Decorated output turns
 * lines ab and cd into "ab" + "\n" + "cd" + "\n" + "" on one line. Plain output reverses this by
 * writing each quoted segment's text and a line break for each segment holding \n. Both go through
 * genText, which reads input.txt and writes result.txt unless a folder and file name are given.
 */
package com.zaldator.erp.sho.share.debug;

import com.google.common.base.Charsets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportUtil {
    static final Path defaultSrcPath = Paths.get("D:\\dp", "input.txt");
    static final Path defaultTarPath = Paths.get("D:\\dp", "result.txt");

    public static void main(String[] args) throws IOException {
        genPlainText();
    }

    public static void genDecoratedText() throws IOException {
        genText(false, null, null, null);
    }

    public static void genPlainText() throws IOException {
        genText(true, null, null, null);
    }

    public static void genText(boolean genPlain, String path, String fileName, String output) throws IOException {
        Path srcPath = null;
        Path tarPath = null;

        // Custom paths are used only when path and fileName are both set; output is then resolved
        // inside path.
        if (path != null && fileName != null) {
            srcPath = Paths.get(path, fileName);
            tarPath = Paths.get(path, output);
        } else {
            srcPath = defaultSrcPath;
            tarPath = defaultTarPath;
        }

        // The target is removed and reopened before the source is read, so a failed read leaves an
        // empty result file.
        File file = null;
        if (tarPath.toFile().exists()) {
            tarPath.toFile().delete();
        }
        file = new File(tarPath.toUri());
        BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()));
        try {

        List<String> arrays = Files.readAllLines(srcPath, Charsets.UTF_8);

        if (genPlain) {
            for (String line : arrays) {
                // The lazy match pairs quotes from left to right, one segment per pair. A segment
                // containing backslash-n anywhere becomes a line break, and its other text is
                // dropped.
                Pattern p1 = Pattern.compile("\"(.*?)\"");
                Matcher m = p1.matcher(line);
                while (m.find()) {
                    String value = m.group().replaceAll("\"", "");
                    if (value.contains("\\n")) {
                        writer.newLine();
                    } else {
                        writer.write(value);
                    }
                }
            }
        } else {
            for (String line : arrays) {
                writer.write("\"" + line + "\"" + " + " + "\"\\n\"" + " + ");
            }
            writer.write("\"\"");
        }

        } finally {
            writer.close();
        }
        System.out.println("file generated : " + file.getAbsolutePath());

    }
}
