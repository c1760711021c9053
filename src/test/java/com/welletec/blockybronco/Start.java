package com.welletec.blockybronco;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part of a start (README: mvn -q test -Dtest=Start): launches the package's
 * launch activity as the launcher does, in a new task whose root it is, starts each activity that
 * it asks for in turn, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This follows each activity's next started intent until none is started.
        while (intent != null) {
            // The intent's component must name an Activity subclass, or asSubclass throws.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // A new-task intent makes the activity root of its task, as the launcher's intent
            // does; any other intent does not.
            shadowOf(controller.get()).setIsTaskRoot((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            Activity activity = controller.setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            System.out.println("Started " + activity.getComponentName().flattenToShortString()
                    + (activity.isFinishing() ? ", finishing" : ", resumed")
                    + (content.getChildCount() > 0 ? ", showing " + content.getChildAt(0).getClass().getSimpleName() : ""));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
