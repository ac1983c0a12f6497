// Stand-in for the host reader plug-in's description of a file to open (type and path).
package com.tencent.mtt.external.reader;

public class ReaderSource {
    public final String type;
    private final String filePath;

    public ReaderSource(String type, String filePath) {
        this.type = type;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
