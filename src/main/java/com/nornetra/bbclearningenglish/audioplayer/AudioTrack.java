package com.nornetra.bbclearningenglish.audioplayer;

import java.io.Serializable;

/**
 * One playable item: a title and where its audio comes from, either a URL or a local file path.
 * Tracks are compared by identity, so the same object must be used to find one in a playlist.
 */
public class AudioTrack implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final String path;
    private final DataSourceType origin;

    private AudioTrack(String title, String path, DataSourceType origin) {
        this.title = title;
        this.path = path;
        this.origin = origin;
    }

    public static AudioTrack fromUrl(String title, String url) {
        return new AudioTrack(title, url, DataSourceType.URL);
    }

    public static AudioTrack fromLocalFile(String title, String filePath) {
        return new AudioTrack(title, filePath, DataSourceType.FILE_PATH);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The URL or file path, as given to the factory method.
     */
    public String getPath() {
        return path;
    }

    public DataSourceType getOrigin() {
        return origin;
    }
}
