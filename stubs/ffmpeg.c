/* Stand-in for the player's native libffmpeg.so: HlsDecode's natives, handed on to FFmpeg's libavformat. */
#include <jni.h>
#include <stdlib.h>
#include <libavformat/avformat.h>

typedef struct {
    AVFormatContext *fmt;
    int video, audio;
    int64_t start;
} Hls;

static void SetInt(JNIEnv *env, jobject obj, const char *name, jint value)
{
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

/* 1, 2 or 3 for the stream's codec among those given, else 0 */
static int CodecId(Hls *hls, int index, int id1, int id2, int id3)
{
    int id = index < 0 ? AV_CODEC_ID_NONE : hls->fmt->streams[index]->codecpar->codec_id;
    return id == id1 ? 1 : id == id2 ? 2 : id == id3 ? 3 : 0;
}

JNIEXPORT jlong JNICALL Java_com_video_hls_HlsDecode_HlsParseCreate(JNIEnv *env, jclass cls, jstring url, jobject info)
{
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    Hls *hls = calloc(1, sizeof(Hls));
    int ret = avformat_open_input(&hls->fmt, path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, url, path);
    if (ret >= 0)
        ret = avformat_find_stream_info(hls->fmt, NULL);
    SetInt(env, info, "iRet", ret < 0 ? ret : 0);
    if (ret < 0) {
        avformat_close_input(&hls->fmt);
        free(hls);
        return 0;
    }
    hls->video = av_find_best_stream(hls->fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    hls->audio = av_find_best_stream(hls->fmt, AVMEDIA_TYPE_AUDIO, -1, hls->video, NULL, 0);
    hls->start = hls->fmt->start_time == AV_NOPTS_VALUE ? 0 : hls->fmt->start_time;
    SetInt(env, info, "iVideoCodecId", CodecId(hls, hls->video, AV_CODEC_ID_H264, AV_CODEC_ID_HEVC, -1));
    SetInt(env, info, "iAudioCodecId", CodecId(hls, hls->audio, AV_CODEC_ID_AAC, AV_CODEC_ID_MP3, AV_CODEC_ID_AC3));
    if (hls->video >= 0)
        SetInt(env, info, "iVideoFrameRate", av_q2d(av_guess_frame_rate(hls->fmt, hls->fmt->streams[hls->video], NULL)) + 0.5);
    if (hls->audio >= 0)
        SetInt(env, info, "iAudioSampleRate", hls->fmt->streams[hls->audio]->codecpar->sample_rate);
    return (jlong)(intptr_t)hls;
}

JNIEXPORT jint JNICALL Java_com_video_hls_HlsDecode_HlsParseRead(JNIEnv *env, jclass cls, jlong handle, jint flag, jobject frame)
{
    Hls *hls = (Hls *)(intptr_t)handle;
    AVPacket *pkt;
    int ret;
    if (!hls)
        return -1;
    pkt = av_packet_alloc();
    while ((ret = av_read_frame(hls->fmt, pkt)) >= 0 && pkt->stream_index != hls->video && pkt->stream_index != hls->audio)
        av_packet_unref(pkt);
    if (ret >= 0) {
        AVStream *st = hls->fmt->streams[pkt->stream_index];
        jbyteArray data = (*env)->NewByteArray(env, pkt->size);
        (*env)->SetByteArrayRegion(env, data, 0, pkt->size, (const jbyte *)pkt->data);
        (*env)->SetObjectField(env, frame, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, frame), "iData", "[B"), data);
        SetInt(env, frame, "EncodeType", pkt->stream_index == hls->video ? 1 : 2);
        SetInt(env, frame, "iFrameFlag", pkt->flags & AV_PKT_FLAG_KEY);
        SetInt(env, frame, "iPTS", av_rescale_q(pkt->pts, st->time_base, (AVRational){1, 1000}) - hls->start / 1000);
        SetInt(env, frame, "iLen", pkt->size);
        SetInt(env, frame, "iVideoWidth", st->codecpar->width);
        SetInt(env, frame, "iVideoHeight", st->codecpar->height);
    }
    av_packet_free(&pkt);
    return ret == AVERROR_EOF ? 5 : ret < 0 ? ret : 0;
}

JNIEXPORT jint JNICALL Java_com_video_hls_HlsDecode_HlsParseSeek(JNIEnv *env, jclass cls, jlong handle, jint pos)
{
    Hls *hls = (Hls *)(intptr_t)handle;
    int ret = hls ? av_seek_frame(hls->fmt, -1, hls->start + (int64_t)pos * AV_TIME_BASE, AVSEEK_FLAG_BACKWARD) : -1;
    return ret < 0 ? ret : 0;
}

JNIEXPORT jint JNICALL Java_com_video_hls_HlsDecode_HlsParseRelease(JNIEnv *env, jclass cls, jlong handle)
{
    Hls *hls = (Hls *)(intptr_t)handle;
    if (hls) {
        avformat_close_input(&hls->fmt);
        free(hls);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_video_hls_HlsDecode_openFFmpegLog(JNIEnv *env, jclass cls, jint mode)
{
    av_log_set_level(mode == 1 ? AV_LOG_DEBUG : AV_LOG_QUIET);
}
