package com.google.android.gms.common.util;

import android.app.ActivityManager;
import android.media.ImageReader;
import android.media.MediaMuxer;
import android.window.OnBackInvokedDispatcher;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

/**
 * Each method wraps one platform call so callers can guard it with a Build.VERSION.SDK_INT check,
 * since older Android releases lack these APIs.
 */
public final class zzc$$ExternalSyntheticApiModelOutline0 {
    /**
     * ImageReader.Builder exists only from API 33.
     */
    public static ImageReader.Builder m(int i, int i2) {
        return new ImageReader.Builder(i, i2);
    }

    public static ActivityManager.TaskDescription m(String str, int i, int i2) {
        return new ActivityManager.TaskDescription(str, i, i2);
    }

    public static void m() {
    }

    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void m$2() {
    }

    /**
     * Needs API 26; throws IOException when the muxer cannot open the descriptor for writing.
     */
    public static MediaMuxer m(FileDescriptor fileDescriptor, int i) throws IOException {
        return new MediaMuxer(fileDescriptor, i);
    }

    public static void m$3() {
    }

    public static void m$4() {
    }

    public static Locale.LanguageRange m(String str) {
        return new Locale.LanguageRange(str);
    }

    public static void m$1() {
    }

    public static void m$5() {
    }

    public static void m(FlutterView flutterView, int i) {
        flutterView.setImportantForAutofill(i);
    }

    /**
     * getOnBackInvokedDispatcher exists only from API 33.
     */
    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        OnBackInvokedDispatcher onBackInvokedDispatcher;
        onBackInvokedDispatcher = flutterActivity.getOnBackInvokedDispatcher();
        return onBackInvokedDispatcher;
    }
}
