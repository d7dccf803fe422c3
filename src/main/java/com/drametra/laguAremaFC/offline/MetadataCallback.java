package com.drametra.laguAremaFC.offline;

public interface MetadataCallback {
    void onMetadata(Metadata metadata);
}
