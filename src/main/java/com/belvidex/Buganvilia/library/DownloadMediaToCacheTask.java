/*
 * Holds only the MediaItem interface: media and link strings plus an integer media type id.
 */
package com.belvidex.Buganvilia.library;

public class DownloadMediaToCacheTask {

    public interface MediaItem {
        String getMedia();
        String getLink();
        String getLinkThumbnail();
        int getIdTiposMedia();
    }
}
