package com.drametra.laguAremaFC.offline;

public class Metadata {
    public String artist;
    public String album;
    public String genre;
}
