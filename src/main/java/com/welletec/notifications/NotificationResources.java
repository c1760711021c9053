package com.welletec.notifications;

// Resource ids used by the local notifications
final public class NotificationResources
{
	/**
	 * Fixed resource ids; they must match the ids generated for the app's resources or the lookups
	 * fail.
	 */
	final public static class SmallIconRes
	{
		final public static int fatapp_local_notfn_small_icon = 2130837636;
	}
	
	final public static class ColorRes
	{
		public final static int fatapp_local_notfn_color = 2131558453;
	}
}
