/*
 * Builds the app's two kinds of notification: an ongoing one shown while recording, and a prompt
 * asking the user to confirm an incoming recording. Both channels are registered before each
 * notification is built, so callers need no setup step. Both notifications open MainActivity
 * through open, which passes the recording id as the "incoming" extra.
 */
package kr.jalrovan.counsel;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

final class Notifications {
    static final String RECORDING = "recording";
    static final String INCOMING = "incoming";

    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel recording = new NotificationChannel(
                RECORDING, "대면 상담 녹음", NotificationManager.IMPORTANCE_LOW);
        NotificationChannel incoming = new NotificationChannel(
                INCOMING, "상담녹음 확인", NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(recording);
        manager.createNotificationChannel(incoming);
    }

    /**
     * The id is part of the action, so every id gets its own PendingIntent even when hash codes
     * collide. FLAG_UPDATE_CURRENT refreshes the extras of an existing one. The recording
     * notification passes "", which gives an empty extra.
     */
    static PendingIntent open(Context context, String id) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("kr.jalrovan.counsel.OPEN." + id)
                .putExtra("incoming", id)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, id.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Ongoing means the user cannot swipe it away, and private visibility hides its text on a
     * secure lock screen.
     */
    static Notification recording(Context context) {
        channels(context);
        return new Notification.Builder(context, RECORDING)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("상담녹음 중")
                .setContentText("종료하려면 앱으로 돌아와 주세요.")
                .setContentIntent(open(context, ""))
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }

    /**
     * On API 33 and later without the notification permission, it returns without posting. Posting
     * uses the id as the tag with number 2, so each id has one notification and a repeat call for
     * the same id replaces it.
     */
    static void incoming(Context context, String id) {
        channels(context);
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Notification notification = new Notification.Builder(context, INCOMING)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("상담일지에 올릴까요?")
                .setContentText("녹음과 상담 대상을 확인해 주세요.")
                .setContentIntent(open(context, id))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        context.getSystemService(NotificationManager.class)
                .notify(id, 2, notification);
    }
}
