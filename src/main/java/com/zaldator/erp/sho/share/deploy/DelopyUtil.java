/*
 * Checks the entries under a deployment directory and renames that directory after the app name
 * they carry. It walks the tree, keeps entries whose file name starts with ce01_, and extracts the
 * text between underscores from each. Every such entry must give the same text, otherwise an error
 * is reported through SHOUtil. The directory is then renamed to that text plus .mapp.
 */
package com.zaldator.erp.sho.share.deploy;

import com.zaldator.erp.sho.share.SHOUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DelopyUtil {

    /**
     * Used by createmapp whenever the caller passes a null path.
     */
    static final Path defaultPath = Paths.get("D:\\DP" ,"xxxx.mapp");

    public void createmapp(Path path, String version) throws IOException{
        String appname = "";

        boolean ok = true;
        if(path == null) {
            path = defaultPath;
        }
        List<String> fileFolderStrs;
        // Links are followed, and the walk includes the starting path itself as well as every
        // entry below it.
        try (Stream<Path> walk = Files.walk(path, FileVisitOption.FOLLOW_LINKS)) {
            fileFolderStrs = walk.map(item->(item.toString())).collect(Collectors.toList());
        }


        for(String name : fileFolderStrs) {
            String fileName = new File(name).getName();
            if(!fileName.startsWith("ce01_")) {
                continue;
            }
            //检测压缩包内容是否正确
            Pattern pattern = Pattern.compile("(?<=_)(\\S+)(?=_)");
            // The greedy match runs from the first underscore to the last underscore that still
            // has text before it, so ce01_sales_pkg.zip gives sales, ce01_a_b_c gives a_b, and
            // ce01_x.zip has no match and sets ok to false.
            Matcher match = pattern.matcher(fileName);
            if(match != null && match.find()) {
                if(appname.equals("")) {
                    appname =match.group();
                }else if(!appname.equals(match.group())){
                    ok= false;
                    break;
                }
            }else {
                ok = false;
                break;
            }
        }

        if(!ok) {
            SHOUtil.error("文件内容不正确") ;
        }

        // The new name has no parent directory, so it resolves against the working directory; if
        // no entry matched, appname is still empty and the target name is just .mapp.
        File file = new File(path.toUri());
        if(!file.renameTo(new File(appname+".mapp"))) {
            throw new IOException("Rename failed: " + file.getPath());
        }
    }
}
