/*
 * A plain holder of a browser entry's path, name, type and timestamp in public fields; the
 * constructor turns its isDirectory flag into DIRECTORY or FILE, which isDirectory() reads back.
 */
package com.brirofen.imagecompressor.adapter;

/**
 * A file or folder listed by the output file browser.
 */
public class FileInfo {

    public enum FileType { FILE, DIRECTORY }

    public String filePath;
    public String fileName;
    public FileType fileType;
    public long fileDatetime;

    public FileInfo(String path, String name, boolean isDirectory, long date) {
        filePath = path;
        fileName = name;
        fileType = isDirectory ? FileType.DIRECTORY : FileType.FILE;
        fileDatetime = date;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public String getFilePath() {
        return filePath;
    }
}
