/*
 * Extracts a zip stream into a directory and gzips a string into a byte array, both as static
 * helpers. Extraction walks the entries in order, creating directories and copying file bytes, and
 * skips any entry whose resolved path lands outside the target directory. I/O errors are printed
 * and not rethrown, so callers get no signal of failure.
 */
package com.pridalin.zdllq.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    /**
     * 功能:解压缩
     *
     * @param zipStream 压缩文件的输入流
     * @param outputDirectory 解压文件存放的目录
     */
    public static void unzip(InputStream zipStream, String outputDirectory) {
        try {
            // The one ZipInputStream serves every entry; each read below returns only the current
            // entry's bytes until the next getNextEntry call.
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(
                    zipStream));
            // 用于检查条目是否落在解压目录之外
            String outputPath = new File(outputDirectory).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File unzipFile = new File(outputDirectory);
                unzipFile.mkdir();// 先确保解压目录存在
                if (entry.isDirectory()) {
                    String name = entry.getName();
                    // Directory entry names end with a slash, which is cut off here, so "sub/"
                    // becomes "sub".
                    name = name.substring(0, name.length() - 1);
                    File f = new File(outputDirectory + File.separator + name);
                    // Canonical paths resolve ".." parts, so an entry such as "../x" resolves
                    // beside the output directory, fails this prefix test and is skipped.
                    if (!f.getCanonicalPath().startsWith(outputPath)) {
                        continue;
                    }
                    f.mkdirs();
                } else {
                    File unzipTargetFile = new File(outputDirectory + File.separator + entry.getName());
                    if (!unzipTargetFile.getCanonicalPath().startsWith(outputPath)) {
                        continue;
                    }
                    // An archive need not list a file's folders as entries of their own, so they are
                    // made here.
                    unzipTargetFile.getParentFile().mkdirs();
                    // The buffer copies 10240 bytes at a time; in.read returns -1 at the end of
                    // the current entry, not the end of the archive.
                    unzipTargetFile.createNewFile();
                    FileOutputStream out = new FileOutputStream(unzipTargetFile);
                    BufferedOutputStream bos = new BufferedOutputStream(out);
                    int len = -1;
                    byte[] bytes = new byte[10240];
                    while ((len = in.read(bytes)) != -1) {
                        bos.write(bytes, 0, len);
                    }
                    // Only the output streams are closed; the zip stream stays open for the
                    // following entries and is closed after the loop.
                    bos.close();
                    out.close();
                }
            }
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用gzip进行压缩
     */
    public static byte[] gzip(String primStr) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            // Closing the gzip stream in finally writes the gzip trailer, so the byte array is
            // complete only after that close, which is why toByteArray runs last.
            gzip = new GZIPOutputStream(out);
            gzip.write(primStr.getBytes("UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException ex) {
                }
            }
        }
        return out.toByteArray();
    }
}
