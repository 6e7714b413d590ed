/*
 * Holds one frame received from the source: kind, encoding, flags, timestamp, payload bytes and
 * length, plus stream properties and spare parameters.
 */
package com.Player.Source;

import android.support.annotation.NonNull;

/**
 * 接收数据得数据结构
 */
public final class TSourceFrame implements Cloneable {
    public int Framekind;
    public int EncodeType;

    public int iFrameFlag;
    public int iPTS;

    public int iLen;
    public byte[] iData = null;

    public int iVideoWidth;
    public int iVideoHeight;
    public int iAudioSampleRate;
    public int iVideoFrameRate;

    public int nParam1;
    public int nParam2;
    public int iReserved;
    public int dwPlayPos;

    /**
     * super.clone makes a shallow copy, so a clone shares the iData array with the original while
     * every int field is copied.
     */
    @NonNull
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();

    }
}
