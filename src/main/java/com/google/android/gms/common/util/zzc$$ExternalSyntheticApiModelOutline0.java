/*
 * Gathers one-line static wrappers, each constructing one Android, Java or Flutter API object or
 * making one call on a passed object and returning its result unchanged. They share no state and
 * need no call order; callers select an overload only by its parameter types.
 */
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

public final class zzc$$ExternalSyntheticApiModelOutline0 {
    public static ImageReader.Builder m(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static ActivityManager.TaskDescription m(String label, int iconRes, int colorPrimary) {
        return new ActivityManager.TaskDescription(label, iconRes, colorPrimary);
    }

    public static void m() {
    }

    /**
     * DelegateLastClassLoader searches dexPath before asking parent, reversing the usual
     * parent-first lookup.
     */
    public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void m$2() {
    }

    /**
     * The IOException from the MediaMuxer constructor reaches the caller unhandled.
     */
    public static MediaMuxer m(FileDescriptor fileDescriptor, int format) throws IOException {
        return new MediaMuxer(fileDescriptor, format);
    }

    public static void m$3() {
    }

    public static void m$4() {
    }

    /**
     * A malformed range string makes Locale.LanguageRange throw IllegalArgumentException, which
     * passes straight through.
     */
    public static Locale.LanguageRange m(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void m$1() {
    }

    public static void m$5() {
    }

    /**
     * The mode is forwarded unchecked to View.setImportantForAutofill.
     */
    public static void m(FlutterView flutterView, int mode) {
        flutterView.setImportantForAutofill(mode);
    }

    public static OnBackInvokedDispatcher m(FlutterActivity flutterActivity) {
        return flutterActivity.getOnBackInvokedDispatcher();
    }
}
