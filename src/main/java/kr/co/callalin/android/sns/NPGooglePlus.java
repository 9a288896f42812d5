/*
 * Wraps a Google Play services GoogleApiClient for Plus sign-in, profile lookup, paged friend
 * lists and OAuth access tokens, plus achievements and leaderboards when a games app ID is found
 * in the manifest metadata. Most public entry points use the client directly when it is connected;
 * otherwise they build one with createGoogleApiClient and connect it through connectGplus with a
 * one-shot NPGooglePlusConnectionCallback, whose hooks pass results to an NXAuthListener. The
 * methods share mGoogleApiClient, the sign-in resolution flag mIntentInProgress, the Activity kept
 * for dialogs, the cached games app ID and the friend paging token. Login needs the host to
 * forward its RC_SIGN_IN activity result to onActivityResult so that the connection can resume.
 * The games methods return without calling the Games API unless the client is connected.
 */
package kr.co.callalin.android.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXJsonUtil;

/**
 * Plugin reported under SERVICE_NAME. Its state is per instance, so one instance should drive a
 * given login, the calls made after it and the logout that ends it.
 */
public class NPGooglePlus extends NXAuthPlugin {

    /**
     * Value that getServiceName returns.
     */
    public static final String SERVICE_NAME = "googleplus";

    /**
     * Success code passed to listeners. login also compares isAvailable's Play services status
     * with it, which works because ConnectionResult.SUCCESS is likewise 0.
     */
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public String friendFilterType;
    /**
     * Paging cursor for Plus.PeopleApi.loadVisible. Null requests the first page, and each
     * successful page replaces it with that page's next token. getFriends(false) and getFriendsAll
     * reset it.
     */
    private String nextPageToken;

    /**
     * Request codes for activities started here. onActivityResult acts only on RC_SIGN_IN;
     * achievement, leaderboard and Play services dialog results arrive but are ignored.
     */
    public static final int RC_SIGN_IN = 9000;
    public static final int REQUEST_PLAY_SERVICES_RESOLUTION = 9001;
    public static final int REQUEST_ACHIEVEMENTS = 9100;
    public static final int REQUEST_LEADERBOARD = 9101;

    /**
     * The one client every method works on. createGoogleApiClient replaces it, login and the
     * logout callbacks set it to null, and only some paths check it for null.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Sign-in resolution state shared by onConnectionFailed, login's failure handler and
     * onActivityResult. It is true while a resolvable failure is being handled, so a second
     * failure is reported instead of resolved again.
     */
    private boolean mIntentInProgress;

    /**
     * Set only by login. onConnectionFailed uses it to host error dialogs, and before any login it
     * is null.
     */
    private Activity activity;

    private static final String TAG = "NPGCM";
    /**
     * Games app ID from manifest metadata. It is looked up on each createGoogleApiClient while
     * null, and once a value is found, even an empty one, it is kept.
     */
    private String gplusAppID;
    private static final String KEY_CONNECTION_RESULT = "connectionResult";

    /**
     * Decides whether the Games API is added to the client and whether the show, submit and
     * load-score game methods proceed. Null and empty both count as absent.
     */
    private boolean hasGplusAppID() {
        if (gplusAppID == null || "".equals(gplusAppID)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * No client is built here. The first entry point that needs one creates it.
     */
    public NPGooglePlus(Context context) {
        super(context);
    }


    /**
     * Codes this class passes to listeners. Callers can also receive raw ConnectionResult error
     * codes from login and Games status codes from the Immediate and achievement methods, so
     * listener codes are not limited to these values.
     */
    public final static int CODE_GPLUS_GET_PERSON_FAILED = 90601;
    public final static int CODE_GPLUS_GET_TOKEN_FAILED = 90602;
    public final static int CODE_GPLUS_GET_USERINFO_CONNECT_FAILED = 90603;
    public final static int CODE_GPLUS_GET_FRIENDS_CONNECT_FAILED = 90604;
    public final static int CODE_GPLUS_GAME_LOAD_ACHEIVE_FAIL = 90605;
    public final static int CODE_GPLUS_GET_FRIENDS_LOAD_DATA_FAILED = 90606;
    public final static int CODE_GPLUS_EXPIRE_TOKEN = 90607;
    public final static int CODE_GPLUS_LOGIN_GET_USERINFO_FAIL = 90608;
    public final static int CODE_GPLUS_GET_USERINFO_FAIL = 90609;
    public final static int CODE_GPLUS_LOGIN_FAIL = 90610;
    public final static int CODE_GPLUS_NOT_CONNECTED = 90611;
    public final static int CODE_GPLUS_RECOVERABLE_ERROR = 90612;
    public final static int CODE_GPLUS_NOT_SUPPORT_DEVICE = 90613;    
    public final static int CODE_GPLUS_LOAD_CURRENT_PLAYER_SCORE_FAIL = 90614;

	public final static int CODE_GPLUS_RECONNECT_REQUIRED = 10001;
	public final static int CODE_GPLUS_SIGN_IN_FAILED = 10002;
	public final static int CODE_GPLUS_LICENSE_FAILED = 10003;
	public final static int CODE_GPLUS_APP_MISCONFIGURED = 10004;
	public final static int CODE_GPLUS_LEFT_ROOM = 10005;
	public final static int CODE_GPLUS_NETWORK_FAILURE = 10006;
	public final static int CODE_GPLUS_SEND_REQUEST_FAILED = 10007;
	public final static int CODE_GPLUS_INVALID_ROOM = 10008;

    /**
     * Drops the reference to any previous client without disconnecting it. It stores the context
     * in applicationContext, which the token thread uses, then builds a client with Plus login and
     * profile scopes, and adds Games with its scope only when an app ID exists.
     */
    private void createGoogleApiClient(Context context) {
        this.mGoogleApiClient = null;
        this.applicationContext = context;
        // Metadata is read only while the cached ID is null. A missing package leaves it null, so
        // the lookup is retried on the next build.
        if (gplusAppID == null) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                gplusAppID = ai.metaData.getString("com.google.android.gms.games.APP_ID");
            } catch (PackageManager.NameNotFoundException e) {
                gplusAppID = null;
            }
        }
        // Example: metadata holding an app ID gives a client with Plus.API and Games.API. Without
        // it, Games calls made by the achievement methods would reach a client that lacks
        // Games.API.
        if (hasGplusAppID()) {
            mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(Plus.SCOPE_PLUS_PROFILE).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
        } else {
            mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(Plus.SCOPE_PLUS_PROFILE).build();
        }
    }

    @Override
    public boolean isConnected() {
        // Null-safe. The client is null before the first build and after login clears it or logout
        // finishes.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * GoogleAuthUtil.getToken blocks and must not run on the main thread, so it runs on a new
     * thread. The listener is therefore called on that background thread. On success the listener
     * gets a Bundle with KEY_SNS_NAME and KEY_ACCESSTOKEN; each exception is reported as
     * CODE_GPLUS_GET_TOKEN_FAILED with a null Bundle.
     */
    private void getAccessTokenProcess(final String accountName, final NXAuthListener listener) {

        Thread getTokenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The scope string is the "oauth2:" prefix followed by space-separated scope
                    // URLs, the format GoogleAuthUtil expects for a multi-scope token.
                    String token = GoogleAuthUtil.getToken(applicationContext, // Context
                            accountName, "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me");

                    NXLog.debug("GPLUS TOKEN received");
                    Bundle userInfo = new Bundle();
                    userInfo.putString("KEY_SNS_NAME", "google");
                    userInfo.putString("KEY_ACCESSTOKEN", token);
                    listener.onResult(SUCCESS, "gplus get token success", userInfo);

                } catch (GooglePlayServicesAvailabilityException playEx) {
                    NXLog.error("Unrecoverable authentication exception: " + playEx.getMessage());
                    listener.onResult(CODE_GPLUS_GET_TOKEN_FAILED, playEx.toString(), null);
                } catch (GoogleAuthException authEx) {
                    NXLog.error("Unrecoverable authentication exception: " + authEx.getMessage());
                    listener.onResult(CODE_GPLUS_GET_TOKEN_FAILED, authEx.toString(), null);
                } catch (IOException ioEx) {
                    NXLog.error("transient error encountered: " + ioEx.getMessage());
                    listener.onResult(CODE_GPLUS_GET_TOKEN_FAILED, ioEx.toString(), null);
                }

            }
        });

        getTokenThread.start();

    }

    @Override
    public void login(final Activity activity, final NXAuthListener gplusListener) {
        // Clearing the client here makes createGoogleApiClient build a fresh one for each login.
        // An earlier client that is still connected is disconnected before it is dropped.
        if (isConnected()) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = null;
        this.activity = activity;

        // Passing true shows the Play services dialog for user-recoverable problems. Any non-zero
        // status still ends login here with CODE_GPLUS_NOT_SUPPORT_DEVICE, without waiting for the
        // dialog's outcome.
        int result = isAvailable(activity, true);
        if (result != SUCCESS) {
            gplusListener.onResult(CODE_GPLUS_NOT_SUPPORT_DEVICE, "google play service not available", null);
            return;
        }
        
        // The client is built with the Activity as its context, so applicationContext is set to
        // that Activity for the token thread as well.
        createGoogleApiClient(activity);

        // Starting at false lets the first resolvable failure take onConnectionFailed's
        // hasResolution branch, which sets the flag and leads to the resolution below.
        this.mIntentInProgress = false;

        NPGooglePlusConnectionCallback connectionCallbacks = new NPGooglePlusConnectionCallback(mGoogleApiClient) {

            @Override
            public void connectionSuspendedProcess() {

            }

            @Override
            public void connectionFailedProcess(ConnectionResult result) {
                // Trace: the first resolvable failure sets the flag in the base class, so this
                // branch starts the resolution UI. After a failed retry the base class sees the
                // flag true, clears it and calls here with false, so the else branch reports the
                // error.
                if (mIntentInProgress) {
                    try {
                        NXLog.debug("show google activity");
                        // The base class unregistered this callback before calling here.
                        // Registering it again lets the reconnect from onActivityResult deliver
                        // its outcome to this same login.
                        mGoogleApiClient.registerConnectionCallbacks(this);
                        mGoogleApiClient.registerConnectionFailedListener(this);
                        // The result arrives in the host's onActivityResult with RC_SIGN_IN and
                        // must be passed to this class's onActivityResult.
                        result.startResolutionForResult(activity, RC_SIGN_IN);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        mIntentInProgress = false;
                        // If the resolution cannot start, the flag is cleared and a plain
                        // reconnect is tried. connectGplus reuses the existing non-null client, so
                        // this callback is registered on it again.
                        connectGplus(activity.getApplicationContext(), this);
                    }
                } else {
                    // The listener gets the raw ConnectionResult error code rather than one of the
                    // class's CODE_GPLUS values.
                    gplusListener.onResult(result.getErrorCode( ), result.toString( ), null);
                }
            }

            @Override
            public void connectedProcess(Bundle connectionHint) {

                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                final Person me = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

                Log.e("AccountName", accountName + "");
                Log.e("me", me + "");

                if (accountName == null || me == null) {
                    NXLog.debug("accountName or me is null");
                    gplusListener.onResult(CODE_GPLUS_GET_PERSON_FAILED, "get person is null", null);
                    return;
                }

                getAccessTokenProcess(accountName, new NXAuthListener( ) {

                    @Override
                    public void onResult(int code, String errorDetail, Bundle extraInfo) {

                        // The Bundle exists only on success; failures from getAccessTokenProcess
                        // carry a null extraInfo, which is passed through unchanged.
                        if (code == SUCCESS) {
                            extraInfo.putString("KEY_ID", me.getId( ));
                            gplusListener.onResult(code, errorDetail, extraInfo);
                        } else {
                            gplusListener.onResult(code, errorDetail, extraInfo);
                        }
                    }
                });

            }
        };

        connectGplus(activity.getApplicationContext(), connectionCallbacks);
    }

    /**
     * Creates a client only when none exists, so callers that just called createGoogleApiClient
     * connect that same client. Each registration is one-shot, because
     * NPGooglePlusConnectionCallback unregisters itself on its first event.
     */
    private void connectGplus(Context context, NPGooglePlusConnectionCallback callback) {
        if (mGoogleApiClient == null) {
            createGoogleApiClient(context);
        }

        mGoogleApiClient.registerConnectionCallbacks(callback);
        mGoogleApiClient.registerConnectionFailedListener(callback);

        mGoogleApiClient.connect();

    }

    /**
     * Runs synchronously and needs a connected client. The account name goes into both
     * KEY_ACCOUNTNAME and KEY_EMAIL.
     */
    private void getUserInfoProcess(NXAuthListener gplusListener) {
        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
        Person me = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        if (accountName == null || me == null) {
            NXLog.debug("accountName, me is null");
            gplusListener.onResult(CODE_GPLUS_GET_PERSON_FAILED, "get person failed account name, me is null", null);
            return;
        }

        Bundle userInfo = new Bundle();

        userInfo.putString("KEY_ID", me.getId( ));
        userInfo.putString("KEY_ACCOUNTNAME", accountName);
        userInfo.putString("KEY_EMAIL", accountName);
        userInfo.putString("KEY_PERSON_NAME", me.getDisplayName( ));
        // A person with no image gets an empty string for the URL, not a missing key.
        userInfo.putString("KEY_PICTURE_URL", (me.hasImage( )) ? me.getImage( ).getUrl( ) : "");
        userInfo.putString("KEY_BIRTHDAY", me.getBirthday( ));


        gplusListener.onResult(SUCCESS, "", userInfo);

    }

    /**
     * When already connected, the result is delivered synchronously. Otherwise a fresh client is
     * built and connected, and the data is read in the connected callback.
     */
    @Override
    public void getUserInfo(Context context, NXAuthListener gplusListener) {

        if (isConnected()) {
            getUserInfoProcess(gplusListener);
        } else {
            createGoogleApiClient(context);

            connectGplus(context, new NPGooglePlusConnectionCallback(mGoogleApiClient) {

                @Override
                public void connectionSuspendedProcess() {
                    // The base class unregistered this callback before calling here. Registering
                    // again before connect means the retry's outcome comes back to this same
                    // request.
                    mGoogleApiClient.registerConnectionCallbacks(this);
                    mGoogleApiClient.registerConnectionFailedListener(this);

                    mGoogleApiClient.connect();
                }

                @Override
                public void connectionFailedProcess(ConnectionResult result) {
                    // The base class may have set the flag for a resolvable failure. No resolution
                    // is attempted on this path, so the flag is cleared before the failure is
                    // reported.
                    mIntentInProgress = false;
                    gplusListener.onResult(CODE_GPLUS_GET_USERINFO_CONNECT_FAILED, result.toString( ), null);
                }

                @Override
                public void connectedProcess(Bundle connectionHint) {
                    getUserInfoProcess(gplusListener);
                }
            });

        }

    }

    /**
     * Paging is driven entirely by nextPageToken; bNextPage is not read here. Example: the first
     * call with a null token returns page one and token T, so hasNext is true. The next call loads
     * with T, and a final page with no next token reports hasNext false.
     */
    private void getFriendsProcess(boolean bNextPage, final NXAuthFriendsListener gplusListener) {

        Plus.PeopleApi.loadVisible(mGoogleApiClient, nextPageToken).setResultCallback(
                new ResultCallback<People.LoadPeopleResult>( ) {

                    public void onResult(People.LoadPeopleResult peopleData) {
                        if (peopleData.getStatus().isSuccess()) {

                            nextPageToken = peopleData.getNextPageToken();
                            NXLog.debug("nextPageToken" + nextPageToken);
                            PersonBuffer personBuffer = peopleData.getPersonBuffer();

                            ArrayList<NXAuthUser> friends = new ArrayList<NXAuthUser>();

                            for (Person person : personBuffer) {
                                // People without an ID are skipped. Missing fields become empty
                                // strings, a gender of 3, or 0 for each age-range bound.
                                if (person.hasId()) {
                                    NXAuthUser nxAuthFriend = new NXAuthUser();
                                    nxAuthFriend.memID = person.getId();
                                    nxAuthFriend.birthDay = person.hasBirthday() ? person.getBirthday() : "";
                                    nxAuthFriend.name = person.hasDisplayName() ? person.getDisplayName() : "";
                                    nxAuthFriend.gender = person.hasGender() ? person.getGender() : 3;
                                    nxAuthFriend.pictureURL = person.hasImage() ? person.getImage().getUrl() : "";

                                    nxAuthFriend.agerangeMax = (person.hasAgeRange() && person.getAgeRange().hasMax()) ? person.getAgeRange()
                                            .getMax() : 0;

                                    nxAuthFriend.agerangeMin = (person.hasAgeRange() && person.getAgeRange().hasMin()) ? person.getAgeRange()
                                            .getMin() : 0;

                                    friends.add(nxAuthFriend);
                                }

                            }
                            // Person objects from the buffer cannot be used after it is closed, so
                            // the fields are copied into NXAuthUser objects before the close.
                            personBuffer.close();

                            NXLog.debug(friends.toString());

                            gplusListener.onResult(SUCCESS, "", nextPageToken != null, friends);
                        } else {
                            // On failure the stored token is left as it was, and the listener gets
                            // hasNext false and a null list.
                            gplusListener.onResult(CODE_GPLUS_GET_FRIENDS_LOAD_DATA_FAILED, peopleData.getStatus().getStatusMessage(), false, null);
                        }
                    }
                });

    }

    /**
     * bNextPage false restarts from the first page; true continues from the stored token. If the
     * last page left the token null, a continuation also starts from the first page.
     */
    @Override
    public void getFriends(Context context, final boolean bNextPage, final NXAuthFriendsListener gplusListener) {

        if (!bNextPage) {
            nextPageToken = null;
        }

        if (isConnected()) {
            getFriendsProcess(bNextPage, gplusListener);
        } else {
            createGoogleApiClient(context);
            connectGplus(context, new NPGooglePlusConnectionCallback(mGoogleApiClient) {

                @Override
                public void connectionSuspendedProcess() {

                }

                @Override
                public void connectionFailedProcess(ConnectionResult result) {
                    // No resolution is attempted on this path, so the flag the base class may have
                    // set is cleared before the failure is reported.
                    mIntentInProgress = false;
                    gplusListener.onResult(CODE_GPLUS_GET_FRIENDS_CONNECT_FAILED, result.toString( ), false, null);
                }

                @Override
                public void connectedProcess(Bundle connectionHint) {
                    getFriendsProcess(bNextPage, gplusListener);
                }
            });

        }
    }

    /**
     * Clears the cursor so that the superclass's collection starts from the first page.
     */
    @Override
    public void getFriendsAll(Context context, NXAuthFriendsListener listener) {
        nextPageToken = null;
        super.getFriendsAll(context, listener);
    }

    /**
     * Does nothing when disconnected. The popup view is set to the Activity's content view so that
     * Games can show the unlock banner there. The unlock itself is fire-and-forget.
     */
    public void unlockAchievement(final Activity activity, final String achievementID) {

        NXLog.debug("achievementID " + achievementID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        Games.setViewForPopups( 
                mGoogleApiClient, 
                activity.getWindow().getDecorView( ).findViewById( android.R.id.content )
        );
        Games.Achievements.unlock(mGoogleApiClient, achievementID);

    }

    /**
     * Like unlockAchievement, but the optional listener gets the Games status code and its string
     * from GamesStatusCodes once the server replies.
     */
    public void unlockAchievementImmediate(final Activity activity, final String achievementID,
                                           final NXAuthListener listener) {
        NXLog.debug("achievementID " + achievementID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        Games.setViewForPopups( 
                mGoogleApiClient, 
                activity.getWindow().getDecorView( ).findViewById( android.R.id.content )
        );
        PendingResult<Achievements.UpdateAchievementResult> updateResult = Games.Achievements.unlockImmediate(
                mGoogleApiClient, achievementID);

        updateResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
            @Override
            public void onResult(Achievements.UpdateAchievementResult result) {
                if (listener != null)
                    listener.onResult(result.getStatus().getStatusCode(), GamesStatusCodes.getStatusString(result
                            .getStatus().getStatusCode()), null);
            }
        });

    }

    /**
     * Adds step to an incremental achievement without waiting for a result. Unlike the unlock
     * methods, it sets no popup view.
     */
    public void incrementAchievement(final Activity activity, final String achievementID, final int step) {
        NXLog.debug("achievementID " + achievementID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        Games.Achievements.increment(mGoogleApiClient, achievementID, step);

    }

    /**
     * Increments an achievement and waits for the server. The optional listener gets the Games
     * status code and its string.
     */
    public void incrementAchievementImmediate(final Activity activity, final String achievementID, final int step,
                                              final NXAuthListener listener) {
        NXLog.debug("achieveMentID " + achievementID);
        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        PendingResult<Achievements.UpdateAchievementResult> updateResult = Games.Achievements.incrementImmediate(
                mGoogleApiClient, achievementID, step);


        updateResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
            @Override
            public void onResult(Achievements.UpdateAchievementResult result) {
                if (listener != null)
                    listener.onResult(result.getStatus( ).getStatusCode( ), GamesStatusCodes.getStatusString(result.getStatus( ).getStatusCode( )), null);
            }
        });

    }

    /**
     * Sets an incremental achievement's step count without waiting for a result.
     */
    public void setStepsAchievement(final Activity activity, final String achievementID, final int step) {
        NXLog.debug("achievementID " + achievementID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        Games.Achievements.setSteps(mGoogleApiClient, achievementID, step);

    }

    /**
     * Sets an incremental achievement's step count and waits for the server. The optional listener
     * gets the Games status code and its string.
     */
    public void setStepsAchievementImmediate(final Activity activity, final String achievementID, final int step,
                                             final NXAuthListener listener) {
        NXLog.debug("achievementID " + achievementID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        PendingResult<Achievements.UpdateAchievementResult> updateResult = Games.Achievements.setStepsImmediate(
                mGoogleApiClient, achievementID, step);

        updateResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
            @Override
            public void onResult(Achievements.UpdateAchievementResult result) {
                if (listener != null)
                    listener.onResult(result.getStatus( ).getStatusCode( ), GamesStatusCodes.getStatusString(result.getStatus( ).getStatusCode( )), null);
            }
        });

    }

    /**
     * forceReload is passed to Games.Achievements.load. On success each achievement is copied, the
     * list is serialized to JSON and stored under KEY_ACH_LIST. The listener must be non-null,
     * since both outcomes call it without a check.
     */
    public void loadAchievementData(final Activity activity, final boolean forceReload, final NXAuthListener listener) {

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(mGoogleApiClient, forceReload);

        result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>( ) {
            @Override
            public void onResult(Achievements.LoadAchievementsResult loadAchievementResult) {
                if (loadAchievementResult.getStatus().isSuccess()) {
                    AchievementBuffer buf = loadAchievementResult.getAchievements();
                    NPGPlusAcheivementResult achievementResult = new NPGPlusAcheivementResult();
                    ArrayList<NPGPlusAchievement> array = new ArrayList<NPGPlusAchievement>();

                    for (Achievement ach : buf) {
                        NPGPlusAchievement achievement = new NPGPlusAchievement();
                        NXLog.debug("" + ach.toString( ));
                        achievement.achievementID = ach.getAchievementId( );
                        achievement.name = ach.getName( );
                        achievement.type = ach.getType( );
                        achievement.state = ach.getState( );

                        // Step counts are copied only for incremental achievements. Standard ones
                        // keep whatever defaults NPGPlusAchievement gives those fields.
                        if (ach.getType( ) == Achievement.TYPE_INCREMENTAL) {
                            achievement.currentSteps = ach.getCurrentSteps( );
                            achievement.totalSteps = ach.getTotalSteps( );
                        }

                        array.add(achievement);
                    }

                    if (buf != null) {
                        buf.close( );
                    }

                    achievementResult.acheivements = array;

                    String achievementJson = NXJsonUtil.toJsonString(achievementResult);
                    NXLog.debug("" + achievementJson);
                    Bundle userInfo = new Bundle( );
                    userInfo.putString("KEY_ACH_LIST", achievementJson);

                    listener.onResult(SUCCESS, "", userInfo);
                } else {
                    NXLog.debug("loadAchievementData error message:" + loadAchievementResult.getStatus().getStatusMessage());
                    listener.onResult(CODE_GPLUS_GAME_LOAD_ACHEIVE_FAIL, loadAchievementResult.getStatus().getStatusMessage(), null);
                }
            }
        });
    }

    /**
     * Needs a connected client and a games app ID. The screen's result returns with
     * REQUEST_ACHIEVEMENTS, which onActivityResult ignores.
     */
    public void showAchievement(Activity activity) {

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);

    }

    /**
     * Fire-and-forget score submission. It is skipped when disconnected or when there is no games
     * app ID.
     */
    public void submitScore(Activity activity, String leaderBoardID, long score) {
        NXLog.debug("leaderBoardID " + leaderBoardID + " " + score);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        Games.Leaderboards.submitScore(mGoogleApiClient, leaderBoardID, score);
    }

    /**
     * Submits a score and waits for the server. The optional listener gets the Games status code
     * and its string.
     */
    public void submitScoreImmediate(Activity activity, String leaderBoardID, long score,
                                     final NXAuthListener listener) {
        NXLog.debug("leaderBoardID " + leaderBoardID + " " + score);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        PendingResult<Leaderboards.SubmitScoreResult> loadResult = Games.Leaderboards.submitScoreImmediate(
                mGoogleApiClient, leaderBoardID, score);

        loadResult.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>( ) {
            @Override
            public void onResult(Leaderboards.SubmitScoreResult result) {
                if (listener != null)
                    listener.onResult(result.getStatus( ).getStatusCode( ), GamesStatusCodes.getStatusString(result.getStatus( )
                            .getStatusCode( )), null);
            }
        });
    }

    /**
     * Opens one leaderboard by ID. It needs a connection and a games app ID.
     */
    public void showLeaderBoard(Activity activity, String leaderBoardID) {
        NXLog.debug("leaderBoardID " + leaderBoardID);

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderBoardID),
                REQUEST_LEADERBOARD);
    }

    /**
     * Opens the list of all leaderboards, using the same request code as a single leaderboard.
     */
    public void showAllLeaderBoard(Activity activity) {

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), REQUEST_LEADERBOARD);
    }



    /**
     * span and collection are passed through unchanged as the Games leaderboard time-span and
     * collection constants. The listener must be non-null.
     */
    public void loadCurrentPlayerLeaderboardScore(Activity activity, String leaderboardID, int span, int collection,
                                                  final NXAuthListener listener) {

        if (!isConnected()) {
            NXLog.debug("not connected google plus." );
            return;
        }

        if (!hasGplusAppID()) {
            return;
        }

        PendingResult<Leaderboards.LoadPlayerScoreResult> scoreResult = Games.Leaderboards.loadCurrentPlayerLeaderboardScore(
                mGoogleApiClient, leaderboardID, span, collection);

        scoreResult.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>( ) {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                if (result.getStatus( ).isSuccess( )) {

                    NPGPlusLeaderboardScoreResult gPlusLeaderboardScoreResult = new NPGPlusLeaderboardScoreResult();

                    LeaderboardScore score = result.getScore( );

                    // A successful load with no score for the player still reports SUCCESS, with
                    // an empty KEY_PLAYER_SCORE, so callers tell "no score" apart from a JSON
                    // result.
                    if (score != null) {
                        NXLog.debug("current score:" + score.toString( ));

                        NPGPlusLeaderboardScore currentScore = new NPGPlusLeaderboardScore();

                        currentScore.displayRank = score.getDisplayRank( );
                        currentScore.displayScore = score.getDisplayScore( );
                        currentScore.rank = score.getRank( );
                        currentScore.rawScore = score.getRawScore( );
                        currentScore.scoreHolderDisplayName = score.getScoreHolderDisplayName( );
                        currentScore.scoreHolderHiResImageUrl = score.getScoreHolderHiResImageUrl( );
                        currentScore.scoreHolderIconImageUrl = score.getScoreHolderIconImageUrl( );
                        currentScore.scoreTag = score.getScoreTag( );
                        currentScore.timestampMillis = score.getTimestampMillis( );

                        gPlusLeaderboardScoreResult.score = currentScore;

                        String rankScoreJson = NXJsonUtil.toJsonString(gPlusLeaderboardScoreResult);
                        NXLog.debug("" + rankScoreJson);


                        Bundle userInfo = new Bundle( );
                        userInfo.putString("KEY_PLAYER_SCORE", rankScoreJson);

                        listener.onResult(SUCCESS, "", userInfo);
                    } else {
                        NXLog.debug("current score null");
                        Bundle userInfo = new Bundle( );
                        userInfo.putString("KEY_PLAYER_SCORE", "");

                        listener.onResult(SUCCESS, "", userInfo);
                    }
                } else {
                    NXLog.debug("loadCurrentPlayerLeaderboardScore error message:" + result.getStatus().getStatusMessage());
                    listener.onResult(CODE_GPLUS_LOAD_CURRENT_PLAYER_SCORE_FAIL, result.getStatus().getStatusMessage(), null);
                }
            }
        });
    }

    /**
     * The host Activity must call this from its own onActivityResult. For RC_SIGN_IN the client
     * must still be non-null, since it is dereferenced without a check.
     */
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {

        NXLog.debug("NPGooglePlus onActivityResult " + requestCode + " " + responseCode + " " + intent);
        // Only the sign-in resolution is handled. On RESULT_OK the flag is cleared. Either way the
        // client reconnects unless it is already connecting or connected; the callbacks that login
        // registered again receive the outcome. Other response codes leave mIntentInProgress set,
        // so a failed reconnect after a cancelled resolution is reported to the login listener.
        if (requestCode == RC_SIGN_IN) {
            if (responseCode == Activity.RESULT_OK) {
                mIntentInProgress = false;
            }

            if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }

        }
    }

    /**
     * Requires a non-null client. When it is connected with a games app ID, it signs out of Games
     * and then disconnects and drops the client. Without an app ID, it clears the default account
     * and revokes access. When it is not connected, it reports success at once. The listener gets
     * SUCCESS whatever Status the sign-out returns.
     */
    private void logoutGplus(final NXAuthListener listener) {

        if (mGoogleApiClient.isConnected()) {
            if (hasGplusAppID()) {
                try {

                    PendingResult<Status> signOutRes = Games.signOut(mGoogleApiClient);
                    signOutRes.setResultCallback(new ResultCallback<Status>( ) {

                        @Override
                        public void onResult(Status arg0) {
                            mGoogleApiClient.disconnect( );
                            mGoogleApiClient = null;

                            if (listener != null) {

                                listener.onResult(SUCCESS, "", null);
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace( );

                    mGoogleApiClient = null;
                }

            } else {
                // Clearing the default account first means the next connect has to choose an
                // account again, instead of silently reusing this one.
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                PendingResult<Status> result = Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status arg0) {
                        NXLog.debug("logout status Code "+arg0.toString());
                        mGoogleApiClient = null;

                        if (listener != null) {
                            listener.onResult(SUCCESS, "", null);
                        }

                    }
                });
            }

        }
        else
        {
            if (listener != null) {
                listener.onResult(SUCCESS, "", null);
            }
        }
    }

    /**
     * Returns the raw Play services status, with 0 meaning available. Example: a user-recoverable
     * status such as an update being required shows a dialog when showErrorDialog is true, and the
     * non-zero code is still returned.
     */
    public static int isAvailable(Activity activity, boolean showErrorDialog) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && showErrorDialog) {
            showGoogleErrorDialog(activity, resultCode);
        }

        return resultCode;
    }

    /**
     * Posts to the UI thread so that callers on other threads can show the dialog. The dialog's
     * result uses REQUEST_PLAY_SERVICES_RESOLUTION, which onActivityResult does not handle.
     */
    public static void showGoogleErrorDialog(final Activity activity, final int resultCode) {
        activity.runOnUiThread(new Runnable( ) {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        REQUEST_PLAY_SERVICES_RESOLUTION).show( );
            }
        });
    }

    /**
     * All three callbacks call logoutGplus. After a failed or suspended connect the client is not
     * connected, so logoutGplus just reports SUCCESS without contacting the server.
     */
    @Override
    public void logout(final Context context, final NXAuthListener listener) {


        if(this.mGoogleApiClient == null)
        {
            // 클라이언트가 없으면 만들고 접속한 후에 해제 처리를 한다.

            createGoogleApiClient(context);
            connectGplus(context, new NPGooglePlusConnectionCallback(mGoogleApiClient) {

                @Override
                public void connectionSuspendedProcess() {
                    logoutGplus(listener);
                }


                @Override
                public void connectionFailedProcess(ConnectionResult result) {
                    logoutGplus(listener);
                }

                @Override
                public void connectedProcess(Bundle connectionHint) {
                    logoutGplus(listener);
                }
            });

        }
        else
        {
            // 클라이언트가 있다면 해제 처리만 한다.
            logoutGplus(listener);
        }

    }

    /**
     * Follows login's connected step without its sign-in resolution. Suspension and failure both
     * become CODE_GPLUS_GET_TOKEN_FAILED, and a successful token gets KEY_ID added. The listener
     * may be called on the token thread.
     */
    @Override
    public void getAccessToken(final Context context, final NXAuthListener listener) {

        if (this.isConnected())
        {
            // 접속 중이라면 토큰을 가져온다.
            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
            final Person me = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

            if (accountName == null || me == null) {
                listener.onResult(CODE_GPLUS_GET_PERSON_FAILED, "get person is null", null);
                return;
            }

            getAccessTokenProcess(accountName, new NXAuthListener( ) {

                @Override
                public void onResult(int code, String errorDetail, Bundle extraInfo) {

                    if (code == SUCCESS) {
                        extraInfo.putString("KEY_ID", me.getId( ));
                        listener.onResult(code, errorDetail, extraInfo);
                    } else {
                        listener.onResult(code, errorDetail, extraInfo);
                    }
                }
            });
        }
		else
		{
            // 접속 중이지 않다면 접속 후에 토큰을 가져온다.
            createGoogleApiClient(context);
            connectGplus(context, new NPGooglePlusConnectionCallback(mGoogleApiClient) {

				@Override
				public void connectionSuspendedProcess() {
					listener.onResult(CODE_GPLUS_GET_TOKEN_FAILED, "connection suspended", null);
					
				}

				@Override
				public void connectionFailedProcess(ConnectionResult result) {
					listener.onResult(CODE_GPLUS_GET_TOKEN_FAILED, (result != null)?"connection failed : " + result.toString() : "connection failed", null);
				}

				@Override
				public void connectedProcess(Bundle connectionHint) {
					
		            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
		            final Person me = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

		            if (accountName == null || me == null) {
		                listener.onResult(CODE_GPLUS_GET_PERSON_FAILED, "get person is null", null);
		                return;
		            }
		            
		            getAccessTokenProcess(accountName, new NXAuthListener( ) {

		                @Override
		                public void onResult(int code, String errorDetail, Bundle extraInfo) {

		                    if (code == SUCCESS) {
		                        extraInfo.putString("KEY_ID", me.getId( ));
		                        listener.onResult(code, errorDetail, extraInfo);
		                    } else {
		                        listener.onResult(code, errorDetail, extraInfo);
		                    }
		                }
		            });
				}
            	
            });
		}
    }

    /**
     * Reports SUCCESS when connected. Otherwise it tries a fresh connection and reports SUCCESS or
     * CODE_GPLUS_NOT_CONNECTED, retrying after a suspension.
     */
    @Override
    public void isConnect(final Context context, final NXAuthListener listener) {

        if (this.isConnected()) {
            listener.onResult(SUCCESS, "", null);
        } else {
            createGoogleApiClient(context);
            connectGplus(context, new NPGooglePlusConnectionCallback(mGoogleApiClient) {

                @Override
                public void connectionSuspendedProcess() {
                    // The base class unregistered this callback. Registering again makes the
                    // reconnect's result come back to this check.
                    mGoogleApiClient.registerConnectionCallbacks(this);
                    mGoogleApiClient.registerConnectionFailedListener(this);

                    mGoogleApiClient.connect();
                }

                @Override
                public void connectionFailedProcess(ConnectionResult result) {
                    // Clears any flag the base class set for a resolvable failure, because this
                    // check never starts a resolution.
                    mIntentInProgress = false;
                    listener.onResult(CODE_GPLUS_NOT_CONNECTED, result.toString(), null);
                }

                @Override
                public void connectedProcess(Bundle connectionHint) {
                    listener.onResult(SUCCESS, "", null);

                }
            });
        }
    }



    /**
     * An inner class, so it reads and writes the outer mIntentInProgress and activity. It
     * unregisters itself from the client it was built with on its first event, which makes each
     * instance one-shot; subclasses that want the next event must register again.
     */
    abstract class NPGooglePlusConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener {

        private GoogleApiClient apiClient;

        public NPGooglePlusConnectionCallback(GoogleApiClient apiClient) {
            this.apiClient = apiClient;
        }

        public abstract void connectionSuspendedProcess();

        public abstract void connectionFailedProcess(ConnectionResult result);

        public abstract void connectedProcess(Bundle connectionHint);

        /**
         * Trace: when the flag is true, after a resolution, it is cleared and the failure passed
         * on. A resolvable result sets the flag so that login's handler starts the resolution.
         * Otherwise an error dialog is tried on the stored Activity, and a NullPointerException,
         * as when no login has set one, is swallowed before the failure is passed on.
         */
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            NXLog.debug("connection failed " + result.toString());

            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);

            if (mIntentInProgress) {
                NXLog.debug("mIntentInProgress is true");
                mIntentInProgress = false;
                connectionFailedProcess(result);

            } else if (result.hasResolution()) {
                mIntentInProgress = true;
                connectionFailedProcess(result);

            } else {
                try {
                    GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show( );
                } catch (NullPointerException e) {

                }
                connectionFailedProcess(result);

            }

        }

        /**
         * Unregisters before delegating, so that a later connect on the same client does not call
         * this instance again.
         */
        @Override
        public void onConnected(Bundle connectionHint) {

            NXLog.debug("onConnected ");

            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);

            connectedProcess(connectionHint);
        }

        /**
         * The suspension cause is not passed on. Subclasses decide between reconnecting,
         * reporting, or logging out.
         */
        @Override
        public void onConnectionSuspended(int cause) {
            NXLog.debug("connection suspended");

            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(this);

            connectionSuspendedProcess();
        }

    }

    /**
     * Returns SERVICE_NAME.
     */
    @Override
    public String getServiceName() {
        return SERVICE_NAME;

    }

    /**
     * Wrapper whose list is serialized with NXJsonUtil and stored under KEY_ACH_LIST by
     * loadAchievementData.
     */
    public class NPGPlusAcheivementResult {

        public List<NPGPlusAchievement> acheivements;
    }

    /**
     * Wrapper serialized with NXJsonUtil and stored under KEY_PLAYER_SCORE by
     * loadCurrentPlayerLeaderboardScore when a score exists.
     */
    public class NPGPlusLeaderboardScoreResult {
        public NPGPlusLeaderboardScore score;
    }
}
