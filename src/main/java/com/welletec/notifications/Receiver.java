/*
 * Turns a broadcast into a posted notification. It reads the id, title and text extras, sets the
 * small icon and the app's launcher icon, and on tap opens the app's launch activity. Any
 * forwarded game tag or game id is copied onto that launch intent. Colour, big-text style and the
 * build call are chosen by API level. Any exception is printed and swallowed, so no notification
 * appears.
 */
package com.welletec.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.Keep;

public class Receiver extends BroadcastReceiver
{
	@Keep
	final static public String ID_EXTRA    = "com.welletec.notifications.Id"   ;
	@Keep
	final static public String TITLE_EXTRA = "com.welletec.notifications.Title";
	@Keep
	final static public String TEXT_EXTRA  = "com.welletec.notifications.Text" ;
	
	/**
	 * These two are copied unchanged onto the launch intent so the opened activity can read them.
	 */
	@Keep
	final static public String GAME_DEFINED_TAG_EXTRA = "com.welletec.notifications.TagFromGame";
	@Keep
	final static public String GAME_DEFINED_ID_EXTRA  = "com.welletec.notifications.IdFromGame" ;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

			Resources      resources      = context.getResources();
			ApplicationInfo appInfo       = context.getApplicationInfo();
			PackageManager packageManager = context.getPackageManager();
			String         packageName    = context.getPackageName();

			// The large icon is decoded from the application's own icon resource.
			Bitmap largeIcon   = BitmapFactory.decodeResource( resources, appInfo.icon );

			// A missing id defaults to 0, so such notifications replace one another when posted
			// under the same id.
			int              id      = intent.getIntExtra( ID_EXTRA   , 0    );
			CharSequence     title   = intent.getCharSequenceExtra( TITLE_EXTRA );
			CharSequence     text    = intent.getCharSequenceExtra( TEXT_EXTRA  );
			// SmallIconProvider returns the same resource whatever the intent holds.
			int              icon    = SmallIconProvider.getSmallIcon( intent );
			// This is null when the package has no launch activity; with a forwarded extra,
			// putExtra then throws into the catch below.
			Intent           mainActivityIntent = packageManager.getLaunchIntentForPackage( packageName );

			if (intent.hasExtra( GAME_DEFINED_TAG_EXTRA ))
				mainActivityIntent.putExtra( GAME_DEFINED_TAG_EXTRA, intent.getStringExtra( GAME_DEFINED_TAG_EXTRA ) );
			
			if (intent.hasExtra( GAME_DEFINED_ID_EXTRA  ))
				mainActivityIntent.putExtra( GAME_DEFINED_ID_EXTRA , intent.getIntExtra   ( GAME_DEFINED_ID_EXTRA , 0 ) );

			// Each notification's id is its request code, so each keeps its own extras.
			PendingIntent mainActivityPendingIntent = PendingIntent.getActivity( context, id, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT );

			
			// Auto-cancel removes the notification once the user taps it.
			Notification.Builder builder = new Notification.Builder( context )
			.setContentTitle( title )
			.setContentText( text )
			.setSmallIcon( icon )
			.setLargeIcon( largeIcon )
			.setContentIntent( mainActivityPendingIntent )
			.setAutoCancel( true )
			;
			
			// API 23+ uses the theme-aware getColor with a null theme, and 21–22 the older
			// overload. Below 21 no colour is set, since setColor needs API 21.
			if (Build.VERSION.SDK_INT >= 23)
				applyColorApi23( resources, builder );
			else if (Build.VERSION.SDK_INT >= 21)
				applyColor( resources, builder );
			
			// The big-text style expands long text, and priority is set low here only on API 21+.
			if (Build.VERSION.SDK_INT >= 21)
				applyBigText( builder, text );
			
			// build() exists from API 16, and getNotification() is used before that.
			notificationManager.notify( id, (Build.VERSION.SDK_INT >= 16) ? buildNotification( builder ) : buildLegacyNotification( builder ) );
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@TargetApi(15)
	private Notification buildLegacyNotification(Notification.Builder builder)
	{
		return builder.getNotification();
	}
	
	@TargetApi(16)
	private Notification buildNotification(Notification.Builder builder)
	{
		return builder.build();
	}
	
	@TargetApi(21)
	private void applyBigText(Notification.Builder builder, CharSequence text)
	{
		builder.setPriority( Notification.PRIORITY_LOW );
		builder.setStyle( new Notification.BigTextStyle().bigText( text ) );
	}
	
	@TargetApi(21)
	private void applyColor(Resources resources, Notification.Builder builder)
	{
		builder.setColor( resources.getColor( NotificationResources.ColorRes.fatapp_local_notfn_color ) );
	}
	
	@TargetApi(23)
	private void applyColorApi23(Resources resources, Notification.Builder builder)
	{
		builder.setColor( resources.getColor( NotificationResources.ColorRes.fatapp_local_notfn_color, null ) );
	}
}
