/*
 * Supplies the notification small icon, the same resource id for any intent.
 */
package com.welletec.notifications;

import android.content.Intent;

class SmallIconProvider
{
	static int getSmallIcon(final Intent intent)
	{
		return NotificationResources.SmallIconRes.fatapp_local_notfn_small_icon;
	}
}
