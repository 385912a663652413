/*
 * Receives push registration and push message callbacks. On registration, the token is stored as
 * device_token in the config. If that write throws, the device is unregistered again. Each message
 * becomes a notification whose text depends on the promotion count, and tapping it opens
 * MainActivity, with the promotion id attached only when the count is exactly one.
 */
package com.pelrero.omniid.omnitel;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.pelrero.omniid.omnitel.activities.MainActivity;

public class C2DMReceiver extends C2DMBaseReceiver {
   public C2DMReceiver() {
      // The sender passed to the base receiver is the same literal as AppActivity.C2DM_ACCOUNT.
      super("sender@example.com");
   }


   public void onRegistered(Context context, String registration) {
      Log.w("onRegistered", registration);

      try {
         ContentValues config = new ContentValues();
         config.put("device_token", registration);
         DB.getInstance().updateConfig(config);
      } catch (Exception e) {
         // Dropping the registration here means the device does not stay registered without a
         // stored token.
         C2DMessaging.unregister(this.getBaseContext());
         Log.d("C2DMReceiver", "Registration error: " + e.toString());
      }
   }


   public void onUnregistered (Context context) { }

   public void onError(Context context, String errorId) { }

   protected void onMessage(Context context, Intent intent) {
      // Both extras arrive as strings. The count is compared as text, so only the exact string "1"
      // takes the single-promotion path.
      String promotionsCount = intent.getStringExtra ("promotion_count");
      String promotionsID = intent.getStringExtra ("promotion_id");
      String message = "";

      if (promotionsCount.equalsIgnoreCase("1")) {
         message = getString(R.string.push_single);
      } else {
         message = getString(R.string.push_multiple);
         // The plural template's placeholders are filled in order. For count "3", ||count||
         // becomes "3" and ||offers|| becomes offers_word_base followed by Utils.getSuffix(3,
         // true). A non-numeric count makes parseInt throw.
         message = message.replace("||count||", promotionsCount);
         message = message.replace ("||offers||", getString(R.string.offers_word_base) +
               Utils.getSuffix(Integer.parseInt(promotionsCount), true));
      }

      Intent resultIntent = new Intent(this, MainActivity.class);
      if (promotionsCount.equalsIgnoreCase("1")) {
         resultIntent.putExtra ("promotion_id", Integer.parseInt(promotionsID));
      }
      // A random ID in 0..Integer.MAX_VALUE-1 gives each push its own notification instead of
      // replacing the last one, and, as the request code, its own PendingIntent with its extras.
      int     mId             = (int) (Math.random() * Integer.MAX_VALUE);
      PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
         mId,
         resultIntent,
         PendingIntent.FLAG_UPDATE_CURRENT
      );

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
      builder.setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setContentText (message);
      // On Lollipop and later the launcher image is set as the large icon and the logo as the
      // small one. Older versions get only the launcher image as the small icon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
         builder.setSmallIcon(R.drawable.logo);
      } else {
         builder.setSmallIcon(R.drawable.ic_launcher);
      }

      NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

      // The same random mId is used here and as the PendingIntent request code.
      mNotificationManager.notify(mId, builder.build());
   }
}
