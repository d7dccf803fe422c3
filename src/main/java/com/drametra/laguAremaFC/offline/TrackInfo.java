package com.drametra.laguAremaFC.offline;

// SKELETON: the player helper fills this in.
public class TrackInfo {
}
