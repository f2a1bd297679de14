package de.brilaro.cewe.wdyppm.v1;

import std.datasource.abstractions.dao.Id;

/**
 * The reference to the video file of a document's video: it is not uploaded as a file of its
 * own (the video is ordered as the QR code of its area set).
 */
public class VideoResourceHolder implements ProjectResourceAccess.ResourceHolder {
    private final PropertiesVideo mVideo;

    public VideoResourceHolder(PropertiesVideo video) {
        mVideo = video;
    }

    public PropertiesVideo getVideo() {
        return mVideo;
    }

    @Override
    public Id getId() {
        return mVideo.getVideoURI();
    }

    @Override
    public void setId(Id id) {
        mVideo.setVideoURI(id);
    }
}
