/*
 * Pulls frames from a native HLS parser on a background thread and buffers copies in separate
 * video and audio queues for the player to drain. Initiaze loads the decode library, creates the
 * parser handle while the native call fills mediaInfo, and stores mediaInfo.iRet as state. The
 * first GetNextVideoFrame or GetNextAudioFrame call starts the thread. The thread calls
 * decodeFrame until playerCore.ThreadisTrue goes false, then releases the handle. Seek only
 * records a pending target, which the thread applies before its next read. While a seek is
 * pending, both getters return null.
 */
package com.video.hls;

import com.Player.Core.PlayerCore;
import com.Player.Source.HlsMediaInfo;
import com.Player.Source.TSourceFrame;

import java.util.Vector;

public class HlsDecode {

    // 加载动态库
    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("MediaAudioDecode");
    }

    /**
     * 初始化解码库
     */
    public static native int MediaAudioDecode_Init(int iAreaCode);

    private static final int STATE_NONE = 0;
    private static final int STATE_OPENED = 1;
    private static final int STATE_READING = 2;
    private static final int STATE_SEEKING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_ENDED = 5;
    /**
     * Passed to openFFmpegLog by setOpenLog.
     */
    private static final int MODE_DISABLED = 0;
    private static final int MODE_ENABLED = 1;
    /**
     * Native parser handle: 0 before Initiaze, and reset to 0 after the decode thread releases it.
     */
    private long handle = 0;
    private int state;


    /**
     * Vector methods are synchronized, since the decode thread adds and clears while player
     * threads remove.
     */
    private Vector<TSourceFrame> videoFrames = new Vector<TSourceFrame>();
    private Vector<TSourceFrame> audioFrames = new Vector<TSourceFrame>();
    private HlsMediaInfo mediaInfo = new HlsMediaInfo();
    /**
     * Value returned by GetiPTS: the iPTS of the last video frame taken, or 1000 times a seek
     * value.
     */
    private int playPosition;
    PlayerCore playerCore;
    public static native long HlsParseCreate(String url, HlsMediaInfo info);

    public static native int HlsParseRead(long handle, int flag, TSourceFrame frame);

    public static native int HlsParseSeek(long handle, int pos);

    public static native int HlsParseRelease(long handle);

    public static native int Java_OnTest();

    private static final native void openFFmpegLog(int iMode);

    public HlsDecode(PlayerCore playerCore_) {
        super();
        playerCore = playerCore_;
    }

    /**
     * Reused buffer for every HlsParseRead call; a clone is queued so later reads don't change
     * queued entries' fields.
     */
    private TSourceFrame frame = new TSourceFrame();

    void decodeFrame() {
        if (seekTarget >= 0) {
            // Snapshot the target so a Seek arriving during the native call can be detected below.
            int target = seekTarget;
            // Queues are cleared only if the native seek succeeds; a newer Seek stays pending.
            if (HlsParseSeek(handle, target) == 0) {
                videoFrames.clear();
                audioFrames.clear();
            }
            playPosition = seekTarget * 1000;
            synchronized (this) {
                // Clear only if no newer Seek came in: Seek(10) is applied, Seek(20) arrives
                // meanwhile, and 20 != 10 keeps it pending for the next call.
                if (seekTarget == target) {
                    seekTarget = Integer.MIN_VALUE;
                }
            }
        }
        // Only a return of 0 queues a frame; any other value is just stored as state.
        int ret = HlsParseRead(handle, 0, frame);
        if (ret == 0) {
            TSourceFrame copy;
            try {
                copy = (TSourceFrame) frame.clone();
            } catch (CloneNotSupportedException e) {
                copy = new TSourceFrame();
            }

            // EncodeType 1 on the raw frame routes to the video queue; every other value is
            // treated as audio.
            if (frame.EncodeType == 1) {
                if (mediaInfo.iVideoCodecId == 1) {
                    copy.EncodeType = 0;
                }
                copy.iVideoFrameRate = mediaInfo.iVideoFrameRate;
                videoFrames.add(copy);
            } else {
                // 将音频编码ID映射为播放器的编码类型
                if (mediaInfo.iAudioCodecId == 1) {
                    copy.EncodeType = 17;
                } else if (mediaInfo.iAudioCodecId == 2) {
                    copy.EncodeType = 15;
                } else if (mediaInfo.iAudioCodecId == 3) {
                    copy.EncodeType = 11;
                } else {
                    // Any other codec id, including 0, falls back to 10.
                    copy.EncodeType = 10;
                }
                copy.iAudioSampleRate = mediaInfo.iAudioSampleRate;
                audioFrames.add(copy);
            }
        }
        // Overwritten after every read, so state holds the latest return code.
        SetState(ret);
    }

    /**
     * 初始化，创建HLS解析句柄
     */
    public static HlsDecode Initiaze(PlayerCore playerCore, String pFilePath) {
        HlsDecode decode = new HlsDecode(playerCore);
        decode.init();
        // The native call fills decode.mediaInfo, whose iRet then becomes the initial state.
        decode.handle = HlsParseCreate(pFilePath, decode.mediaInfo);
        decode.SetState(decode.mediaInfo.iRet);

        return decode;
    }

    /**
     * 打开软解码库输出的调试日志。
     *
     * @param isOpen 是否打开
     */
    public void setOpenLog(boolean isOpen) {
        openFFmpegLog(isOpen ? MODE_ENABLED : MODE_DISABLED);
    }

    public int GetiPTS() {
        return playPosition;
    }

    /**
     * 开启解码线程
     */
    synchronized void startDecodeThread() {
        // Synchronized so concurrent getters start at most one live thread; a finished thread is
        // replaced.
        if (decodeThread == null || !decodeThread.isAlive()) {
            decodeThread = new HlsDecodeThread();
            decodeThread.start();
        }

    }

    private HlsDecodeThread decodeThread;

    public class HlsDecodeThread extends Thread {
        @Override
        public void run() {
            // Once the loop exits, this thread releases and zeroes the handle.
            while (playerCore.ThreadisTrue) {
                if (playerCore.IsPausing) {
                    try {
                        // Polls every 20 ms while paused instead of reading.
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                decodeFrame();
            }
            HlsParseRelease(handle);
            handle = 0;
        }
    }

    public TSourceFrame GetNextVideoFrame() {

        startDecodeThread();
        // Returns nothing while a seek is pending, so frames queued before the seek aren't handed
        // out.
        if (seekTarget >= 0) {
            return null;
        }
        if (videoFrames.isEmpty()) {
            return null;
        }
        TSourceFrame frame = null;
        try {
            // The catch leaves null if the queue was emptied after the isEmpty check, since
            // remove(0) throws on an empty Vector.
            frame = videoFrames.remove(0);
            // Only video frames move the reported position.
            playPosition = frame.iPTS;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    public TSourceFrame GetNextAudioFrame() {

        startDecodeThread();
        if (seekTarget >= 0) {
            return null;
        }
        if (audioFrames.isEmpty()) {
            return null;
        }
        TSourceFrame frame = null;
        try {
            frame = audioFrames.remove(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }

    public HlsMediaInfo GetMediaInfo() {
        return mediaInfo;
    }

    /**
     * Always returns 0; a missing native library only prints the link error.
     */
    public synchronized int init() {


        try {
            int iAreaCode = 1;
            MediaAudioDecode_Init(iAreaCode);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Integer.MIN_VALUE means no seek pending; a negative Seek value is never applied, because the
     * checks require >= 0.
     */
    private int seekTarget = Integer.MIN_VALUE;

    /**
     * Seek(30) makes GetiPTS return 30000 at once, before the decode thread performs the native
     * seek.
     */
    public synchronized void Seek(int iSeekTime) {
        seekTarget = iSeekTime;
        playPosition = iSeekTime * 1000;
    }

    public long GetHandle() {
        return handle;
    }

    public int GetState() {
        return state;
    }

    public void SetState(int iRet) {
        state = iRet;
    }
}
