/*
 * Result code plus the stream's video and audio format figures.
 */
package com.Player.Source;

/**
 * HLS列表的媒体信息, filled by HlsParseCreate
 */
public final class HlsMediaInfo {
    public int iRet;

    public int iVideoCodecId;
    public int iVideoFrameRate;

    public int iAudioCodecId;
    public int iAudioSampleRate;
}
