/*
 * Plain mutable holder with public fields and no checks; AmrTest reads fileSize of the written
 * WAV.
 */
package io.kvh.media.amr.convertwav;

/**
 * What Amr2wav tells of a file it read or wrote.
 */
public class FileInfor {
    public String fileType;
    public int fileSize;
    public int sampleRate;
    public int bitsPerSample;
    public int channels;
}
