package com.dradania.casiolib.application;

/** A sound that can be chosen: its title and the asset file name or content URI it plays. */
public class SoundListInfo {
    private final String mTitle;
    private final String mFileName;

    public SoundListInfo(String aTitle, String aFileName) {
        mTitle = aTitle;
        mFileName = aFileName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getFileName() {
        return mFileName;
    }
}
