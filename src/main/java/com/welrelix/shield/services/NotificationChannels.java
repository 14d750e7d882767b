package com.welrelix.shield.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.VibrationEffect;

import binder.BinderHolder;

/**
 * Static helpers for channel setup and a few unrelated framework setters; the Hebrew strings are
 * user-visible text.
 */
public abstract class NotificationChannels {

    public static void setFallDetectedDescription(NotificationChannel channel) {
        channel.setDescription("מוצג כשזוהתה נפילה אפשרית");
    }

    public static NotificationChannel createPermanentWatchChannel() {
        return new NotificationChannel("argos_perm_watch", "תקינות ההגנה", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setInactivityDescription(NotificationChannel channel) {
        channel.setDescription("בדיקה שהכל בסדר כשאין פעילות");
    }

    public static NotificationChannel createWellnessCheckChannel() {
        return new NotificationChannel("argos_wellness_check", "בדיקת שלום", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createOverheatChannel() {
        return new NotificationChannel("argos_overheat", "התראת חום או קור מסוכן", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getGmsAvailabilityChannel(NotificationManager manager) {
        // Returns null when no channel with this id exists yet.
        return manager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createGmsAvailabilityChannel(String name) {
        return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static IBinder toBinder(BinderHolder holder) {
        return holder.getBinder();
    }

    public static VibrationEffect createVibrationWaveform(long[] pattern) {
        // Repeat index 0 loops the pattern from its start until cancelled.
        return VibrationEffect.createWaveform(pattern, 0);
    }

    public static void setBatteryWarningDescription(NotificationChannel channel) {
        channel.setDescription("מתריע על סביבה חמה או קרה מסוכנת");
    }

    public static void setRequiresBatteryNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresBatteryNotLow(required);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    public static NotificationChannel createOverheatBasicChannel() {
        // Shares the id "argos_overheat" with createOverheatChannel, so only one of the two can be
        // registered at a time and the first one created keeps its name.
        return new NotificationChannel("argos_overheat", "התראת חום מסוכן", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setCentralLinkDescription(NotificationChannel channel) {
        channel.setDescription("מתריע כשהסוללה מתחממת בצורה מסוכנת");
    }

    public static void setRequiresStorageNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }

    public static NotificationChannel createFallAlertChannel() {
        return new NotificationChannel("argos_fall_alert", "התראת נפילה", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createScanChannel(String name) {
        return new NotificationChannel("argos_scan", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createAlertChannel(String name) {
        return new NotificationChannel("argos_alerts", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createChannel(String name) {
        // The threat channel, read back by getThreatChannel.
        return new NotificationChannel("argos_threats", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getThreatChannel(NotificationManager manager) {
        // Returns null when no channel with this id exists yet.
        return manager.getNotificationChannel("argos_threats");
    }

    public static NotificationChannel createColdChannel() {
        // The cold alert posts to "argos_overheat", so this is that channel under a cold-weather
        // name; registering it renames the existing channel.
        return new NotificationChannel("argos_overheat", "התראת קור מסוכן", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setColdWarningDescription(NotificationChannel channel) {
        channel.setDescription("מתריע כשהסביבה סביב הטלפון קרה מאוד");
    }

    /**
     * Settings of an alert channel: vibration, lights, a badge and full content on the lock
     * screen.
     */
    public static void applyChannelSettings(NotificationChannel channel) {
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
