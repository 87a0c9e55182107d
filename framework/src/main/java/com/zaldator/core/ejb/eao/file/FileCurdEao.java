package com.zaldator.core.ejb.eao.file;

import com.zaldator.CawConfig;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import javax.ejb.Stateless;

/**
 * The files that the program makes and keeps: each is written to the folder that the setting
 * caw.file.dir names (by default caw-files in the server's data folder) and listed in cawfile.
 */
@Stateless
public class FileCurdEao {

    /** Keeps the bytes as a file of the name and extension given; its id in cawfile, or 0 when it could not be kept. */
    public long saveFile(String extension, byte[] content, String fileName) {
        String ext = extension == null ? "" : extension.startsWith(".") ? extension.substring(1) : extension;
        File file = new File(getFolder(), UUID.randomUUID() + (ext.isEmpty() ? "" : "." + ext));
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            CawLog.logException(e);
            return 0;
        }
        MacQuery query = new MacQuery("insert into cawfile (fileName, extension, path, size, createDate, createUid)"
                + " values (:fileName, :extension, :path, :size, :createDate, :createUid); select last_insert_id() as id");
        query.addParam("fileName", fileName == null ? file.getName() : fileName);
        query.addParam("extension", ext);
        query.addParam("path", file.getAbsolutePath());
        query.addParam("size", (long) content.length);
        query.addParam("createDate", new Date());
        query.addParam("createUid", CawContext.getUser() == null || CawContext.getUser().getUid() == null
                ? 0L : CawContext.getUser().getUid());
        SqlTable result = CawDs.getSqlResult(query);
        return result == null || result.size() == 0 ? 0 : result.getLong(1, "id");
    }

    static File getFolder() {
        String dir = CawConfig.getConfig("caw.file.dir");
        if (dir == null || dir.isEmpty()) {
            String data = System.getProperty("jboss.server.data.dir", System.getProperty("java.io.tmpdir"));
            dir = new File(data, "caw-files").getPath();
        }
        return new File(dir);
    }
}
