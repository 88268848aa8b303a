package com.nortafen.sdk.support.protocol.model;

import com.nortafen.sdk.support.protocol.delegate.DataDelegate;

import java.nio.ByteBuffer;

/**
 * This class acts a bridge to abstract the logic for getting a chunk out of the new firmware
 */
public class FirmwareChunker {
    private DataDelegate dataDelegate;
    /**
     * Read once at construction. Later changes in the delegate are not seen.
     */
    private final int chunkSize;
    private int progressPercent;
    private int offset;

    public FirmwareChunker(DataDelegate dataDelegate) {
        this.dataDelegate = dataDelegate;

        this.chunkSize = dataDelegate.getUPCFirmwareChunkSize();

    }

    /**
     * Moves to a new offset in the firmware
     * @param offset the offset requested
     */
    public void setOffset(int offset) {
        // This is the only way the offset moves. nextChunk reads from it but never advances it.
        this.offset = offset;
    }

    /**
     * Retrieves the next chunk of the upgrade image. Returns
     * an empty array if the upgrade image
     * returned from the DataDelegate is null
     */
    public byte[] nextChunk() {
        //Get the full image
        byte[] img = dataDelegate.getUpgradeImage();

        //set default to 0
        int length = 0;
        if (img != null) {
            //Get the number of bytes left
            int totalBytes = img.length;
            // The chunk is capped at the end of the image. Example: for a 1000-byte image,
            // chunkSize 256 and offset 768, rangeMax is 1000, length is 232 and progress is 100.
            int rangeMax = offset + chunkSize > totalBytes ? totalBytes : offset + chunkSize;
            length = rangeMax - offset;
            if(totalBytes != 0) {
                // For an empty or null image, the progress keeps its previous value.
                progressPercent = (rangeMax * 100) / totalBytes;
            }
        }

        //Copy the bytes from the current offset
        ByteBuffer buffer = ByteBuffer.allocate(length);
        if (img != null) {
            buffer.put(img, offset, length);
        }
        return buffer.array();
    }

    /*
        Get the progress of the firmware transfer as a percentage
     */
    public int getProgressPercent() {
        return this.progressPercent;
    }
}
