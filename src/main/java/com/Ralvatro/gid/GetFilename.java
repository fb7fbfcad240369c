package com.Ralvatro.gid;

/**
 * Splits a URL into the name of its last path part and the extension after its last dot, as in
 * "http://host/pics/cat.png": "cat" and "png".
 */
public class GetFilename {
    private String fullPath;
    private char pathSeparator, extensionSeparator;

    public GetFilename(String fullPath, char pathSeparator, char extensionSeparator) {
        this.fullPath = fullPath;
        this.pathSeparator = pathSeparator;
        this.extensionSeparator = extensionSeparator;
    }

    /**
     * With no dot the whole path comes back, since lastIndexOf gives -1 and -1 + 1 is 0.
     */
    public String extension() {
        return fullPath.substring(fullPath.lastIndexOf(extensionSeparator) + 1);
    }

    /**
     * With no dot, or with the last dot before the last separator, the end index precedes the
     * start and substring throws.
     */
    public String filename() {
        return fullPath.substring(fullPath.lastIndexOf(pathSeparator) + 1,
                fullPath.lastIndexOf(extensionSeparator));
    }
}
