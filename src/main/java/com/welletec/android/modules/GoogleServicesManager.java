/*
 * Bridges Unity calls to Google Play Games sign-in, leaderboards and achievements. Awake checks
 * Play services availability. On success it posts registration of a GoogleSignInListener to
 * AppGlobals.handler and blocks until that has run; otherwise it shows the error dialog. The
 * listener owns the static GoogleApiClient: it builds it in onCreate, connects on resume when auto
 * sign-in is on, disconnects on pause and clears it on destroy. Every static entry point that uses
 * the client returns early while it is null. Achievement submission also waits for
 * mAchievementSteps, which is loaded after the first connection. Results go back to Unity as
 * messages to the "GoogleServicesManager" object.
 */
package com.welletec.android.modules;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;

import com.welletec.fatapptrunk.AppGlobals;
import com.welletec.fatapptrunk.UnityHelper;
import com.welletec.fatapptrunk.lifecycle.LifecycleAdapter;
import com.welletec.fatapptrunk.lifecycle.LifecycleListener;
import com.welletec.playservices.BaseGameUtils;
import com.welletec.playservices.PlayServicesIds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Keep
public class GoogleServicesManager {

	/**
	 * autoSignIn is on only while the stored cancellation count is below this value. With 1, a
	 * single cancelled sign-in or sign-out stops automatic connection on later launches.
	 */
	private static final int kCancellationsBeforeStoppingAutoSignIn = 1;

	/**
	 * Request codes: signInRequestCode is passed to resolveConnectionFailure and matched in
	 * onActivityResult, and errorDialogRequestCode goes to the Play services error dialog.
	 */
	final public static int errorDialogRequestCode = 0x00040002;
	final public static int signInRequestCode = 0x00040001;
	
	/**
	 * The private preferences file keeps the cancellation counter across launches.
	 */
	private static SharedPreferences getSharedPrefs(){
		return AppGlobals.appContext.getSharedPreferences( "ffgoogleservicesmanager", Context.MODE_PRIVATE );
	}
	
	public static void Awake (boolean enableLog) {
		GoogleApiAvailability apiLib = GoogleApiAvailability.getInstance();
	    // Arms the one-shot progress message, so the first achievement update after Awake is
	    // reported to Unity.
	    mAchievementSendUnityMessageOnComplete = true;

		final int status = apiLib.isGooglePlayServicesAvailable( AppGlobals.activity );
		if( status == ConnectionResult.SUCCESS)
		{
			final LifecycleListener listener = new GoogleSignInListener();

			final Object lock = new Object();

			// The flag sits in an array so the posted Runnable can write it. The while loop
			// re-checks it, which covers a notify that happens before wait and any spurious
			// wakeup.
			final boolean[] done = new boolean[1];
			done[0] = false;

			// Listener registration runs on the handler's thread while the caller waits below.
			AppGlobals.handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					AppGlobals.lifecycle.addListener( listener );

					synchronized(lock)
					{
						done[0] = true;
						lock.notify();
					}
				}
			} );

			synchronized(lock)
			{
				while(done[0] == false)
				{
					try
					{
						lock.wait();
					} catch(InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		} else {
			Dialog errorDialog = apiLib.getErrorDialog( AppGlobals.activity, status, errorDialogRequestCode);
			// A dialog is shown only when getErrorDialog returns one.
			if( errorDialog!=null ) {
				errorDialog.show();
			}
		}
	}

	/**
	 * Does nothing unless connected. thingToSubmit is sent as the score's tag string, and success
	 * reports "leaderboardID,score" to Unity.
	 */
	public static void SubmitScore(final String leaderboardID,int score,
									int thingToSubmit) {
		if( mGoogleApiClient!=null && mGoogleApiClient.isConnected() ) {
			String metaString = Integer.toString(thingToSubmit);
			PendingResult<Leaderboards.SubmitScoreResult> result =
			Games.Leaderboards.submitScoreImmediate( mGoogleApiClient, leaderboardID, score, metaString );
			result.setResultCallback( new ResultCallback()
			{
				@Override
				public void onResult( com.google.android.gms.common.api.Result result )
				{
					handleSubmitResult((Leaderboards.SubmitScoreResult)result);
				}

				public void handleSubmitResult(Leaderboards.SubmitScoreResult result) {
					// Check if the score was submitted successfully:
					if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
						UnityHelper.sendMessage("GoogleServicesManager", "onSubmitScoreSuccess", leaderboardID+","+score);
					} else {
						// Uh oh! The score was not submitted successfully for some reason.
						Log.d("FatApp","Error when submitting score: "+result.getStatus());
						UnityHelper.sendMessage("GoogleServicesManager", "onSubmitScoreFailed", "");
					}

					result.release();
				}
			});
		};
	}

	/**
	 * Maps achievement id to total steps for incremental achievements and to 0 for the rest. It
	 * stays null until a load succeeds, and until then submissions are dropped.
	 */
	protected static Map<String, Integer> mAchievementSteps;
	/**
	 * Non-null while a load is in flight, which keeps requestAchievementInfo from starting a
	 * second one.
	 */
	protected static PendingResult<Achievements.LoadAchievementsResult> mLoadAchievementsPendingResult;
	protected static GoogleApiClient mGoogleApiClient;
	/**
	 * One-shot flag: the next submission that actually sends something reports one
	 * onAchievementProgressChanged message, then clears it.
	 */
	protected static boolean mAchievementSendUnityMessageOnComplete;

	private static void innerSubmitAchievement(String achievementID, double percent) {
		boolean submit = false;
		String metaString;
		
		// Progress is clamped to 100. Ids missing from the map count as non-incremental, so they
		// unlock only at 100 or more.
		if( percent > 100.0 ) {
			percent = 100.0;
		}
		
		int theSteps = mAchievementSteps.containsKey( achievementID ) ?
				mAchievementSteps.get( achievementID ) : 0;

		if( theSteps==0 ) {
			if( percent>=100.0 ) {
				Games.Achievements.unlock( mGoogleApiClient, achievementID);
				submit = true;
			}

		} else {
			// Steps are truncated after adding 0.01. For example, 50% of 5 steps gives 2.51, which
			// becomes 2. A result of 0 or less, including any negative percent, sends nothing.
			int finalSteps = (int) ((percent/100.0) * theSteps + 0.01f);
			if( finalSteps>0 ) {
				Games.Achievements.setSteps(mGoogleApiClient, achievementID, finalSteps);
				submit = true;
			}
		}
		
		if( submit ) {
			// The null locale means no localisation, so 50.0 is formatted as "50.000000" and the
			// message reads "id,50.000000".
			metaString = achievementID + "," + String.format((java.util.Locale)null,"%f", percent);

			if (mAchievementSendUnityMessageOnComplete) {
				UnityHelper.sendMessage("GoogleServicesManager", "onAchievementProgressChanged", metaString);
				mAchievementSendUnityMessageOnComplete = false;
			}
		}
	}
	
	/**
	 * resumed gates sign-in and sign-out requests. signInInProgress marks a user-requested
	 * sign-in. signInCancelled holds the result of the last failure resolution. autoSignIn decides
	 * whether onResume connects. authRequest is the player-image request still outstanding, if
	 * any.
	 */
	private static class GoogleSignInListener extends LifecycleAdapter implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		private boolean resumed = false;
		private boolean signInInProgress = false;
		private boolean signInCancelled = false;
		private boolean autoSignIn = false;
		private PlayGamesUi.ImageRequest authRequest = null;
		
		int getCanceledSignInCount() {
			return getSharedPrefs().getInt("canceledSignInCounter", 0);
		}

		/**
		 * Reads the stored count, then writes and commits the count plus one before returning the
		 * new value.
		 */
		int incrementCanceledSignInCount() {
			int count = getCanceledSignInCount();
			
			SharedPreferences.Editor editor = getSharedPrefs().edit();

			int maxcount = count+1;
			
			if(count < maxcount)
			{
				++count;
			}
			
			editor.putInt("canceledSignInCounter", count);
			editor.commit();
			return count;
		}

		void resetCanceledSignInCount() {
			SharedPreferences.Editor editor = getSharedPrefs().edit();
			editor.putInt("canceledSignInCounter", 0);
			editor.commit();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			// Decided once per create from the persisted counter.
			autoSignIn = getCanceledSignInCount() < kCancellationsBeforeStoppingAutoSignIn;

			// Assigned to the shared static field, so the outer static methods stop returning
			// early from this point until onDestroy clears it.
			mGoogleApiClient = new GoogleApiClient.Builder( AppGlobals.activity )
					.addConnectionCallbacks( this )
					.addOnConnectionFailedListener( this )
					.addApi( Games.API ).addScope( Games.SCOPE_GAMES )
					.build();
			
			// A sign-in request is answered by connecting, and a sign-out request by signing out
			// and disconnecting. In both cases this happens only while the activity is resumed.
			PlayGamesUi.getInstance().connect(mGoogleApiClient, new PlayGamesUi.SignInListener() {

				@Override
				public void onSignInRequested() {
					// Sign-in resets the cancellation counter before connecting. Sign-out raises
					// it and turns autoSignIn off, so the next launch does not connect on its own.
					if(resumed) {
						resetCanceledSignInCount();
						signInInProgress = true;
						mGoogleApiClient.connect();
					}
				}

				@Override
				public void onSignOutRequested() {
					if(resumed) {
						Games.signOut(mGoogleApiClient);
						incrementCanceledSignInCount();
						autoSignIn = false;
						mGoogleApiClient.disconnect();
					}
				}
				});
		}

		@Override
		public void onDestroy(){
			// Clearing the client makes every static entry point a no-op, and any outstanding
			// image request is cancelled.
			mGoogleApiClient.unregisterConnectionCallbacks( this );
			mGoogleApiClient.unregisterConnectionFailedListener(this);
			mGoogleApiClient = null;
			dismissAuthRequest();
			PlayGamesUi.getInstance().disconnect();
		}

		@Override
		public void onResume()
		{
			if(autoSignIn) {
				// Connecting is automatic only while autoSignIn is on; otherwise it waits for a
				// sign-in request.
				mGoogleApiClient.connect();
			}
			resumed = true;
		}

		@Override
		public void onPause()
		{
			resumed = false;
			// The client disconnects on every pause and reconnects on resume only if autoSignIn is
			// still on.
			mGoogleApiClient.disconnect();
		}

		@Override
		public void onConnected(Bundle bundle) {
			
			PlayGamesUi.getInstance().resumePending();
			UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "1");	

            // Player id and display name are read here but sent only once the image is encoded.
            // The success message is "playerId,displayName,encodedImage".
            final Player thePlayer = Games.Players.getCurrentPlayer(mGoogleApiClient).freeze();
			final String displayName = thePlayer.getDisplayName();
			final String playerId = thePlayer.getPlayerId();
			
			// success is reported once the player's image has been encoded
			dismissAuthRequest();
			authRequest = PlayGamesUi.getInstance().new ImageRequest(new DrawableEncoder.EncodedListener() {			
				@Override
				public void onEncoded(String encodedImage) {
					UnityHelper.sendMessage("GoogleServicesManager", "onAuthenticationSuccess", playerId + "," + displayName + "," + encodedImage);
					authRequest = null;
				}
			}, thePlayer);
			authRequest.request();
			
			// Achievement info is loaded once; later connections skip it after a successful load.
			if( mAchievementSteps==null ) {
				requestAchievementInfo();
			}
		}
		
		@Override
		public void onConnectionSuspended(int cause) {
			// A suspended connection is retried at once.
			mGoogleApiClient.connect();
		}
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			
			// After a failure resolution has set signInCancelled, later failures only reset the
			// pending UI and send no messages.
			if(signInCancelled)
			{
				PlayGamesUi.getInstance().resetPending();
				return;
			}
			
			dismissAuthRequest();
			UnityHelper.sendMessage("GoogleServicesManager", "refreshSignInState", "0");
			UnityHelper.sendMessage("GoogleServicesManager", "onAuthenticationFailed", "");

			// A resolution is tried only for a user-requested or automatic sign-in. Both flags are
			// cleared first, and the helper's return value goes into signInCancelled, which
			// controls the early return above.
			if( signInInProgress || autoSignIn ) {
				signInInProgress = false;
				autoSignIn = false;
			signInCancelled = BaseGameUtils.resolveConnectionFailure( AppGlobals.activity, mGoogleApiClient, result,
			                            signInRequestCode,
			                            AppGlobals.activity.getString( PlayServicesIds.StringIds.gamehelper_sign_in_other_error ) );
			} 
		}
			
		@Override
		public void onActivityResult (int requestCode, int resultCode, Intent data) {
			// Result of the sign-in resolution. OK turns autoSignIn on and reconnects, cancel
			// counts the cancellation and cancels the pending UI action, and any other result
			// shows an error and resets it.
			if (requestCode == signInRequestCode) {
				signInInProgress = false;
				signInCancelled = false;
				if (resultCode==Activity.RESULT_OK) {
					autoSignIn = true;
					mGoogleApiClient.connect();

				} else if (resultCode==Activity.RESULT_CANCELED) {
					incrementCanceledSignInCount();
					PlayGamesUi.getInstance().cancelPending();
				} else {
					BaseGameUtils.showActivityResultError(AppGlobals.activity, requestCode, resultCode,
							PlayServicesIds.StringIds.gamehelper_sign_in_other_error);
					PlayGamesUi.getInstance().resetPending();
				}

				return;
			}

			// For other request codes, a required reconnect is treated as a cancellation: the
			// counter goes up and autoSignIn goes off.
			if(PlayGamesUi.getInstance().isReconnectRequired(requestCode, resultCode)) {
				incrementCanceledSignInCount();
				autoSignIn = false;
				return;
			}
		}

		private void dismissAuthRequest() {
			if(authRequest != null)
			{
				authRequest.cancel();
				authRequest = null;
			}
		}
	}
	
	public static void SubmitAchievement(String achievementID, double percent) {
		if( mGoogleApiClient==null ) {
			return;
		}

        // The message flag is re-armed even when the submission below is dropped because the
        // client is not connected or the steps are not yet loaded.
        mAchievementSendUnityMessageOnComplete = true;

		if( mAchievementSteps!=null && mGoogleApiClient.isConnected() ) {
			innerSubmitAchievement(achievementID, percent);
		}
	}
	
	public static void SubmitAchievementsBatch(String achievementIDs,
	        String percents) {
		
		if( mGoogleApiClient==null ) {
			return;
		}

        mAchievementSendUnityMessageOnComplete = true;
		
		if( mAchievementSteps!=null ) {
			if( !achievementIDs.isEmpty() ) {
				if( mGoogleApiClient.isConnected() ) {
					// Ids and percents are matched by index. For "a,b" and "100,50", a gets 100
					// and b gets 50, and only a's submission reports to Unity because the flag
					// clears after one message. Fewer percents than ids throws
					// ArrayIndexOutOfBoundsException, and a non-numeric percent throws
					// NumberFormatException.
					String[] strAch = achievementIDs.split(",");
					String[] strP = percents.split(",");
					double percent;
					int i;
					
					for( i=0 ; i<strAch.length ; i++ ) {
						percent = Double.valueOf(strP[i]);
						innerSubmitAchievement(strAch[i], percent);
					}
				}
			}
		}
	}

	public static void StartSignIn () {
		// called from Unity
		if( mGoogleApiClient==null ) {
			return;
		}

		// Only forwards the request; the listener acts on it through its sign-in callback while
		// the activity is resumed.
		PlayGamesUi.getInstance().requestSignIn();
	}

	public static void StartSignOut () {
		// called from Unity
		if( mGoogleApiClient==null ) {
			return;
		}

		PlayGamesUi.getInstance().requestSignOut();
	}

	public static void StartLeaderboardActivity (final String leaderboardID) {
		// called from Unity
		if( mGoogleApiClient==null ) {
			return;
		}

		PlayGamesUi.getInstance().showLeaderboard(leaderboardID);
	}

	public static void StartAchievementsActivity () {
		// called from Unity
		if( mGoogleApiClient==null ) {
			return;
		}

		PlayGamesUi.getInstance().showAchievements();
	}

	/**
	 * Starts a load only when none is pending and the client is connected, without forcing a
	 * reload.
	 */
	private static void requestAchievementInfo() {
		if( mLoadAchievementsPendingResult==null ) {
			if (mGoogleApiClient.isConnected()) {
				mLoadAchievementsPendingResult = Games.Achievements.load(mGoogleApiClient, false);
				mLoadAchievementsPendingResult.setResultCallback( new ResultCallback() {
					@Override
					public void onResult(com.google.android.gms.common.api.Result result) {
						handleLoadResult((Achievements.LoadAchievementsResult) result);
					}

					public void handleLoadResult(Achievements.LoadAchievementsResult result) {
						// On failure the map stays null, so the next onConnected tries again. The
						// pending result is cleared either way.
						if (result.getStatus().isSuccess()) {
							mAchievementSteps = new HashMap<String, Integer>();

							AchievementBuffer aBuffer = result.getAchievements();
							Achievement ach;
							String theID;
							int theSteps;

							Iterator<Achievement> i = aBuffer.iterator();
							while (i.hasNext()) {
								ach = i.next();
								// Incremental achievements store their total steps; all others
								// store 0, which makes them unlock-only.
								theSteps = ach.getType() == Achievement.TYPE_INCREMENTAL ?
										ach.getTotalSteps() : 0;

								theID = ach.getAchievementId();
								mAchievementSteps.put(theID, theSteps);
							}

							aBuffer.release();
						}
						result.release();

						mLoadAchievementsPendingResult = null;
					}
				});
			}
		}
	}
}
