package com.drametra.laguAremaFC.offline;

/**
 * Receives a track's metadata on the main thread.
 */
public interface MetadataCallback {
    void onMetadata(Metadata metadata);
}
