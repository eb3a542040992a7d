package com.mivorio.dev872461.app1019693;

/**
 * A track's artist, album and year.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
