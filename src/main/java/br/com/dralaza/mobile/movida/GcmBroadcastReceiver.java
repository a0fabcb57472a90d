/*
 * Handles an incoming push intent, which must carry a message extra; the title falls back to the
 * app name. The message and title are saved as pending through AndroidSystemUtil. It then posts a
 * status-bar notification that opens MainActivity.
 */
package br.com.dralaza.mobile.movida;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import br.com.dralaza.mobile.movida.util.AndroidSystemUtil;

/**
 * Receives a push message: keeps it for MainActivity's next resume and shows it in the status bar.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		if (message == null) {
			// Without a message, nothing is stored or shown.
			return;
		}
		String title = intent.getStringExtra("title");
		if (title == null) {
			title = context.getResources().getString(R.string.app_name);
		}

		// --- kept until MainActivity shows it
		AndroidSystemUtil.setNotify(context, true, message, title);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 a channel is required. Creating it again with the same id only
			// updates it, here renaming it to the latest title.
			nm.createNotificationChannel(new NotificationChannel("push", title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "push");
		} else {
			builder = new Notification.Builder(context);
		}
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(message).setContentIntent(open).setAutoCancel(true);
		// randIntNotify returns the same stored id every time, so a new push replaces the previous
		// notification instead of adding another.
		nm.notify(AndroidSystemUtil.randIntNotify(context), builder.build());
	}
}
