/*
 * Command-line driver that opens an HLS playlist through HlsDecode with a running PlayerCore,
 * prints the media info and two rounds of polled frames around an optional seek, then clears the
 * run flag and waits for the handle to reach 0.
 */
import com.Player.Core.PlayerCore;
import com.Player.Source.HlsMediaInfo;
import com.Player.Source.TSourceFrame;
import com.video.hls.HlsDecode;

/**
 * The player's part: opens the playlist args[0], prints frames, seeks to args[1] s if given, stops.
 */
public class PlayHls {
    public static void main(String[] args) throws InterruptedException {
        PlayerCore playerCore = new PlayerCore();
        // Set before Initiaze; clearing this same flag at the end is how main asks the decoder to
        // stop.
        playerCore.ThreadisTrue = true;
        HlsDecode decode = HlsDecode.Initiaze(playerCore, args[0]);
        HlsMediaInfo info = decode.GetMediaInfo();
        System.out.println("video codec " + info.iVideoCodecId + ", " + info.iVideoFrameRate + " fps; audio codec "
                + info.iAudioCodecId + ", " + info.iAudioSampleRate + " Hz; state " + decode.GetState());
        // A negative state marks a failed open, as the tests expect for a missing playlist.
        if (decode.GetState() < 0) {
            return;
        }
        PrintFrames(decode);
        if (args.length > 1) {
            decode.Seek(Integer.parseInt(args[1]));
            System.out.println("Seek " + args[1] + ": GetiPTS " + decode.GetiPTS());
            PrintFrames(decode);
        }
        playerCore.ThreadisTrue = false;
        // Waits with no time limit.
        while (decode.GetHandle() != 0) {
            Thread.sleep(10);
        }
        System.out.println("stopped: GetHandle " + decode.GetHandle());
    }

    /** Prints the frames handed out in ten polls, 10 ms apart. */
    static void PrintFrames(HlsDecode decode) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // Each poll asks once for video and once for audio; null means nothing was ready.
            for (TSourceFrame frame : new TSourceFrame[] {decode.GetNextVideoFrame(), decode.GetNextAudioFrame()}) {
                if (frame != null) {
                    System.out.println("iPTS " + frame.iPTS + " EncodeType " + frame.EncodeType + " key "
                            + frame.iFrameFlag + " iLen " + frame.iLen + "; GetiPTS " + decode.GetiPTS());
                }
            }
            Thread.sleep(10);
        }
    }
}
