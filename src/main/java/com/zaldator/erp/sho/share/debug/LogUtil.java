/*
 * Pulls one user's lines out of collected logs and writes them, without keep-alive lines, to
 * output.log in a fixed folder. With isMMA set, extractForUser gunzips the zip entries ending in
 * "000.gz" into rawoutputPath.log. filterAndSortFileContent then filters that file and orders its
 * lines by the timestamp that getTimeString cuts out and parseTime reads. With isMMA cleared, the
 * filter is applied to lines read from logpath itself and no sort is done.
 */
package com.zaldator.erp.sho.share.debug;

import com.google.common.base.Charsets;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.erp.sho.share.SHOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class LogUtil {

    /**
     * parse reads only as many leading characters as this pattern needs and ignores the rest, so
     * the 24th character that getTimeString takes has no effect.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);


    static final Path logpath = Paths.get("D:\\ce01log", "");
    static final String zipFilePathStr = "D:\\ce01log\\262efa8b-1489-4547-be6e-d6c66e658e6b.zip";
    static final Path rawoutputPath = Paths.get("D:\\ce01log", "rawoutputPath.log");
    static final Path outputPath = Paths.get("D:\\ce01log", "output.log");

    static String defaultUserKey = "{7300322O127001O12}";
    static boolean isMMA = true;

    public static void main(String[] args) throws IOException {
        extractForUser("mOtC7T73323967757251O438", null);
    }

    /**
     * A null userKey keeps every line except keep-alive ones. The zipFilePathStr parameter shadows
     * the static field of the same name, so the field is not read here. Passing null makes the
     * method search logpath instead.
     */
    public static void extractForUser(String userKey, String zipFilePathStr) throws IOException {
        Predicate<String> filter;
        if (!isMMA) {
            filter = (str) -> (userKey == null || str.contains(userKey)) && !str.contains("Keep Session Alive");
            filterAndSortFileContent(logpath, outputPath, filter, null);
        } else {
            if (zipFilePathStr == null) {
                // Walks logpath recursively, following links, and takes the first .zip met in walk
                // order. When none is found the path stays null and the method stops with an
                // error.
                List<Path> list = Files.walk(logpath, FileVisitOption.FOLLOW_LINKS).filter((val) -> val.toFile().getName().endsWith(".zip")).collect(Collectors.toList());
                if (SHOUtil.hasData(list)) {
                    zipFilePathStr = list.get(0).toFile().getPath();
                }
            }
            if (zipFilePathStr == null) {
                SHOUtil.error("zip file is NOT existed;");
                return;
            }
            try (ZipFile zipfile = new ZipFile(zipFilePathStr)) {
                File rawfile = null;
                if (rawoutputPath.toFile().exists()) {
                    rawoutputPath.toFile().delete();
                }
                rawfile = new File(rawoutputPath.toUri());
                BufferedWriter writer = Files.newBufferedWriter(Paths.get(rawfile.toURI()));
                // concatenate the lines of every gzipped entry ending in "000.gz" into the raw output file
                zipfile.stream().forEach(entry -> {
                    InputStream input = null;
                    try {
                        // Entries not ending in "000.gz" are skipped. A failure on one entry is
                        // printed and the loop moves to the next, so the raw file may hold only
                        // some entries.
                        if (entry.getName().endsWith("000.gz")) {
                            input = zipfile.getInputStream(entry);
                            InputStreamReader reader = null;
                            reader = new InputStreamReader(new GZIPInputStream(input), Charsets.UTF_8);
                            try (BufferedReader in = new BufferedReader(reader)) {
                                String readed;
                                while ((readed = in.readLine()) != null) {
                                    writer.write(readed + "\n");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing input here also covers an entry whose GZIP header could not
                            // be read, where no reader was built to close it.
                            if (input != null) input.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                });
                System.out.println("Completed");
                writer.close();

            } catch (Exception e) {
                e.printStackTrace();
                SHOUtil.error("zip file read fail");
                return;
            }

            filter = (str) -> (userKey == null || str.contains(userKey)) && !str.contains("Keep Session Alive");
            // Sorts lines by their leading timestamp. A line whose timestamp cannot be parsed
            // sorts before every line whose timestamp can be parsed.
            Comparator<String> orderByDateTime = (a, b) -> {
                String prefix_a = getTimeString(a);
                String prefix_b = getTimeString(b);
                return Long.compare(parseTime(prefix_a), parseTime(prefix_b));
            };
            filterAndSortFileContent(rawoutputPath, outputPath, filter, orderByDateTime);

        }
    }

    /**
     * Reads every line of srcPath as UTF-8, keeps the lines the filter accepts, orders them with
     * sort and writes each one followed by "\n" to tarPath. A read failure is printed and leaves
     * tarPath unchanged; the target is replaced only when SHOUtil.hasData accepts the lines read.
     */
    private static void filterAndSortFileContent(Path srcPath, Path tarPath, Predicate<String> filter, Comparator<String> sort) throws IOException {
        if(srcPath == null){
            return;
        }
        List<String> arrays = ListLib.newList();
        try (InputStream input = new BufferedInputStream(new FileInputStream(srcPath.toFile()));) {
            arrays = Files.readAllLines(srcPath, Charsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (SHOUtil.hasData(arrays)) {
            File file = null;
            // An existing target is deleted first; if that fails, the method logs an error and
            // writes nothing.
            if (tarPath.toFile().exists()) {
                boolean ok = tarPath.toFile().delete();
                if (!ok) {
                    SHOUtil.error("delete file fail");
                    return;
                }
            }
            file = new File(tarPath.toUri());

            BufferedWriter writer = Files.newBufferedWriter(Paths.get(file.toURI()));

            Stream<String> stream = arrays.stream();
            if(filter!=null){
                stream = stream.filter(filter);
            }
            if(sort!=null){
                // Stream sorting is stable on this ordered stream, so lines with equal timestamps,
                // and all lines whose timestamps fail to parse, keep their order from the source
                // file.
                stream = stream.sorted(sort);
            }
            // A failed write of one line is printed, and the remaining lines are still written.
            stream.forEach(val -> {
                        try {
                            writer.write(val + "\n");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
            );
            writer.close();
        }
    }

    // returns the 24-character timestamp of a log line, skipping a leading "{...} " prefix
    private static String getTimeString(String a) {
        int start = 0;
        if (a.startsWith("{")) {
            // Skips past the closing brace and the one character after it: for "{ab} X" the brace
            // is at index 3, so start is 5. A line that starts with "{" but has no "}" gets start
            // 1.
            start = a.indexOf("}") + 2;
        }
        // Lines of start+24 characters or fewer return " ", which fails to parse and so sorts
        // before every parsed line.
        if (a.length() <= start + 24) {
            System.out.println("debug");
            return " ";
        }
        return a.substring(start, start + 24);
    }

    // parses a timestamp prefix, giving Long.MIN_VALUE when it cannot be parsed
    private static long parseTime(String prefix) {
        try {
            return sdf.parse(prefix).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return Long.MIN_VALUE;
        }
    }
}
