package com.zaldator.bean.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Sends files as the response of the request being handled.
 */
public class FileUtil {

    /** Sends the file as an attachment of the given name. */
    public static void fileToRespStream(String path, String fileName) {
        try (InputStream input = Files.newInputStream(Paths.get(path))) {
            fileStreamToRespStream(input, fileName);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void download(FileInputStream input, String fileName) {
        fileStreamToRespStream(input, fileName);
    }

    /** Sends the stream as an attachment of the given name. */
    public static void fileStreamToRespStream(InputStream input, String fileName) {
        FacesContext context = FacesContext.getCurrentInstance();
        ExternalContext external = context.getExternalContext();
        external.setResponseContentType("application/octet-stream");
        external.setResponseHeader("Content-Disposition",
                "attachment;filename=\"" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20") + "\"");
        copy(external, input);
        context.responseComplete();
    }

    /** Sends the stream as the response body, with the headers already set. */
    public static void streamToRespStream(ExternalContext external, FileInputStream input) {
        copy(external, input);
        FacesContext.getCurrentInstance().responseComplete();
    }

    private static void copy(ExternalContext external, InputStream input) {
        try {
            OutputStream output = external.getResponseOutputStream();
            input.transferTo(output);
            output.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
