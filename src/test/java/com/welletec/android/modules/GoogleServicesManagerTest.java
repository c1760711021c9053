/*
 * Exercises GoogleServicesManager's sign-in, sign-out, scores, achievements and screens the way
 * the game does. Awake is called from a thread of its own while the main thread serves posts, and
 * results are read back as the messages sent to the GoogleServicesManager object. Games and
 * GoogleApiAvailability hold the world each test sets up: a player or none, the sign-in error,
 * device status, leaderboards and achievements. freshProcess clears that world and the manager's
 * statics before each test, and endProcess takes down any activity still alive, so no listener or
 * message carries into the next test. The count stored under canceledSignInCounter decides whether
 * a launch signs in by itself.
 */
package com.welletec.android.modules;

import static com.welletec.android.modules.GameCalls.idle;
import static com.welletec.android.modules.GameCalls.messages;
import static com.welletec.android.modules.GameCalls.onGameThread;
import static com.welletec.android.modules.GameCalls.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.welletec.blockybronco.UnityPlayerActivity;
import com.welletec.playservices.PlayServicesIds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesManagerTest {
    /**
     * Captured once when the class loads, so freshProcess can put back the default sign-in error
     * after a test replaces it.
     */
    private static final ConnectionResult SIGN_IN_REQUIRED = Games.signInError;
    private static final String GSM = "GoogleServicesManager";
    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void freshProcess() throws Exception {
        GameCalls.freshProcess();
        GoogleServicesManager.mGoogleApiClient = null;
        GoogleServicesManager.mAchievementSteps = null;
        GoogleServicesManager.mLoadAchievementsPendingResult = null;
        // PlayGamesUi is a single shared instance, so without this a screen requested in one test
        // could still be pending in the next.
        PlayGamesUi.getInstance().resetPending();
        // SUCCESS lets Awake build a client; tests that need the error path set another status
        // after this.
        GoogleApiAvailability.deviceStatus = ConnectionResult.SUCCESS;
        Games.player = null;
        Games.signInError = SIGN_IN_REQUIRED;
        Games.scores.clear();
        Games.achievements.clear();
    }

    @After
    public void endProcess() throws Exception {
        // Some tests destroy the activity themselves, so only one that is still alive is taken
        // down here.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        GameCalls.freshProcess();
    }

    /**
     * Awake runs on a game thread while the main thread serves the posts it waits for; the extra
     * idle then delivers whatever Awake posted last.
     */
    private Activity startAndAwake() throws InterruptedException {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        onGameThread(() -> GoogleServicesManager.Awake(true));
        idle();
        return controller.get();
    }

    private SharedPreferences prefs() {
        return controller.get().getSharedPreferences("ffgoogleservicesmanager", Context.MODE_PRIVATE);
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a PNG to icon.png under dir, so a Player can
     * carry an icon URI; each call overwrites the same file.
     */
    private static Uri png(int width, int height, File dir) throws Exception {
        File file = new File(dir, "icon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Checks the PNG signature in the first four bytes, then decodes the image and compares its
     * size, e.g. 3 by 2 for the icon written by png(3, 2, ...).
     */
    private static void assertPng(String base64, int width, int height) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
    }

    @Test
    public void awakeSignsInWithPlayerIconAsPngAndStartSignOutSignsOut() throws Exception {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Games.player = new Player("p1", "Ann", png(3, 2, controller.get().getCacheDir()));
        onGameThread(() -> GoogleServicesManager.Awake(true));
        // Sign-in finishes with background work, so until serves the main thread for up to 500
        // rounds of 10 ms until the success message arrives.
        until(() -> !messages(GSM, "onAuthenticationSuccess").isEmpty());

        assertEquals(Arrays.asList("1"), messages(GSM, "refreshSignInState"));
        // The message is id, name and icon; the limit of 3 keeps everything after the second comma
        // in the icon part.
        String[] success = messages(GSM, "onAuthenticationSuccess").get(0).split(",", 3);
        assertEquals("p1", success[0]);
        assertEquals("Ann", success[1]);
        assertPng(success[2], 3, 2);

        GoogleServicesManager.StartSignOut();
        idle();
        assertNull(Games.player);
        assertFalse(GoogleServicesManager.mGoogleApiClient.isConnected());
        assertEquals(Arrays.asList("1", "0"), messages(GSM, "refreshSignInState"));
        // Signing out counts as a cancel and raises the count from 0 to 1, just as canceling the
        // resolution does in the next test.
        assertEquals(1, prefs().getInt("canceledSignInCounter", 0));
    }

    @Test
    public void failedSignInShowsResolutionAndACancelStopsAutoSignInUntilStartSignIn() throws Exception {
        Activity activity = startAndAwake();
        // With no player, Games.signInError applies: the state goes to 0, the failure is sent with
        // empty text, and the error's resolution is started for a result.
        assertEquals(Arrays.asList("0"), messages(GSM, "refreshSignInState"));
        assertEquals(Arrays.asList(""), messages(GSM, "onAuthenticationFailed"));
        ShadowActivity.IntentForResult resolution = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleServicesManager.signInRequestCode, resolution.requestCode);

        // Canceling the resolution is what raises the count to 1.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs().getInt("canceledSignInCounter", 0));

        // A later launch no longer signs in by itself, even with a player there.
        Games.player = new Player("p1", "Ann", null);
        controller.pause().stop().destroy();
        // A new activity without a fresh process, so the client from the first Awake is still
        // there; with the count at 1, it stays disconnected.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle();
        assertFalse(GoogleServicesManager.mGoogleApiClient.isConnected());

        // An explicit sign-in ignores the count, connects, sends "null" for a player with no icon
        // and resets the count to 0.
        GoogleServicesManager.StartSignIn();
        until(() -> !messages(GSM, "onAuthenticationSuccess").isEmpty());
        assertEquals(Arrays.asList("p1,Ann,null"), messages(GSM, "onAuthenticationSuccess"));
        assertEquals(0, prefs().getInt("canceledSignInCounter", 0));
    }

    @Test
    public void failuresWithoutResolutionShowTheStringResources() throws Exception {
        // A ConnectionResult built from a bare code carries no resolution, so the failure is shown
        // in an alert dialog with the other-error string.
        Games.signInError = new ConnectionResult(7);
        Activity activity = startAndAwake();
        assertEquals(Arrays.asList(""), messages(GSM, "onAuthenticationFailed"));
        assertEquals(activity.getString(PlayServicesIds.StringIds.gamehelper_sign_in_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A result of 10002 for the sign-in request, fed straight to onActivityResult, brings up a
        // dialog with the sign-in-failed text.
        shadowOf(activity).callOnActivityResult(GoogleServicesManager.signInRequestCode, 10002, null);
        assertEquals(activity.getString(PlayServicesIds.StringIds.gamehelper_sign_in_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withoutPlayServicesAwakeShowsTheErrorDialogAndRegistersNothing() throws Exception {
        // A status other than SUCCESS stops Awake before it builds a client; with status 2, an
        // error dialog is shown.
        GoogleApiAvailability.deviceStatus = 2;
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        GoogleServicesManager.Awake(true);  // this branch builds a dialog and waits for nothing
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(GoogleServicesManager.mGoogleApiClient);

        GoogleApiAvailability.deviceStatus = 16;  // an error with no dialog to resolve it
        GoogleServicesManager.Awake(true);
        assertNull(GoogleServicesManager.mGoogleApiClient);
    }

    @Test
    public void callsPostedAsTheActivityClosesAreDropped() throws Exception {
        startAndAwake();
        // Each call below is posted to the main thread, and the idle runs them only after destroy;
        // the test expects them to be dropped there, so the state list holds just the two 0
        // values.
        controller.pause().stop();
        GoogleServicesManager.StartSignIn();
        GoogleServicesManager.StartSignOut();
        GoogleServicesManager.StartAchievementsActivity();
        controller.destroy();
        idle();
        assertEquals(Arrays.asList("0", "0"), messages(GSM, "refreshSignInState"));
    }

    @Test
    public void submitScoreReportsSuccessOrFailure() throws Exception {
        Games.player = new Player("p1", "Ann", null);
        Games.scores.put("lb", 0L);
        startAndAwake();
        // The unknown leaderboard fails with empty text while lb stores 42; the idle below
        // delivers both results.
        GoogleServicesManager.SubmitScore("lb", 42, 7);
        GoogleServicesManager.SubmitScore("unknown", 5, 7);
        idle();
        assertEquals(Arrays.asList("lb,42"), messages(GSM, "onSubmitScoreSuccess"));
        assertEquals(42L, (long) Games.scores.get("lb"));
        assertEquals(Arrays.asList(""), messages(GSM, "onSubmitScoreFailed"));
    }

    @Test
    public void achievementsUnlockOrSetStepsAndSendOneProgressMessagePerCall() throws Exception {
        Achievement standard = new Achievement("a1", Achievement.TYPE_STANDARD, 0);
        Achievement sevenSteps = new Achievement("a2", Achievement.TYPE_INCREMENTAL, 7);
        Achievement fourSteps = new Achievement("a3", Achievement.TYPE_INCREMENTAL, 4);
        for (Achievement a : Arrays.asList(standard, sevenSteps, fourSteps)) Games.achievements.put(a.getAchievementId(), a);
        Games.player = new Player("p1", "Ann", null);
        startAndAwake();
        idle();

        // Percentages become steps: 100 unlocks the standard a1, and 50 percent of a2's 7 steps is
        // 3.5, stored as 3.
        GoogleServicesManager.SubmitAchievementsBatch("a1,a2", "100,50");
        assertTrue(standard.unlocked);
        assertEquals(3, sevenSteps.currentSteps);
        GoogleServicesManager.SubmitAchievement("a3", 10);  // 0.4 steps: nothing is sent
        assertEquals(0, fourSteps.currentSteps);
        // 100 percent unlocks a2 whatever its current steps.
        GoogleServicesManager.SubmitAchievement("a2", 100);
        assertTrue(sevenSteps.unlocked);

        // The batch yields one message, a1's, the a3 call none, and the last a2 call one;
        // percentages are printed with six decimals.
        assertEquals(Arrays.asList("a1,100.000000", "a2,100.000000"),
                messages(GSM, "onAchievementProgressChanged"));
    }

    @Test
    public void screensOpenWhenConnectedOrAfterSigningIn() throws Exception {
        Games.player = new Player("p1", "Ann", null);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class);
        // Preferences are app-wide, so a count written through this activity, not yet started,
        // holds for the one startAndAwake builds, and Awake leaves the client disconnected.
        controller.get().getSharedPreferences("ffgoogleservicesmanager", Context.MODE_PRIVATE).edit().putInt("canceledSignInCounter", 1).commit();
        Activity activity = startAndAwake();
        assertFalse(GoogleServicesManager.mGoogleApiClient.isConnected());

        // Opening a screen while disconnected signs in first; the screen's activity starts only
        // once the client connects.
        GoogleServicesManager.StartAchievementsActivity();
        until(() -> GoogleServicesManager.mGoogleApiClient.isConnected());
        idle();
        // The achievements screen is started with request code 262154, and the leaderboard screen
        // below with 262155 and its id as an extra.
        assertEquals(262154, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        GoogleServicesManager.StartLeaderboardActivity("lb");
        idle();
        ShadowActivity.IntentForResult leaderboard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(262155, leaderboard.requestCode);
        assertEquals("lb", leaderboard.intent.getStringExtra("leaderboardId"));

        // Play Games' screen asks to reconnect: counted as a cancel, automatic sign-in stops.
        shadowOf(activity).callOnActivityResult(262155, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals(1, prefs().getInt("canceledSignInCounter", 0));
    }

    @Test
    public void aDrawableThatIsNoBitmapIsDrawnAtItsSize() throws Exception {
        // A ShapeDrawable has no bitmap, so the encoder draws it onto a bitmap of its intrinsic
        // size, 4 by 5 here.
        ShapeDrawable shape = new ShapeDrawable();
        shape.setIntrinsicWidth(4);
        shape.setIntrinsicHeight(5);
        String[] encoded = new String[1];
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The result arrives through the callback, possibly later, so until serves the main thread
        // until it is set.
        DrawableEncoder.encodeToBase64(shape, s -> encoded[0] = s);
        until(() -> encoded[0] != null);
        assertPng(encoded[0], 4, 5);

        encoded[0] = null;
        // A ColorDrawable reports no intrinsic size (-1), yet the encoder still yields a 1 by 1
        // PNG.
        DrawableEncoder.encodeToBase64(new ColorDrawable(Color.RED), s -> encoded[0] = s);
        until(() -> encoded[0] != null);
        assertPng(encoded[0], 1, 1);
    }
}
