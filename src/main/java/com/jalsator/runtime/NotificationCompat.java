/*
 * Wraps the platform notification builder behind a chainable builder: each setter forwards one
 * call to the wrapped builder and returns the wrapper. The constructor chooses how to create the
 * platform builder by API level. From API 26 it first registers the default channel and binds the
 * builder to it. Below that it uses the builder without a channel. Each Style subclass owns one
 * platform style object, filled through its own setters, which setStyle hands to the builder
 * through platformStyle. build() then produces the notification from whatever the builder holds at
 * that moment.
 */
package com.jalsator.runtime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * The subset of a notification builder that OMNotificationHelper uses, over
 * android.app.Notification.Builder. androidx's Style lacks a public setBigContentTitle and
 * setSummaryText, hence this class.
 */
public class NotificationCompat {
    /** From API 26 on, a notification without a channel is dropped, so all go to this one. */
    static final String CHANNEL_ID = "jalsator_default";

    /**
     * One wrapper per notification. Chained calls such as setContentTitle(t).setContentText(s) all
     * write into the same platform builder.
     */
    public static class Builder {
        /**
         * Fixed at construction. Every setter writes into it and build() reads from it.
         */
        private final Notification.Builder mBuilder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // NotificationChannel and the two-argument builder constructor exist only from API 26,
            // so older devices must take the else branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel again is a no-op, so this is safe on every build.
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                // Binding the builder to CHANNEL_ID ties the notification to the channel
                // registered just above.
                mBuilder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                // Channels do not exist below API 26. This single-argument constructor is the
                // deprecated one that the SuppressWarnings on the constructor covers.
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setContentInfo(CharSequence info) {
            mBuilder.setContentInfo(info);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        /**
         * The flags are the platform's Notification.DEFAULT_* bits. From API 26 the channel's
         * settings govern sound, vibration and lights instead.
         */
        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) {
            mBuilder.setDefaults(defaults);
            return this;
        }

        /**
         * Like setDefaults and setLights, this is deprecated on the platform. On API 26 and later
         * the channel's importance takes its place.
         */
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            mBuilder.setPriority(priority);
            return this;
        }

        public Builder setNumber(int number) {
            mBuilder.setNumber(number);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        public Builder setUsesChronometer(boolean usesChronometer) {
            mBuilder.setUsesChronometer(usesChronometer);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        /**
         * The progress value is read against max. For example, max 100 with progress 25 draws a
         * quarter-filled bar, while indeterminate true ignores both numbers.
         */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            mBuilder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        /**
         * A null style clears any expanded layout. Otherwise the platform style object held by the
         * wrapper is what the builder receives.
         */
        public Builder setStyle(Style style) {
            mBuilder.setStyle(style == null ? null : style.platformStyle());
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }

    /** An expanded layout; each subclass forwards to the matching platform style. */
    public abstract static class Style {
        /**
         * Subclasses override these with their own return type, so a chain like
         * bigText(x).setSummaryText(y) keeps the subclass's methods available.
         */
        public abstract Style setBigContentTitle(CharSequence title);
        public abstract Style setSummaryText(CharSequence summaryText);
        /**
         * Package-private, so the platform object is reached only inside this package;
         * Builder.setStyle is the caller.
         */
        abstract Notification.Style platformStyle();
    }

    public static class BigPictureStyle extends Style {
        /**
         * Created together with the wrapper, one per instance. Every setter of this class writes
         * into it.
         */
        private final Notification.BigPictureStyle mStyle = new Notification.BigPictureStyle();

        public BigPictureStyle bigPicture(Bitmap picture) {
            mStyle.bigPicture(picture);
            return this;
        }

        @Override
        public BigPictureStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        @Override
        public BigPictureStyle setSummaryText(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return mStyle;
        }
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        /**
         * Sets the long text shown when the notification is expanded.
         */
        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }

        @Override
        public BigTextStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        @Override
        public BigTextStyle setSummaryText(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return mStyle;
        }
    }

    public static class InboxStyle extends Style {
        private final Notification.InboxStyle mStyle = new Notification.InboxStyle();

        /**
         * Each call appends one line, so lines appear in the order they were added.
         */
        public InboxStyle addLine(CharSequence line) {
            mStyle.addLine(line);
            return this;
        }

        @Override
        public InboxStyle setBigContentTitle(CharSequence title) {
            mStyle.setBigContentTitle(title);
            return this;
        }

        @Override
        public InboxStyle setSummaryText(CharSequence summaryText) {
            mStyle.setSummaryText(summaryText);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return mStyle;
        }
    }
}
