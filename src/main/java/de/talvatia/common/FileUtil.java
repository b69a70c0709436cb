/*
 * Reads and writes whole text files as UTF-8 and handles ZIP archives: unzip streams every entry
 * into a target directory through extractFile, and zipSearch scans entry names for a suffix. Each
 * method opens and closes its own streams, so nothing is shared beyond the charset and buffer size
 * constants.
 */
package de.talvatia.common;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    private static final int BUFFER_SIZE = 4096;

    public static String readFile(File file) throws IOException{
        StringBuffer text = new StringBuffer();
        final BufferedReader reader = Files.newBufferedReader(file.toPath(), CHARSET);
        String line = null;
        try {
        // readLine strips line terminators and nothing is added back, so a file holding a, a
        // newline and b comes back as ab.
        while((line = reader.readLine()) != null){
            text.append(line);
        }
        } finally {
            reader.close();
        }
        return text.toString();
    }

    public static void saveFile(String text, File file) throws IOException{
        // Files.newBufferedWriter with no options creates the file or truncates an existing one.
        final  BufferedWriter writer = Files.newBufferedWriter(file.toPath(), CHARSET);
        writer.write(text, 0, text.length());
        writer.close();
    }

    public static void unzip(String zipFile, String tempDest) throws IOException {
        File tempDir = new File(tempDest);
        if (!tempDir.exists()) {
            // mkdir creates only the last level, so the parent of tempDest must already exist.
            tempDir.mkdir();
        }
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
        ZipEntry entry = zip.getNextEntry();
        while (entry != null) {
            String filePath = tempDest + File.separator + entry.getName();
            // skip entries that would end up outside the target directory
            if (!new File(filePath).getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                zip.closeEntry();
                entry = zip.getNextEntry();
                continue;
            }
            // File entries need their parent directory to exist already, since neither mkdir nor
            // FileOutputStream creates missing parents; otherwise the IOException propagates after
            // the finally closes the archive.
            if (!entry.isDirectory()) {
                // if the entry is a file, extracts it
                extractFile(zip, filePath);
            } else {
                // if the entry is a directory, make the directory
                File dir = new File(filePath);
                dir.mkdir();
            }
            zip.closeEntry();
            entry = zip.getNextEntry();
        }
        } finally {
            zip.close();
        }
    }

    private static void extractFile(ZipInputStream zip, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        try {
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        // read on a ZipInputStream returns -1 at the end of the current entry, so this copies
        // exactly one entry in chunks of BUFFER_SIZE bytes.
        while ((read = zip.read(bytesIn)) != -1) {
            bos.write(bytesIn, 0, read);
        }
        } finally {
            bos.close();
        }
    }

    public static String zipSearch(String zip, String entryEnd) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zip));
        try {
        ZipEntry entry = zipStream.getNextEntry();
        while (entry != null) {
            if (entry.getName().endsWith(entryEnd)) {
                // The finally block closes the stream again, which has no effect because closing
                // an already closed stream does nothing under the Closeable contract.
                zipStream.close();
                return entry.getName();
            }
            zipStream.closeEntry();
            entry = zipStream.getNextEntry();
        }
        // null when no entry name ends with entryEnd; only the first matching name is returned.
        return null;
        } finally {
            zipStream.close();
        }
    }

}
