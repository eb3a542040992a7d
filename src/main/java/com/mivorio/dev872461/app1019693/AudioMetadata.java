package com.mivorio.dev872461.app1019693;

/**
 * The tags of an audio file. The getters never return null.
 */
public class AudioMetadata {
    /** No tags could be read. */
    public static final AudioMetadata NONE = new AudioMetadata("", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    public AudioMetadata(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** At least one tag has a value. */
    public boolean isValidData() {
        return title.length() + artist.length() + album.length() + year.length() > 0;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
