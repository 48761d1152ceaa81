/*
 * Static file and path helpers: deleting, copying and creating directories, joining paths and
 * normalizing separators, changing extensions, MD5 hex hashing, and change detection through a
 * sidecar ".stamp" file. The path helpers map both slash kinds to the platform separator in
 * m_fileSeparator. concatenatePaths and getAbsolutePath test whether the raw input is absolute
 * before they map separators. checkForModification and updateTimeStamp share one stamp format: a
 * single line holding the file's lastModified value as a decimal long, written by writeLine and
 * read by readLine.
 */
package com.garvovia.echovoicemail.utilities;

import com.garvovia.shared.logs.LoggerHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtilities {

    /**
     * Platform separator: "/" on Unix, "\" on Windows.
     */
    private static String m_fileSeparator = File.separator;

    /**
     * A missing file counts as deleted and returns true. The result is false only when an existing
     * entry can't be removed, which is also what File.delete does for a non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        boolean isDeleted = true;
        File file = new File(filePath);
        if (file.exists()) {
            isDeleted = file.delete();
        }

        return isDeleted;
    }

    /**
     * Creates path from file
     * @param pathSeparator separator characters
     * @param fullPath full path to file
     * @return true if path already exist or has been created
     */
    public static boolean createPathForFile(String pathSeparator, String fullPath) {
        boolean result = true;
        if (fullPath != null && !fullPath.isEmpty()) {
            // Keeps everything before the last separator, so "/a/b/c.wav" with "/" gives "/a/b".
            // fullPath must contain pathSeparator, because otherwise lastIndexOf returns -1 and
            // substring throws.
            String path = fullPath.substring(0, fullPath.lastIndexOf(pathSeparator));
            result = createPath(path);
        }

        return result;
    }

    /**
     * Creates path
     * @param path path name
     * @return true if path already exist or has been created
     */
    public static boolean createPath(String path) {
        boolean result = true;
        try {
            File pathDir = new File(path);
            // Any existing entry, even a regular file with that name, counts as success. mkdirs
            // also creates missing parent directories.
            if (!pathDir.exists()) {
                result = pathDir.mkdirs();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static String replaceSeparators(String path) {
        // Example: "a\b/c" becomes "a/b/c" on Unix.
        path = path.replace("\\", m_fileSeparator);
        path = path.replace("/", m_fileSeparator);
        return path;
    }

    /**
     * An absolute inner path is returned as is; otherwise exactly one separator joins the two,
     * e.g. "/w" and "x/y" give "/w/x/y". Absoluteness is judged before the separators are
     * normalized, so "\x" stays relative on Unix.
     */
    public static String concatenatePaths(String directoryPath, String innerPath) {
        String result = null;

        boolean isAbsolute = FileUtilities.isAbsolutePath(innerPath);
        innerPath = FileUtilities.replaceSeparators(innerPath);

        if (isAbsolute) {
            result = innerPath;
        } else {

            if (!directoryPath.endsWith(m_fileSeparator)) {
                directoryPath = String.format("%s%s", directoryPath, m_fileSeparator);
            }

            // Only one leading separator is dropped. On Unix this branch is reached by input such
            // as "\x", which normalization turns into "/x" and this step turns into "x".
            if (innerPath.startsWith(m_fileSeparator)) {
                innerPath = innerPath.substring(1, innerPath.length());
            }

            result = String.format("%s%s", directoryPath, innerPath);
        }

        return result;
    }

    public static String getAbsolutePath(String basePath, String relativePath, boolean relativePathIsDirectory) {

        String absolutePath;
        boolean isAbsolute = FileUtilities.isAbsolutePath(relativePath);
        relativePath = FileUtilities.replaceSeparators(relativePath);
        if (isAbsolute) {
            absolutePath = relativePath;
        } else {
            basePath = FileUtilities.replaceSeparators(basePath);

            // When base ends with a separator and relative starts with one, one separator is cut
            // from base. So "/d/" and "\f" give "/d/f" on Unix.
            if (basePath.endsWith(m_fileSeparator)) {
                if (relativePath.startsWith(m_fileSeparator)) {
                    absolutePath = basePath.substring(0, basePath.length() - 1) + relativePath;
                } else {
                    absolutePath = basePath + relativePath;
                }
            } else {
                if (relativePath.startsWith(m_fileSeparator)) {
                    absolutePath = basePath + relativePath;
                } else {
                    absolutePath = basePath + m_fileSeparator + relativePath;
                }
            }

            // For files, one trailing separator is trimmed, so "/d" and "sub/" give "/d/sub". With
            // relativePathIsDirectory true, the result stays "/d/sub/".
            if (!relativePathIsDirectory && absolutePath.endsWith(m_fileSeparator)) {
                absolutePath = absolutePath.substring(0, absolutePath.length() - 1);
            }
        }

        return absolutePath;
    }

    /**
     * Null and empty input count as relative. Otherwise platform rules decide, so "C:\x" is
     * relative on Unix and "\x" is relative on Windows.
     */
    public static boolean isAbsolutePath(String file) {
        boolean isAbsolute = false;

        if (file != null && !file.isEmpty()) {
            File absoluteFile = new File(file);
            isAbsolute = absoluteFile.isAbsolute();
        }

        return isAbsolute;
    }

    /**
     * Works in stages: source checks, removal of an old destination, parent creation, fresh file
     * creation, then a chunked copy. A failing stage logs and returns false, and an exception also
     * yields false.
     */
    public static boolean copyFile(String source, String destination, LoggerHelper log) {
        File sourceFile = new File(source);
        File destinationFile = new File(destination);
        boolean copied = false;

        FileInputStream sourceFileStream = null;
        FileOutputStream destinationFileStream = null;

        try {
            if (!sourceFile.exists()) {
                log.doErrorLog(String.format("Source file %s does not exist", source));
                return false;
            }
            if (!sourceFile.isFile()) {
                log.doErrorLog(String.format("Source file %s is not file", source));
                return false;
            }
            if (!sourceFile.canRead()) {
                log.doErrorLog(String.format("Source file %s cannot be read", source));
                return false;
            }

            // An existing destination must be removed first, because createNewFile returns false
            // when the file is already there.
            if (destinationFile.exists() && !destinationFile.delete()) {
                log.doErrorLog(String.format("Unable to delete file %s, destination is not valid", destination));
                return false;
            }

            // The absolute form has a parent even for a bare file name in the working directory.
            File parentDirectory = destinationFile.getAbsoluteFile().getParentFile();
            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                log.doErrorLog(String.format("Destination folder %s does not exist", destination));
                return false;
            }

            // Check if the file could be created
            if (!destinationFile.createNewFile()) {
                log.doErrorLog(String.format("Destionation file %s cannot be created", destination));
                return false;
            }
            // Check if the newly created file could be written to
            if (!destinationFile.canWrite()) {
                log.doErrorLog(String.format("Destination file %s cannot be used for writing", destination));
                return false;
            }

            sourceFileStream = new FileInputStream(sourceFile);
            destinationFileStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[8192];
            int length;

            // Writes only the count returned by each read, since the last read usually fills the 8
            // KB buffer only partly.
            while ((length = sourceFileStream.read(buffer)) != -1) {
                destinationFileStream.write(buffer, 0, length);
            }

            //file was copied
            copied = true;

            log.doExtendedLog(String.format("Source file %s successfuly copied to %s", source, destination));
        } catch (Exception e) {
            log.doErrorLog(String.format("System was unable to copy file %s to %s, %s", source, destination, e.getMessage()));
            copied = false;
        } finally {
            closeStream(sourceFileStream);
            closeStream(destinationFileStream);
        }
        return copied;
    }

    /**
     * A null stream counts as closed, and a failing close returns false instead of throwing. This
     * lets copyFile's second close still run.
     */
    private static boolean closeStream(Closeable stream) {
        boolean closed = false;
        try {
            if (stream != null)
                stream.close();

            closed = true;

        } catch (Exception e) {
            closed = false;
        }

        return closed;
    }

    /**
     * Only a trailing extension is replaced, so "a.b.wav" with "mp3" gives "a.b.mp3". With no
     * extension, a dot and the new extension are appended, so "track" gives "track.mp3".
     */
    public static String changeFileExtension(final String source, final String targetExtension) {
        String sourceExtension = getFileExtension(source);
        String target = "";

        if (sourceExtension.equals("")) {
            target = source + "." + targetExtension;
        } else {
            // Quoting makes the dot literal and keeps the replacement free of group references,
            // and "$" anchors the match at the end.
            target = source.replaceFirst(Pattern.quote("." + sourceExtension) + "$", Matcher.quoteReplacement("." + targetExtension));
        }

        return target;
    }

    public static String getFileExtension(String f) {
        String ext = "";
        int i = f.lastIndexOf('.');

        // A dot at index 0 or at the end yields no extension, so ".bashrc" and "a." both give "".
        // "a.tar.gz" gives "gz".
        if (i > 0 && i < f.length() - 1) {
            ext = f.substring(i + 1);
        }
        return ext;
    }

    /**
     * Hashes the UTF-8 bytes into a 16-byte digest and returns it as 32 lowercase hex characters.
     * Any failure, a null argument included, surfaces as IOException.
     */
    public static String getMD5Hash(String string) throws IOException {

        byte[] defaultBytes = null;
        byte[] algorithmBytes = null;
        try {
            defaultBytes = string.getBytes("UTF-8");
            MessageDigest algorithmMD5 = MessageDigest.getInstance("MD5");
            algorithmBytes = algorithmMD5.digest(defaultBytes);
        } catch (Exception e) {
            throw new IOException("No such algorithm", e);
        }

        return toHexString(algorithmBytes);
    }

    private static final char[] toHex = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private static String toHexString(byte[] b) {
        int pos = 0;
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask matters because bytes are signed. 0xAB is -85, shifting it right gives -6,
            // and masking that gives 10, so the byte becomes "ab".
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }

    /**
     * Returns true and rewrites the stamp whenever the stored value differs from lastModified, so
     * two calls with no change between them give true, then false. With no stamp file, the result
     * is true and a stamp is created. A missing input file has lastModified 0.
     */
    public static boolean checkForModification(String inputFile) throws IOException {
        boolean wasModified = false;
        File file = new File(inputFile);
        long currentTimeStamp = file.lastModified();
        // check for existence of stamp file (time stamp)

        String stampFilePath = inputFile + ".stamp";
        File stampFile = new File(stampFilePath);

        if (stampFile.exists()) {
            // get the time stamp
            String line = readLine(stampFilePath);
            // The stamp must hold a parsable long. An empty stamp makes readLine return null, and
            // Long.parseLong throws. Example: stamp "1000" with the file now at 2000 gives true
            // and a new stamp of "2000".
            long oldTimeStamp = Long.parseLong(line);
            if (oldTimeStamp != currentTimeStamp) {
                wasModified = true;
            }
            if (wasModified) {
                writeLine(stampFilePath, Long.toString(currentTimeStamp));
            }
        } else {
            wasModified = true;
            stampFile.createNewFile();
            writeLine(stampFilePath, Long.toString(currentTimeStamp));
        }
        return wasModified;
    }

    public static void updateTimeStamp(String inputFile) throws IOException {
        // Stores the file's lastModified value, which checkForModification compares against.
        long currentTimeStamp = new File(inputFile).lastModified();
        String stampFilePath = inputFile + ".stamp";
        File stampFile = new File(stampFilePath);

        if (!stampFile.exists()) {
            stampFile.createNewFile();
        }
        // Overwrites unconditionally, so the next checkForModification returns false until the
        // file changes again.
        writeLine(stampFilePath, Long.toString(currentTimeStamp));
    }


    /**
     * Returns only the first line, or null for an empty file. A missing file throws from the
     * FileReader constructor, while a read error is printed and leaves the result as "".
     */
    private static String readLine(String path) throws IOException {
        String line = "";
        File file = new File(path);
        BufferedReader input = new BufferedReader(new FileReader(file));
        try {
            line = input.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            input.close();
        }
        return line;
    }

    private static void writeLine(String path, String line) throws IOException {
        File file = new File(path);
        // FileWriter truncates the file, and no line terminator is added, so the file holds
        // exactly the given line.
        Writer output = new BufferedWriter(new FileWriter(file));
        try {
            output.write(line);
        } finally {
            output.close();
        }
    }
}
