package com.zaldator.core.share.lib;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * PDF files the program writes (OpenPDF, which JasperReports brings).
 */
public class PdfLib {

    /**
     * Writes the pages of the PDF files, in order, to one file; with a password the file is
     * protected by it as owner password (printing and copying stay allowed).
     */
    public static void appendPdf(List<String> paths, String outputPath, Object password) {
        Document document = new Document();
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            PdfCopy copy = new PdfCopy(document, out);
            String owner = password == null ? "" : password.toString();
            if (!owner.isEmpty()) {
                copy.setEncryption(null, owner.getBytes(), PdfWriter.ALLOW_PRINTING | PdfWriter.ALLOW_COPY, PdfWriter.STANDARD_ENCRYPTION_128);
            }
            document.open();
            for (String path : paths) {
                PdfReader reader = new PdfReader(path);
                try {
                    for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                        copy.addPage(copy.getImportedPage(reader, page));
                    }
                    copy.freeReader(reader);
                } finally {
                    reader.close();
                }
            }
            document.close();
        } catch (IOException | DocumentException e) {
            throw new IllegalStateException("cannot write " + outputPath, e);
        }
    }
}
