package com.drametra.laguAremaFC.offline;

/**
 * What a track's source tells of it; a value it does not have is null.
 */
public class Metadata {
    public String artist;
    public String album;
    public String genre;
}
