/*
 * Stand-in for the camera SDK's native library xheycamerasdk (its renderer and recorder core,
 * which is not here). It keeps the state that MediaKit, WatermarkProcessor and MediaRecorder hand
 * it and calls the recorder's listener as the real core does, but it draws and encodes no pixels:
 * a recording writes no file, and its VideoInfo tells the path, the size and the duration that
 * the video frames' timestamps (nanoseconds) spanned while recording, in seconds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define GROUPS 6
#define MAX_PROCESSORS 16
#define KIND_WATERMARK 1

typedef struct {
  int kind;
  int refs;
  jobject *watermarks;
  int count;
  int capacity;
  int auto_clear;
  int mirror;
  int rotation;
} Processor;

typedef struct {
  pthread_mutex_t lock;
  int recording;
  char *path;
  int width;
  int height;
  jobject listener;
  jlong first_timestamp;
  jlong last_timestamp;
  long video_frames;
  long audio_frames;
} Recorder;

typedef struct {
  jobject config;
  Processor *video[GROUPS][MAX_PROCESSORS];
  Processor *audio[GROUPS][MAX_PROCESSORS];
  Recorder *recorder;
} Kit;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void processor_unref(JNIEnv *env, Processor *p) {
  if (--p->refs > 0) return;
  for (int i = 0; i < p->count; i++) (*env)->DeleteGlobalRef(env, p->watermarks[i]);
  free(p->watermarks);
  free(p);
}

static void clear_watermarks(JNIEnv *env, Processor *p) {
  for (int i = 0; i < p->count; i++) (*env)->DeleteGlobalRef(env, p->watermarks[i]);
  p->count = 0;
}

static void group_add(Processor *group[], jlong handle) {
  Processor *p = (Processor *) (intptr_t) handle;
  pthread_mutex_lock(&lock);
  for (int i = 0; i < MAX_PROCESSORS; i++) {
    if (group[i] == p) break;
    if (group[i] == NULL) {
      group[i] = p;
      p->refs++;
      break;
    }
  }
  pthread_mutex_unlock(&lock);
}

static void group_remove(JNIEnv *env, Processor *group[], jlong handle) {
  pthread_mutex_lock(&lock);
  for (int i = 0; i < MAX_PROCESSORS; i++) {
    if (group[i] == (Processor *) (intptr_t) handle) {
      processor_unref(env, group[i]);
      group[i] = NULL;
    }
  }
  pthread_mutex_unlock(&lock);
}

static void call_listener(JNIEnv *env, jobject listener, const char *name, const char *signature, ...) {
  va_list args;
  va_start(args, signature);
  jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), name, signature);
  (*env)->CallVoidMethodV(env, listener, method, args);
  va_end(args);
}

/* MediaKit */

JNIEXPORT jlong JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeCreate(JNIEnv *env, jobject self) {
  return (jlong) (intptr_t) calloc(1, sizeof(Kit));
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeInit(
    JNIEnv *env, jobject self, jlong handle, jobject config) {
  Kit *kit = (Kit *) (intptr_t) handle;
  if (kit->config) (*env)->DeleteGlobalRef(env, kit->config);
  kit->config = (*env)->NewGlobalRef(env, config);
  jfieldID enable = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, config), "enableMediaRecorder", "Z");
  if (kit->recorder == NULL && (*env)->GetBooleanField(env, config, enable)) {
    kit->recorder = calloc(1, sizeof(Recorder));
    pthread_mutex_init(&kit->recorder->lock, NULL);
  }
}

JNIEXPORT jlong JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeGetMediaRecorder(
    JNIEnv *env, jobject self, jlong handle) {
  return (jlong) (intptr_t) ((Kit *) (intptr_t) handle)->recorder;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeAddVideoProcessorToGroup(
    JNIEnv *env, jobject self, jlong handle, jlong processor, jint group) {
  if (group >= 0 && group < GROUPS) group_add(((Kit *) (intptr_t) handle)->video[group], processor);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeRemoveVideoProcessorFromGroup(
    JNIEnv *env, jobject self, jlong handle, jlong processor, jint group) {
  if (group >= 0 && group < GROUPS) group_remove(env, ((Kit *) (intptr_t) handle)->video[group], processor);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeAddAudioProcessorToGroup(
    JNIEnv *env, jobject self, jlong handle, jlong processor, jint group) {
  if (group >= 0 && group < GROUPS) group_add(((Kit *) (intptr_t) handle)->audio[group], processor);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeRemoveAudioProcessorFromGroup(
    JNIEnv *env, jobject self, jlong handle, jlong processor, jint group) {
  if (group >= 0 && group < GROUPS) group_remove(env, ((Kit *) (intptr_t) handle)->audio[group], processor);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeOnVideoFrame(
    JNIEnv *env, jobject self, jlong handle, jobject frame) {
  Kit *kit = (Kit *) (intptr_t) handle;
  jclass frameClass = (*env)->GetObjectClass(env, frame);
  jlong timestamp = (*env)->GetLongField(env, frame, (*env)->GetFieldID(env, frameClass, "timestamp", "J"));
  jobject attributes = (*env)->GetObjectField(env, frame, (*env)->GetFieldID(env, frameClass, "attributes",
      "Lcom/calvelin/xheycamerasdk/camera/common/VideoFrame$Attributes;"));
  jboolean captured = attributes != NULL && (*env)->GetBooleanField(env, attributes,
      (*env)->GetFieldID(env, (*env)->GetObjectClass(env, attributes), "isCaptured", "Z"));

  // A captured frame takes the watermarks of processors that clear theirs after a capture.
  pthread_mutex_lock(&lock);
  for (int g = 0; g < GROUPS; g++) {
    for (int i = 0; i < MAX_PROCESSORS; i++) {
      Processor *p = kit->video[g][i];
      if (p != NULL && p->kind == KIND_WATERMARK && captured && p->auto_clear) clear_watermarks(env, p);
    }
  }
  pthread_mutex_unlock(&lock);

  Recorder *recorder = kit->recorder;
  if (recorder == NULL) return;
  pthread_mutex_lock(&recorder->lock);
  if (recorder->recording) {
    if (recorder->video_frames++ == 0) recorder->first_timestamp = timestamp;
    recorder->last_timestamp = timestamp;
  }
  pthread_mutex_unlock(&recorder->lock);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeOnAudioFrame(
    JNIEnv *env, jobject self, jlong handle, jobject frame) {
  Recorder *recorder = ((Kit *) (intptr_t) handle)->recorder;
  if (recorder == NULL) return;
  pthread_mutex_lock(&recorder->lock);
  if (recorder->recording) recorder->audio_frames++;
  pthread_mutex_unlock(&recorder->lock);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_MediaKit_nativeRelease(
    JNIEnv *env, jobject self, jlong handle) {
  Kit *kit = (Kit *) (intptr_t) handle;
  pthread_mutex_lock(&lock);
  for (int g = 0; g < GROUPS; g++) {
    for (int i = 0; i < MAX_PROCESSORS; i++) {
      if (kit->video[g][i]) processor_unref(env, kit->video[g][i]);
      if (kit->audio[g][i]) processor_unref(env, kit->audio[g][i]);
    }
  }
  pthread_mutex_unlock(&lock);
  if (kit->config) (*env)->DeleteGlobalRef(env, kit->config);
  // The recorder belongs to the Java MediaRecorder, which frees it in its own release.
  free(kit);
}

/* WatermarkProcessor */

JNIEXPORT jlong JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeCreate(
    JNIEnv *env, jobject self) {
  Processor *p = calloc(1, sizeof(Processor));
  p->kind = KIND_WATERMARK;
  p->refs = 1;
  return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeAddWatermark(
    JNIEnv *env, jobject self, jlong handle, jobject watermark) {
  Processor *p = (Processor *) (intptr_t) handle;
  pthread_mutex_lock(&lock);
  if (p->count == p->capacity) {
    p->capacity = p->capacity ? p->capacity * 2 : 4;
    p->watermarks = realloc(p->watermarks, p->capacity * sizeof(jobject));
  }
  p->watermarks[p->count++] = (*env)->NewGlobalRef(env, watermark);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeAutoClearWatermarkAfterCapture(
    JNIEnv *env, jobject self, jlong handle, jboolean auto_clear) {
  ((Processor *) (intptr_t) handle)->auto_clear = auto_clear;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeClearAllWatermarks(
    JNIEnv *env, jobject self, jlong handle) {
  pthread_mutex_lock(&lock);
  clear_watermarks(env, (Processor *) (intptr_t) handle);
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeSetMirrorFrontCameraOutput(
    JNIEnv *env, jobject self, jlong handle, jboolean mirror) {
  ((Processor *) (intptr_t) handle)->mirror = mirror;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeSetRotation(
    JNIEnv *env, jobject self, jlong handle, jint rotation) {
  ((Processor *) (intptr_t) handle)->rotation = rotation;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_mediakit_processor_WatermarkProcessor_nativeRelease(
    JNIEnv *env, jobject self, jlong handle) {
  pthread_mutex_lock(&lock);
  processor_unref(env, (Processor *) (intptr_t) handle);
  pthread_mutex_unlock(&lock);
}

/* MediaRecorder */

JNIEXPORT jboolean JNICALL Java_com_calvelin_xheycamerasdk_recorder_MediaRecorder_nativeIsRecording(
    JNIEnv *env, jobject self, jlong handle) {
  Recorder *recorder = (Recorder *) (intptr_t) handle;
  pthread_mutex_lock(&recorder->lock);
  jboolean recording = recorder->recording;
  pthread_mutex_unlock(&recorder->lock);
  return recording;
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_recorder_MediaRecorder_nativeStart(
    JNIEnv *env, jobject self, jlong handle, jstring path, jint width, jint height, jobject listener) {
  Recorder *recorder = (Recorder *) (intptr_t) handle;
  pthread_mutex_lock(&recorder->lock);
  int busy = recorder->recording;
  if (!busy) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    free(recorder->path);
    recorder->path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    recorder->width = width;
    recorder->height = height;
    recorder->listener = (*env)->NewGlobalRef(env, listener);
    recorder->video_frames = recorder->audio_frames = 0;
    recorder->first_timestamp = recorder->last_timestamp = 0;
    recorder->recording = 1;
  }
  pthread_mutex_unlock(&recorder->lock);
  if (busy) {
    call_listener(env, listener, "onError", "(ILjava/lang/String;)V", 1, (*env)->NewStringUTF(env, "already recording"));
  } else {
    call_listener(env, listener, "onStart", "()V");
  }
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_recorder_MediaRecorder_nativeStop(
    JNIEnv *env, jobject self, jlong handle) {
  Recorder *recorder = (Recorder *) (intptr_t) handle;
  pthread_mutex_lock(&recorder->lock);
  int was_recording = recorder->recording;
  recorder->recording = 0;
  jobject listener = recorder->listener;
  recorder->listener = NULL;
  double duration = (recorder->last_timestamp - recorder->first_timestamp) / 1e9;
  pthread_mutex_unlock(&recorder->lock);
  if (!was_recording) return;

  jclass infoClass = (*env)->FindClass(env, "com/calvelin/xheycamerasdk/recorder/VideoInfo");
  jobject info = (*env)->NewObject(env, infoClass, (*env)->GetMethodID(env, infoClass, "<init>", "()V"));
  (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "filePath", "Ljava/lang/String;"),
      (*env)->NewStringUTF(env, recorder->path));
  (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "width", "I"), recorder->width);
  (*env)->SetIntField(env, info, (*env)->GetFieldID(env, infoClass, "height", "I"), recorder->height);
  (*env)->SetDoubleField(env, info, (*env)->GetFieldID(env, infoClass, "duration", "D"), duration);
  call_listener(env, listener, "onStop", "(Lcom/calvelin/xheycamerasdk/recorder/VideoInfo;)V", info);
  (*env)->DeleteGlobalRef(env, listener);
}

JNIEXPORT void JNICALL Java_com_calvelin_xheycamerasdk_recorder_MediaRecorder_nativeRelease(
    JNIEnv *env, jobject self, jlong handle) {
  Recorder *recorder = (Recorder *) (intptr_t) handle;
  if (recorder->listener) (*env)->DeleteGlobalRef(env, recorder->listener);
  pthread_mutex_destroy(&recorder->lock);
  free(recorder->path);
  free(recorder);
}
