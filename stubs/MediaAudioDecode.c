/* Stand-in for the player's native libMediaAudioDecode.so: nothing decodes through it here. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_video_hls_HlsDecode_MediaAudioDecode_1Init(JNIEnv *env, jclass cls, jint area)
{
    return 0;
}
