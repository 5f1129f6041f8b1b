/*
 * Manages the signed-in user against the REST API: creating and updating the profile, uploading a
 * photo, phone pincode sign-in, saving addresses, loading the remote config and signing out. Most
 * calls build an HmHttpRequest, run it through the injected HmHttpManager, and report a
 * not-modified reply to the caller's listener as a server-error failure. Account creation, profile
 * writes and pincode sign-in with a user id refetch the current user and store it in
 * HmStoreManager. That fetch also compares the stored push token with the one on the server and
 * sends a new one through updateDeviceToken. Static helpers copy user data into Crashlytics and
 * Appboy, and userLogout clears the stored login, user and caches.
 */
package com.ixvero.android.managers.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.appboy.Appboy;
import com.appboy.enums.Month;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.SignOutEvent;
import com.ixvero.android.lib.HmNetworkUnavailableException;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.HmValue;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigEnvironment;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.core.HmSimpleDate;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.utils.HmIntercomHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network interface for user information
 */
public class HmUserManager extends HmBaseManager {

	private static final String TAG = HmUserManager.class.getSimpleName();
	/**
	 * Relative to the API base path; getCurrentUser reads it, while updateUser and updateUserPhoto
	 * write to it. String.format on these constant paths with no arguments returns them unchanged.
	 */
	private final static String CURRENT_USER_URI = "/users/self";
	private final static String USERS_URI = "/users";
	private final static String ADDRESS_URI = "/users/self/addresses";
	/**
	 * Filled by String.format with an address id. For example, id 42 gives
	 * /users/self/addresses/42; updateAddress and deleteAddress use it.
	 */
	private final static String ADDRESS_ID_URI = "/users/self/addresses/%s";
	private final static String HOMEME_PINCODE_GENERATE_URI = "/auth/home_me/pincode/generate";
	private final static String HOMEME_PINCODE_VERIFY_URI = "/auth/home_me/pincode/verify";
	private static final String USER_URI_BY_ID = "/users/%d";

	private static final String FACEBOOK_AUTH_URI = "/auth/facebook/authorize";
	private static final String PASSWORD_RESET_URI = "/password-resets";
	/**
	 * Unlike the other paths, this is fetched from the app subdomain with no API path segment in
	 * front of it.
	 */
	private static final String CONFIG_PATH = "/config/android.json";
	// 900 Seconds is 15 Minutes is the default config
	// expiration time
	private static final int CONFIG_MAX_AGE = 15;
	private static final int SECONDS_PER_MINUTE = 60;
	/**
	 * getConfig uses this as the cache lifetime when the server reports a max age of 0, so such a
	 * config is cached for 15 * 60 = 900 seconds.
	 */
	private static final int CONFIG_MAX_AGE_SECONDS = CONFIG_MAX_AGE
			* SECONDS_PER_MINUTE;
	private static final String HOMEME_AUTH_URI = "/auth/homeme/authorize";

	/**
	 * Injected collaborators used by the instance methods; the static methods reach their managers
	 * through HmApplication.getInstance() instead.
	 */
	private final HmHttpManager httpManager;
	private final HmStoreManager storeManager;
	private final HmErrorManager errorManager;
	/**
	 * Cached once in the constructor and read for the subdomain and API path strings of every
	 * request.
	 */
	private Resources resources;

	public HmUserManager(HmHttpManager httpManager,
			HmStoreManager storeManager, HmErrorManager errorManager) {
		this.httpManager = httpManager;
		this.storeManager = storeManager;
		this.errorManager = errorManager;
		// The application instance must already exist when this manager is built, since both
		// resources and the instance ID are fetched from it here.
		resources = HmApplication.getInstance().getResources();
		mGcmInstance = InstanceID.getInstance(HmApplication.getContext());
		// The instance ID is read once, so mGcmInstanceId stays fixed for the life of this
		// manager.
		mGcmInstanceId = mGcmInstance.getId();
	}

	/**
	 * Fetches the push token on the HTTP manager's background executor and reports to the listener
	 * on that worker thread, not on the main thread.
	 */
	private void loadToken(final HmHttpManager.Listener<String> listener) {
		HmApplication.getInstance()
				.getHttpManager()
				.executeAsync(new Runnable() {
					@Override
					public void run() {
						try {
							// This token call blocks, which is why it runs inside executeAsync.
							// The sender id comes from a string resource, and the scope is "FCM".
							String token = FirebaseInstanceId.getInstance()
									.getToken(
											HmApplication.getInstance()
													.getString(
															R.string.hm_gcm_sender),
											"FCM");

							// No HTTP request is involved, so the request tag is empty and the max
							// age is 0.
							listener.onSuccess(token, "", 0);
						} catch (IOException e) {
							listener.onFailure(new HmException(e));
						}
					}
				});
	}

	/**
	 * Wraps loadToken so a fresh token is kept both in mGcmToken and in the store's mGoogleToken
	 * before the caller hears about it.
	 */
	public void getToken(final HmHttpManager.Listener<String> listener) {
		loadToken(new HmHttpManager.Listener<String>() {
			@Override
			public void onSuccess(String result, String requestTag, int maxAge) {
				// Saving to the store lets the failure branch below, and
				// updateDeviceTokenIfModified, fall back to this value later.
				mGcmToken = result;
				HmApplication.getInstance().getStoreManager()
						.mGoogleToken.setData(mGcmToken);
				listener.onSuccess(result, requestTag, maxAge);
			}

			// loadToken only ever calls onSuccess or onFailure, so this branch stays empty.
			@Override
			public void onNotModified() {

			}

			@Override
			public void onFailure(HmException ex) {
				// On failure the last token saved in the store becomes mGcmToken again. The caller
				// still receives the failure.
				mGcmToken = HmApplication.getInstance().getStoreManager()
						.mGoogleToken.getData();
				listener.onFailure(ex);
			}
		});
	}

	/**
	 * Gets a fresh token, then both registers it with Appboy for push and sends it to the server.
	 * Failures are dropped without any report.
	 */
	public void getTokenAndUpdate() {

		getToken(new HmHttpManager.Listener<String>() {
			@Override
			public void onSuccess(String result, String requestTag, int maxAge) {
				// A null token is neither registered nor sent to the server.
				if (result != null) {
					Appboy.getInstance(HmApplication.getContext())
							.registerAppboyPushMessages(result);
					com.ixvero.android.managers.login.HmUserManager
							.updateDeviceToken(result);
				}
			}

			@Override
			public void onNotModified() {
			}

			@Override
			public void onFailure(HmException ex) {
			}
		});
	}

	/**
	 * Initializes the Facebook SDK at most once per process, using the static mFacebookInitialized
	 * flag shared by all instances.
	 */
	public static void initializeFacebookSdk() {
		// We only need to initialize facebook sdk once
		if (!mFacebookInitialized) {
			FacebookSdk.sdkInitialize(HmApplication.getContext(),
					FACEBOOK_REQUEST_CODE);
			mFacebookInitialized = true;
			// The flag is already set at this point, so the application id is applied only if a
			// config is stored during this first call.
			if (HmApplication.getInstance().getStoreManager().getConfig() != null)
				FacebookSdk.setApplicationId(HmApplication.getInstance()
						.getStoreManager().getConfig().getEnvironment()
						.getFacebook().getAppId().toString());
		}
	}

	/**
	 * Compares the token saved in the store, not a freshly fetched one, with the token the server
	 * has on the user. For example, stored "B" against server "A" sends "B". If nothing is stored,
	 * nothing is sent.
	 */
	public void updateDeviceTokenIfModified(String userToken) {
		mGcmToken = HmApplication.getInstance().getStoreManager()
				.mGoogleToken.getData();
		if (mGcmToken != null) {
			if (!mGcmToken.equals(userToken)) {
				com.ixvero.android.managers.login.HmUserManager
						.updateDeviceToken(mGcmToken);
			}
		}
	}

	/**
	 * Sends a new push token to the server only when the store holds a login with an access token,
	 * the application flag says logged in, and HmApplication.getUser_2() is non-null. Otherwise it
	 * does nothing.
	 */
	public static void updateDeviceToken(final String gcmToken) {

		HmStoreManager storeManager = HmApplication.getInstance()
				.getStoreManager();

		if ((storeManager.getLogin() != null)
				&& (storeManager.getLogin().getAccess_token() != null)
				&& (HmApplication.getInstance().isLoggedIn)
				&& HmApplication.getUser_2() != null) {

			// The update is started from the main thread through executeOnMain, so callers may be
			// on any thread.
			HmApplication.getInstance().getHttpManager()
					.executeOnMain(new Runnable() {
						@Override
						public void run() {
							// The HmUser is built from scratch with only the device token
							// assigned, rather than copied from the stored user.
							final HmUser tempUser = new HmUser();
							tempUser.setDevice_token(gcmToken);
							HmApplication.getInstance().getUserManager()
									.updateUser(tempUser, new HmHttpManager.Listener<HmNull>() {
										@Override
										public void onSuccess(HmNull result,
												String requestTag, int maxAge) {
											//
											// Store the token on the user
											//
											HmSelf tempSelf = HmApplication.getInstance().getStoreManager().getCurrentUser();
											if (tempSelf.getUser() != null)
											{
												tempSelf.getUser().setDevice_token(gcmToken);
												HmApplication
														.getInstance()
														.getStoreManager()
														.setCurrentUser(tempSelf);
											}
										}

										@Override
										public void onNotModified() {

										}

										@Override
										public void onFailure(HmException ex) {
										}
									});
						}
					});
		}
	}

	/**
	 * A null user clears the Crashlytics identifier, email and name with empty strings; userLogout
	 * uses this path. Otherwise the id is sent as a decimal string.
	 */
	public void setCrashLyticsUserInfo(HmUser mUser) {
		if (mUser == null) {
			Crashlytics.setUserIdentifier("");
			Crashlytics.setUserEmail("");
			Crashlytics.setUserName("");
		} else {
			Crashlytics.setUserIdentifier(Long.toString(mUser.getId()));
			Crashlytics.setUserEmail(mUser.getEmail());
			Crashlytics.setUserName(mUser.getFullName());
		}
	}

	/**
	 * Simpler callback than HmHttpManager.Listener, used by getConfig. It has no not-modified case
	 * and no request tag or max age.
	 */
	public interface Listener<T> {
		void onSuccess(T result);

		void onFailure(HmException ex);
	}

	/**
	 * Plain holders for address screens; clearCache resets both to null.
	 */
	private HmAddress currentAddress;
	private HmAddress saveAddress;

	/**
	 * getCurrentUser sets this to true after a successful fetch, and clearCache resets it.
	 */
	private boolean currentUserInitialized;

	/**
	 * Separate from HmApplication's isLoggedIn field, which is the one updateDeviceToken and
	 * userLogout check. In this class only the setter changes it.
	 */
	private boolean loggedIn;
	/**
	 * The last known push token. getToken overwrites it, and updateDeviceTokenIfModified reloads
	 * it from the store.
	 */
	public String mGcmToken = null;
	public final String mGcmInstanceId;
	public final InstanceID mGcmInstance;
	/**
	 * Static, so one initialization covers every instance of this manager.
	 */
	private static boolean mFacebookInitialized = false;
	
	//
	// Default the showing of the login/register screens to false.  When they are 
	// actually dispayed we set this to true.  This allows the code to know when 
	// either of those scrrens are being displayed  
	//
	public  boolean mShowingLogin = false;
	public  boolean mShowingRegister = false; 
	public String mCurrentPhoneNumber = null;  // Used to store the phone number
	/**
	 * Written from an AsyncTask worker by acquireAdvertisingId. It reads null until that task
	 * finishes, and also when the lookup failed.
	 */
	public String mAdvertisingId = null; // Used to store the advertising id
	

	public static final int FACEBOOK_REQUEST_CODE = 6123;

	public HmAddress getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(HmAddress currentAddress) {
		this.currentAddress = currentAddress;
	}

	public HmAddress getSaveAddress() {
		return saveAddress;
	}

	public void setSaveAddress(HmAddress saveAddress) {
		this.saveAddress = saveAddress;
	}

	public boolean isCurrentUserInitialized() {
		return currentUserInitialized;
	}

	public void setCurrentUserInitialized(boolean currentAddressInitialized) {
		this.currentUserInitialized = currentAddressInitialized;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * Only address and initialization state are reset here; the login flag, tokens and stored user
	 * are left as they are.
	 */
	public void clearCache() {
		currentAddress = null;
		saveAddress = null;
		currentUserInitialized = false;

	}

	/**
	 * Registers a new account with an access token that the caller already holds. It then stores
	 * the returned login, fetches the profile, and only then reports success.
	 */
	public void createUser(String access_token, String email, String first_name,
			String last_name, String phone,
			final HmHttpManager.Listener<HmAccessUser> listener) {

		//
		// Create a user
		//
		HmLog.d(TAG, "updateUser", "Entered");
		String path = String.format(USERS_URI);

		// When there is no network the listener fails at once and no request is made.
		if (!Helper.isNetworkConnected()) {
			listener.onFailure(new HmNetworkUnavailableException());
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("first_name", first_name);
		params.put("last_name", last_name);

		// The phone mask is stripped and the number trimmed; when the result is blank, the
		// phone_number key is left out.
		String stripPhone = HmPhoneTextWatcher.unmaskPhoneData(phone);
		if (!Helper.isNullorEmptyTrimmed(stripPhone))
			params.put("phone_number", stripPhone.trim());

		Map<String, String> headers = new HashMap<String, String>();
		// The token goes in a header here, whereas buildUserParameters and addAddress put it in
		// the form parameters.
		headers.put("X-HTTP-HOMEME-ACCESS-TOKEN", access_token);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				1, params, headers);
		httpManager.executeRequest(req,
				new HmHttpManager.Listener<HmAccessUser>() {
					@Override
					public void onSuccess(final HmAccessUser userResult,
							String requestTag, int maxAge) {
						HmLog.d(TAG, "updateUser", "onSuccess");

						// First we set the access token
						HmAccessToken login = new HmAccessToken();
						login.setAccess_token(userResult.getAccess_token());
						login.setUser_id(userResult.getUser().getId());
						storeManager.setLogin(login);
						// The caller gets the HmAccessUser from the create call, not the fetched
						// HmSelf. The fetch failing turns the whole call into a failure.
						getCurrentUser(new HmHttpManager.Listener<HmSelf>() {
							@Override
							public void onSuccess(HmSelf result,
									String requestTag, int maxAge) {
								HmLog.d(TAG,
										"updateUser: put - getUserSelf - onSuccess",
										"Entered");
								if (listener != null)
									listener.onSuccess(userResult, "", 0);
							}

							@Override
							public void onNotModified() {
							}

							@Override
							public void onFailure(HmException ex) {
								HmLog.d(TAG,
										"updateUser: put - getUserSelf - onFailure",
										"Entered");
								if (listener != null)
									listener.onFailure(new HmException(ex));
							}
						}, null);
					}

					// A not-modified reply to a create is reported as a server-error failure.
					@Override
					public void onNotModified() {
						if (listener != null)
							listener.onFailure(errorManager
									.createException(HmErrorType.Server
											.getCode()));
					}

					@Override
					public void onFailure(HmException ex) {
						HmLog.d(TAG, "updateUser", "onFailure");
						if (listener != null)
							listener.onFailure(ex);
					}
				}, HmAccessUser.class);
	}

	/**
	 * Sends the fields present on the given user to the current-user endpoint, then refetches the
	 * profile so the store matches the server.
	 */
	public void updateUser(HmUser user, final HmHttpManager.Listener<HmNull> listener) {
		HmLog.d(TAG, "updateUser", "Entered");
		String path = String.format(CURRENT_USER_URI);

		// When there is no network the listener fails at once and no request is made.
		if (!Helper.isNetworkConnected()) {
			listener.onFailure(new HmNetworkUnavailableException());
			return;
		}

		// buildUserParameters reads the stored login for the access token, so a login must be
		// stored before calling this.
		Map<String, String> params = buildUserParameters(user);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				2, params);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull userResult, String requestTag,
					int maxAge) {
				HmLog.d(TAG, "updateUser", "onSuccess");

				// Reuses the stored login, so getUserSelf just stores it again and refreshes the
				// stored user. The caller then receives a null result.
				getUserSelf(storeManager.getLogin(),
						new HmHttpManager.Listener<HmAccessToken>() {
							@Override
							public void onSuccess(HmAccessToken result,
									String requestTag, int maxAge) {
								HmLog.d(TAG,
										"updateUser: put - getUserSelf - onSuccess",
										"Entered");
								if (listener != null)
									listener.onSuccess(null, "", 0);
							}

							@Override
							public void onNotModified() {
							}

							@Override
							public void onFailure(HmException ex) {
								HmLog.d(TAG,
										"updateUser: put - getUserSelf - onFailure",
										"Entered");
								if (listener != null)
									listener.onFailure(new HmException(ex));
							}
						}, null);
			}

			@Override
			public void onNotModified() {
				if (listener != null)
					listener.onFailure(errorManager
							.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException ex) {
				HmLog.d(TAG, "updateUser", "onFailure");
				if (listener != null)
					listener.onFailure(ex);
			}
		}, null);
	}

	/**
	 * Uploads the file at the user's photo path as the multipart field "photo" and passes the
	 * response string on. Unlike updateUser there is no network check, and the listener must be
	 * non-null.
	 */
	public void updateUserPhoto(HmUser user, final HmHttpManager.Listener<String> listener) {

		String path = String.format(CURRENT_USER_URI);
		HmLog.d(TAG, "updateUserPhoto path", "Path " + path);

		//
		// If we don't have anything to upload we return an exception
		// to the user
		//
		// Path to the bitmap we want to upload
		if (user.getPhotoPath() == null) {
			listener.onFailure(new HmException(
					"No photo file available for upload to API"));
			return;
		}
		File myFile = new File(user.getPhotoPath());

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				2, null, null, myFile, "photo");
		httpManager.executeMultiPartImageRequest(req,
				new HmHttpManager.Listener<String>() {
					@Override
					public void onSuccess(String result, String requestTag,
							int maxAge) {
						HmLog.d(TAG, "updateUserPhoto", "onSuccess");
						listener.onSuccess(result, requestTag, maxAge);
					}

					@Override
					public void onNotModified() {
						listener.onFailure(errorManager
								.createException(HmErrorType.Server.getCode()));
					}

					@Override
					public void onFailure(HmException ex) {
						HmLog.d(TAG, "updateUserPhoto", "onFailure");
						listener.onFailure(ex);
					}
				});
	}

	/**
	 * Static, so it is shared by every instance and every concurrent updateUserAddress call. It
	 * guards each call's result arrays between the callback threads and the waiting thread.
	 */
	private static final Object userAddressLock = new Object();

	/**
	 * Runs updateUser and postAddress in parallel on a background thread. It waits for both, then
	 * reports one combined result: success only if neither failed, otherwise the last exception
	 * recorded.
	 */
	public void updateUserAddress(final HmUser user, final HmAddress address,
			final HmHttpManager.Listener<HmNull> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				// One count for each of the two requests. The latch opens once each has reported
				// success or failure.
				final HmAbortableCountDownLatch latch = new HmAbortableCountDownLatch(
						2);
				// The outcome of this call is kept here, apart from other calls. If both requests
				// fail, the one that reports last sets the exception.
				final boolean[] callFailed = new boolean[1];
				// One-element arrays let the anonymous listeners write results that the waiting
				// code reads after the latch opens.
				final HmException[] callException = new HmException[1];
				updateUser(user, new HmHttpManager.Listener<HmNull>() {
					@Override
					public void onSuccess(HmNull result, String requestTag,
							int maxAge) {
						latch.countDown();
					}

					@Override
					public void onNotModified() {
					}

					@Override
					public void onFailure(HmException ex) {
						synchronized (userAddressLock) {
							callException[0] = ex;
							callFailed[0] = true;
						}
						latch.countDown();
					}
				});
				postAddress(address, new HmHttpManager.Listener<HmNull>() {
					@Override
					public void onSuccess(HmNull result, String requestTag,
							int maxAge) {
						latch.countDown();
					}

					@Override
					public void onNotModified() {
					}

					@Override
					public void onFailure(HmException ex) {
						synchronized (userAddressLock) {
							callException[0] = ex;
							callFailed[0] = true;
						}
						latch.countDown();
					}
				});

				try {
					HmLog.d(TAG, "updateUserAddress", "latch await");
					// This blocks the executeAsync worker thread, not the caller's thread.
					latch.await();
					HmLog.d(TAG, "updateUserAddress", "latch await - released");
					boolean failed;
					HmException failure;
					synchronized (userAddressLock) {
						failed = callFailed[0];
						failure = callException[0];
					}
					// A single failed request is enough to fail the whole call, even when the
					// other one succeeded.
					if (failed) {
						listener.onFailure(failure);
					} else {
						listener.onSuccess(null, "", 0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Turns the non-empty fields of a user into form parameters. A null user gives an empty map,
	 * with no access token in it.
	 */
	public Map<String, String> buildUserParameters(HmUser user) {
		Map<String, String> params = new HashMap<String, String>();
		if (user != null) {
			try {
				// Names are trimmed and then URL-encoded as UTF-8. For example, " Ann Lee "
				// becomes "Ann+Lee". A name that is blank after trimming is left out.
				if (!Helper.isNullorEmptyTrimmed(user.getFirst_name()))
					params.put("first_name",
							URLEncoder.encode(user.getFirst_name().trim(),
									"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				if (!Helper.isNullorEmptyTrimmed(user.getLast_name()))
					params.put("last_name",
							URLEncoder.encode(user.getLast_name().trim(),
									"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The email is trimmed but, unlike the names, not URL-encoded.
			if (!Helper.isNullorEmptyTrimmed(user.getEmail()))
				params.put("email", user.getEmail().trim());

			// The phone mask is stripped; the number is kept only when it is not blank after
			// trimming.
			String stripPhone = HmPhoneTextWatcher.unmaskPhoneData(user
					.getPhone_number());
			if (!Helper.isNullorEmptyTrimmed(stripPhone))
				params.put("phone_number", stripPhone.trim());

			if (user.getIncome() != null)
				params.put("income", Long.toString(user.getIncome()));

			if (!Helper.isNullorEmptyTrimmed(user.getDefault_market()))
				params.put("default_market", user.getDefault_market().trim());

			if (user.getTentative_roommate_count() != null)
				params.put("tentative_roommate_count",
						Integer.toString(user.getTentative_roommate_count()));

			// Token fields use the untrimmed emptiness check, so a value made only of spaces is
			// still sent as is.
			if (!Helper.isNullorEmpty(user.getFacebook_access_token()))
				params.put("facebook_access_token",
						user.getFacebook_access_token());

			// An empty birthdate still sends the key, with an empty string as its value; any other
			// birthdate is sent as its standard date string.
			if (user.getBirthdate() != null) {
				params.put(
						"birthdate",
						(user.getBirthdate().mEmpty) ? "" : user
								.getBirthdate().getStandardDateString());
			}

			// The SSN is sent whenever it is non-null, even when it is empty.
			if (user.getSsn() != null) {
				params.put("ssn", user.getSsn());
			}

			// Android device id
			if (!Helper.isNullorEmpty(user.getAndroid_device_id())) {
				params.put("android_device_id", user.getAndroid_device_id());
			}
			if (!Helper.isNullorEmpty(user.getDevice_token())) {
				params.put("device_token", user.getDevice_token());
			}
			if (!Helper.isNullorEmptyTrimmed(user.getMove_in_text())) {
				params.put("move_in_text", user.getMove_in_text().trim());
			}

			if (user.getIs_first_time_renting() != null)
				params.put("is_first_time_renting", user
						.getIs_first_time_renting().toString());

			if (user.getHas_been_evicted() != null)
				params.put("has_been_evicted", user.getHas_been_evicted()
						.toString());

			// Added for every non-null user. It reads the login from the store, so a stored login
			// is required here.
			params.put("access_token",
					HmApplication
							.getInstance()
							.getStoreManager()
							.getLogin()
							.getAccess_token());
		}

		return params;
	}

	/**
	 * Asks the server to issue a pincode for a phone number, sending a JSON body of the form
	 * {"auth": {"phone_number": ..., "wait": true}}.
	 */
	public void generatePincode(String phoneNumber, boolean wait,
			final HmHttpManager.Listener<HmNull> listener) {
		String path = String.format(HOMEME_PINCODE_GENERATE_URI);
		HmLog.d("HmHttpManager", "Generate pincode path", "Path " + path);

		// The phone mask is removed before the number goes into the JSON; a null number is not
		// allowed at this point.
		phoneNumber = HmPhoneTextWatcher.unmaskPhoneData(phoneNumber);
		phoneNumber = phoneNumber.trim();
		JSONObject auth = new JSONObject();
		try {
			auth.put("phone_number", phoneNumber);

			// The wait key is added only when the flag is true; otherwise it is left out of the
			// body entirely.
			if (wait) {
				auth.put("wait", true);
			}
		} catch (JSONException e) {
			listener.onFailure(new HmException(e));
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("auth", auth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				1, null, headers, obj);
		req.setAuthenticationRequired(true);
		httpManager
				.executeJsonRequest(req, new HmHttpManager.Listener<HmNull>() {
					@Override
					public void onSuccess(final HmNull result,
							String requestTag, final int maxAge) {
						HmLog.d(TAG, "generatePincode", "onSuccess ");
						if (listener != null)
							listener.onSuccess(result, requestTag, maxAge);
					}

					@Override
					public void onNotModified() {
						if (listener != null)
							listener.onFailure(errorManager
									.createException(HmErrorType.Server
											.getCode()));
					}

					@Override
					public void onFailure(HmException ex) {
						HmLog.d(TAG, "generatePincode", "onFailure");
						if (listener != null)
							listener.onFailure(ex);
					}
				}, HmNull.class);
	}

	/**
	 * Checks a pincode for a phone number. When the reply names a user, the token is stored and
	 * the profile is fetched before the caller hears back.
	 */
	public void verifyPincode(String phoneNumber, String pincode,
			final HmHttpManager.Listener<HmAccessToken> listener) {
		String path = String.format(HOMEME_PINCODE_VERIFY_URI);
		HmLog.d("HmHttpManager", "Generate pincode path", "Path " + path);

		// The number is unmasked and trimmed the same way as in generatePincode, so both requests
		// carry the same form of the number.
		phoneNumber = HmPhoneTextWatcher.unmaskPhoneData(phoneNumber);

		phoneNumber = phoneNumber.trim();
		JSONObject auth = new JSONObject();
		try {
			auth.put("phone_number", phoneNumber);
			auth.put("verification_code", pincode);
		} catch (JSONException e) {
			listener.onFailure(new HmException(e));
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("auth", auth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				1, null, headers, obj);
		req.setAuthenticationRequired(true);
		httpManager.executeJsonRequest(req,
				new HmHttpManager.Listener<HmAccessToken>() {
					@Override
					public void onSuccess(final HmAccessToken result,
							String requestTag, final int maxAge) {
						HmLog.d(TAG, "generatePincode", "onSuccess ");
						// There are three outcomes here: a null body fails as a server error, a
						// token with a user id goes through getUserSelf, and a token without one
						// is passed straight back.
						if (result != null) {
							if (result.getUser_id() != null) {
								getUserSelf(result, listener, null);
							} else {
								// Without a user id the token is handed back but not stored as the
								// login.
								if (listener != null)
									listener.onSuccess(result, requestTag,
											maxAge);
							}
						} else {
							if (listener != null)
								listener.onFailure(errorManager
										.createException(HmErrorType.Server
												.getCode()));
						}
					}

					@Override
					public void onNotModified() {
						if (listener != null)
							listener.onFailure(errorManager
									.createException(HmErrorType.Server
											.getCode()));
					}

					@Override
					public void onFailure(HmException ex) {
						HmLog.d(TAG, "generatePincode", "onFailure");
						if (listener != null)
							listener.onFailure(ex);
					}
				}, HmAccessToken.class);
	}

	/**
	 * Refetches the current user with no caller to notify. getCurrentUser has already stored the
	 * result before this listener runs, and failures are only logged.
	 */
	public void refreshUser(String requestTag) {
		HmLog.d(TAG, "refreshUser", "calling getCurrentUser");
		getCurrentUser(new HmHttpManager.Listener<HmSelf>() {
			@Override
			public void onSuccess(HmSelf userResult, String requestTag,
					int maxAge) {
				HmLog.d(TAG, "getCurrentUser", "onSuccess");
				if ((userResult != null) && (userResult.getUser() != null))
					userResult.getUser().preProcess();
				storeManager.setCurrentUser(userResult);

				if (userResult.getUser().getDevice_token() == null) {
					//
					// We don't have a token, no need to check the value
					//
				}
			}

			@Override
			public void onNotModified() {
			}

			@Override
			public void onFailure(HmException ex) {
				HmLog.d(TAG, "getCurrentUser", "onFailure");
			}
		}, requestTag);
	}

	/**
	 * Fetches the current user from a fixed mock host and hands it back without touching the
	 * store, the initialized flag or the device token.
	 */
	public void getCurrentUserTemp(final HmHttpManager.Listener<HmSelf> listener,
			String requestTag) {
		//
		// Fetches the current user from a mock endpoint for testing
		//
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		HmHttpRequest req = new HmHttpRequest("http://", "demo",
				"mockapi.example", "/users", "/self", 0,
				null, // Params
				headers, // Headers
				requestTag);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmSelf>() {
			@Override
			public void onSuccess(final HmSelf result, final String requestTag,
					final int maxAge) {
				HmLog.d(TAG, "getCurrentUser",
						"onSuccess userName = " + result);
				if ((result != null) && (result.getUser() != null)) {
					HmLog.d(TAG, "getCurrentUser", "onSuccess income = "
							+ result.getUser().getIncome());
					executeOnMain(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onSuccess(result, requestTag, maxAge);
						}
					});
				} else {
					// Unlike the other branches, this failure is called directly on the HTTP
					// callback thread rather than through executeOnMain.
					listener.onFailure(new HmException(HmApplication
							.getInstance()
							.getString(R.string.hm_failed_to_get_user_info)));
				}
			}

			@Override
			public void onNotModified() {
				executeOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onFailure(errorManager
									.createException(HmErrorType.Server
											.getCode()));
					}
				});
			}

			@Override
			public void onFailure(final HmException ex) {
				HmLog.d(TAG, "getCurrentUser", "onFailure");
				executeOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onFailure(ex);
					}
				});
			}
		}, HmSelf.class);
	}

	/**
	 * Stores the given token as the login, fetches the current user, stores that user, and then
	 * reports the same token to the caller.
	 */
	private void getUserSelf(final HmAccessToken result,
			final HmHttpManager.Listener<HmAccessToken> listener, String requestTag) {
		// The login is stored before the fetch, so it stays stored even when the fetch fails.
		storeManager.setLogin(result);

		getCurrentUser(new HmHttpManager.Listener<HmSelf>() {
			@Override
			public void onSuccess(HmSelf userResult, String requestTag,
					int maxAge) {
				if ((userResult != null) && (userResult.getUser() != null))
					userResult.getUser().preProcess();
				storeManager.setCurrentUser(userResult);
				if (listener != null)
					listener.onSuccess(result, requestTag, maxAge);
			}

			// getCurrentUser never calls onNotModified on its listener, so this branch stays
			// empty.
			@Override
			public void onNotModified() {
			}

			@Override
			public void onFailure(HmException ex) {
				if (listener != null)
					listener.onFailure(ex);
			}
		}, requestTag);
	}

	/**
	 * Fetches the profile of the signed-in user and replaces the stored current user with it. On
	 * success it marks the user as initialized, syncs the push token, and reports on the main
	 * thread.
	 */
	public void getCurrentUser(final HmHttpManager.Listener<HmSelf> listener,
			String requestTag) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		headers.put("Content-Type", "application/json");

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), CURRENT_USER_URI,
				0,
				null, // Params
				headers, // Headers
				requestTag);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmSelf>() {
			@Override
			public void onSuccess(final HmSelf result, final String requestTag,
					final int maxAge) {
				HmLog.d(TAG, "getCurrentUser", "onSuccess userName = " + result);
				// preProcess runs before the result is stored, so the store always holds the
				// processed user.
				if ((result != null) && (result.getUser() != null))
					result.getUser().preProcess();
				// The store is written even when the result is null or has no user, which replaces
				// whatever user was stored before.
				HmApplication.getInstance().getStoreManager()
						.setCurrentUser(result);
				if ((result != null) && (result.getUser() != null)) {
					HmLog.d(TAG, "getCurrentUser", "onSuccess income = "
							+ result.getUser().getIncome());
					// Set only when a user actually came back.
					HmApplication.getInstance().getUserManager()
							.setCurrentUserInitialized(true);

					//
					// check to see if the device token has been created, if so, see if the
					// one for the device matches the one we have if the user object
					//
					updateDeviceTokenIfModified(result.getUser().getDevice_token());
					
					executeOnMain(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.onSuccess(result, requestTag, maxAge);
						}
					});
				} else {
					// This failure is called directly on the HTTP callback thread, not through
					// executeOnMain; unlike the other failure branches, it does not check the
					// listener for null.
					listener.onFailure(new HmException(HmApplication
							.getInstance()
							.getString(R.string.hm_failed_to_get_user_info)));
				}
			}

			@Override
			public void onNotModified() {
				executeOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onFailure(errorManager
									.createException(HmErrorType.Server
											.getCode()));
					}
				});
			}

			@Override
			public void onFailure(final HmException ex) {
				HmLog.d(TAG, "getCurrentUser", "onFailure");
				executeOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onFailure(ex);
					}
				});
			}
		}, HmSelf.class);
	}

	/**
	 * Loads the remote config and caches it in the store with a max age. A not-modified reply
	 * falls back to the config that was cached before the request.
	 */
	public void getConfig(final Listener<HmConfig> listener, String requestTag) {
		// A snapshot of the cache taken before the request, used by the null-result and
		// not-modified branches.
		final HmValue<HmConfig> config = storeManager.getConfigValue();

		String path = String.format(CONFIG_PATH);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.app_subdomain),
				HmApplication.getDomain(), null, path,
				0, null, headers, requestTag);
		req.setAuthenticationRequired(true);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmConfig>() {
			@Override
			public void onSuccess(final HmConfig result, final String requestTag,
					final int maxAge) {
				if (result != null) {
					// A max age of 0 from the server is replaced by 900 seconds; any other value
					// is kept. For example, 60 stays 60.
					int ma = maxAge;
					if (ma == 0) {
						ma = CONFIG_MAX_AGE_SECONDS;
					}
					HmValue<HmConfig> cacheValue = new HmValue<HmConfig>(ma,
							requestTag, result);
					storeManager.setConfigValue(cacheValue);
					if ((result != null) && (result.getEnvironment() != null)) {
						HmConfigEnvironment myEnv = result.getEnvironment();

						if (myEnv != null) {
							myEnv.preProcess();
						}
					}
					HmLog.d(HmConfig.class.getSimpleName(), "getConfig",
							"onSuccess userName =" + result);
					listener.onSuccess(result);
				} else if (config == null) {
					listener.onFailure(errorManager
							.createException(HmErrorType.Generic.getCode()));
				} else {
					listener.onSuccess(null);
				}
			}

			@Override
			public void onNotModified() {

				HmLog.d(HmConfig.class.getSimpleName(), "getConfig",
						"onNotModified");
				// The cached config is stored again with a max age of 0 and no tag, and its value
				// is handed to the caller.
				if (config != null) {
					HmValue<HmConfig> cacheValue = new HmValue<HmConfig>(0,
							null, config.getValue());
					storeManager.setConfigValue(cacheValue);
					listener.onSuccess(config.getValue());
				} else {
					listener.onFailure(errorManager
							.createException(HmErrorType.Generic.getCode()));
				}
			}

			@Override
			public void onFailure(final HmException ex) {
				HmLog.d(HmConfig.class.getSimpleName(), "getConfig",
						"onFailure");
				// Only this failure path is posted to the main thread; the success and
				// not-modified paths call the listener on the callback thread.
				executeOnMain(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.onFailure(ex);
					}
				});
			}
		}, HmConfig.class);
	}

	//
	// Adds a new address, deletes an emptied one, or updates an existing one
	//
	public void postAddress(final HmAddress address, final HmHttpManager.Listener<HmNull> listener) {
		if (address.getId() == null) {
			addAddress(address, listener);
		} else {
			// An address that has an id but is marked empty is deleted on the server rather than
			// updated.
			if (address.mEmpty) {
				deleteAddress(address.getId(), listener);
			} else {
				updateAddress(address, listener);
			}
		}
	}

	/**
	 * Creates an address from its non-null fields. Unlike updateAddress it also sends the current
	 * flag, and it adds the access token from the stored login.
	 */
	public void addAddress(HmAddress address,
			final HmHttpManager.Listener<HmNull> listener) {
		String path = String.format(ADDRESS_URI);
		HmLog.d(TAG, "Add address path", "Path " + path);

		Map<String, String> params = new HashMap<String, String>();

		if (address != null) {
			if (address.getStreet_address() != null) {
				params.put("street_address", address.getStreet_address());
			}
			if (address.getCity() != null) {
				params.put("city", address.getCity());
			}
			if (address.getState() != null) {
				params.put("state", address.getState());
			}
			if (address.getZipcode() != null) {
				params.put("zipcode", address.getZipcode());
			}
			if (address.getCurrent() != null) {
				// Sent as "true" or "false" from Boolean.toString.
				params.put("current", Boolean.toString(address.getCurrent()));
			}

			if (address.getMove_in_date() != null) {
				params.put("move_in_date", address.getMove_in_date()
						.getStandardDateString());
			}
			if (address.getMove_out_date() != null) {
				params.put("move_out_date", address.getMove_out_date()
						.getStandardDateString());
			}

			if (address.getUnit_number() != null) {
				params.put("unit_number", address.getUnit_number());
			}

			// Requires a stored login when the address is non-null; a null address sends no
			// parameters at all.
			params.put("access_token",
					HmApplication
							.getInstance()
							.getStoreManager()
							.getLogin()
							.getAccess_token());
		}

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				1, params);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull result, String requestTag, int maxAge) {
				HmLog.d(TAG, "addAddress", "onSuccess");
				if (listener != null)
					listener.onSuccess(result, requestTag, maxAge);
			}

			@Override
			public void onNotModified() {
				if (listener != null)
					listener.onFailure(errorManager
							.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException ex) {
				HmLog.d(TAG, "addAddress", "onFailure");
				if (listener != null)
					listener.onFailure(ex);
			}
		}, null);
	}

	/**
	 * Writes the non-null fields to the address with this id. The current flag is not sent here,
	 * unlike in addAddress.
	 */
	public void updateAddress(HmAddress address,
			final HmHttpManager.Listener<HmNull> listener) {
		String path = String.format(ADDRESS_ID_URI, address.getId());
		HmLog.d(TAG, "Update address path", "Path " + path);

		Map<String, String> params = new HashMap<String, String>();

		if (address != null) {
			if (address.getStreet_address() != null) {
				params.put("street_address", address.getStreet_address());
			}
			if (address.getCity() != null) {
				params.put("city", address.getCity());
			}
			if (address.getState() != null) {
				params.put("state", address.getState());
			}
			if (address.getZipcode() != null) {
				params.put("zipcode", address.getZipcode());
			}
			if (address.getMove_in_date() != null) {
				params.put("move_in_date", address.getMove_in_date()
						.getStandardDateString());
			}
			if (address.getMove_out_date() != null) {
				params.put("move_out_date", address.getMove_out_date()
						.getStandardDateString());
			}

			if (address.getUnit_number() != null) {
				params.put("unit_number", address.getUnit_number());
			}

			// As in addAddress, this reads the stored login, so a login must be stored when the
			// address is non-null.
			params.put("access_token",
					HmApplication
							.getInstance()
							.getStoreManager()
							.getLogin()
							.getAccess_token());
		}

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				2, params);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull result, String requestTag, int maxAge) {
				HmLog.d(TAG, "updateAddress", "onSuccess");
				if (listener != null)
					listener.onSuccess(result, requestTag, maxAge);
			}

			@Override
			public void onNotModified() {
				if (listener != null)
					listener.onFailure(errorManager
							.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException ex) {
				HmLog.d(TAG, "updateAddress", "onFailure");
				if (listener != null)
					listener.onFailure(ex);
			}
		}, null);
	}

	/**
	 * Deletes the address with this id without sending any parameters, not even the access token.
	 */
	public void deleteAddress(long addressId,
			final HmHttpManager.Listener<HmNull> listener) {
		String path = String.format(ADDRESS_ID_URI, addressId);
		HmLog.d(TAG, "Delete address path", "Path " + path);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path), path,
				3, null);
		httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull result, String requestTag, int maxAge) {
				HmLog.d(TAG, "deleteAddress", "onSuccess");
				if (listener != null)
					listener.onSuccess(result, requestTag, maxAge);
			}

			@Override
			public void onNotModified() {
				if (listener != null)
					listener.onFailure(errorManager
							.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException ex) {
				HmLog.d(TAG, "deleteAddress", "onFailure");
				if (listener != null)
					listener.onFailure(ex);
			}
		}, null);
	}

	/**
	 * Signs the user out in the app: it clears the login flag, the stored login, the username, the
	 * Facebook token and the current user, resets Crashlytics and Intercom data, clears caches,
	 * and then announces the sign-out.
	 */
	public static void userLogout() {
		HmLog.d(TAG, "userLogout", "zcall - enerting ");

		HmStoreManager storeManager = HmApplication.getInstance()
				.getStoreManager();
		HmApplication.getInstance().isLoggedIn = false;

		storeManager.setLogin(null);
		storeManager.setUsername(null);

		//
		// Logout of facebook if it was used
		//
		if (FacebookSdk.isInitialized()) {
			AccessToken fbToken = AccessToken.getCurrentAccessToken();
			if (LoginManager.getInstance() != null) {
				if (fbToken != null) {
					LoginManager.getInstance().logOut();
				}
			}
		}
		storeManager.setFacebookToken(null);
		storeManager.setCurrentUser(null);

		Map<String, String> uMap = new HashMap<String, String>(); // Create the
																	// Map
		uMap.put("userName", null); // Clear the user name
		// The method is static, so it goes through the application's user manager to reach this
		// instance method.
		HmApplication.getInstance().getUserManager().setCrashLyticsUserInfo(null);
		HmIntercomHelper.resetUserIntercom();
		HmLog.d(TAG, "userLogout", "zcall - calling clearCache ");
		HmApplication.getInstance().clearCache();

		// The event is posted after every stored item is cleared, so subscribers that read the
		// store see no login or user.
		EventBus.getDefault().post(new SignOutEvent());

		HmApplication.getInstance().getStateManager().mLastToolbarTab = -1;
	}
	
	//========================================================================================
	//
	// This routine gets the AdvertisingId information
	// 
	public void acquireAdvertisingId(final Context context)
	{
		// Looks up the advertising id on an AsyncTask worker and saves it in mAdvertisingId.
		// Callers read the field later, since nothing is passed back.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            AdvertisingIdClient.Info idInfo = null;
	            try {
	    	        HmLog.d(TAG, "acquireAdvertisingId", "xad12 - calling AdvertisingIdClient.getAdvertisingIdInfo");
	                // This call blocks, which is why it runs in doInBackground and not on the
	                // calling thread.
	                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
	        	    HmLog.d(TAG, "acquireAdvertisingId", "xad12 - AdvertisingIdClient.getAdvertisingIdInfo - succeeded");
	            } catch (GooglePlayServicesNotAvailableException e) {
	                e.printStackTrace();
	            } catch (GooglePlayServicesRepairableException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }

	            
	            // Any of the three caught exceptions leaves idInfo null, so the field is reset to
	            // null rather than keeping an older id.
	            if (idInfo != null)
	            {
	        	    HmLog.d(TAG, "acquireAdvertisingId", "xad12 - info object exists");
	            	mAdvertisingId = idInfo.getId();
	            }
	            else
	            {
	        	    HmLog.d(TAG, "acquireAdvertisingId", "xad12 - info object is null");
        	    	mAdvertisingId = null;
	            }

	            return mAdvertisingId;
	        }

	        // Left empty: the id has already been written to the field on the worker thread.
	        @Override
	        protected void onPostExecute(String advertId) {
	        }
	    };
	    task.execute();
	}
	
	
	//=========================================================================================================================
	//
	// Shows the Google Play services error dialog or starts the recovery intent
	// when the exception is recoverable
	// 
	static public void handleException(final HmBaseActivity activity, final int requestCode, final Exception e) {
	    // Everything is posted to the activity's UI thread, because it shows a dialog or starts an
	    // activity.
	    activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            // Checked first because GooglePlayServicesAvailabilityException is a subclass of
	            // UserRecoverableAuthException. Any other exception type does nothing.
	            if (e instanceof GooglePlayServicesAvailabilityException) {
	                int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode();
	                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, activity, requestCode);
	                dialog.show();
	            } else if (e instanceof UserRecoverableAuthException) {
	                Intent intent = ((UserRecoverableAuthException)e).getIntent();
	                // Starts the recovery intent that the exception carries; the result comes back
	                // to the activity with the given request code.
	                activity.startActivityForResult(intent, requestCode);
	            }
	        }
	    });
	}
	
	
	//=========================================================================================================================
	//
	//     Copies the user's profile into Appboy
	//
	public static void setAppBoyData(Context theContext, HmUser userObj)
	{
		 // Copies the profile into Appboy field by field, skipping missing values. A null user
		 // changes nothing.
		 if (userObj != null)
		 {
			 // changeUser runs first so that the attributes below are attached to this user's id.
			 if (userObj.getId() != null)
				 Appboy.getInstance(theContext).changeUser(userObj.getId().toString());
			 if (Helper.hasData(userObj.getEmail()))
				 Appboy.getInstance(theContext).getCurrentUser().setEmail(userObj.getEmail());
			 if (Helper.hasData(userObj.getPhone_number()))
				 Appboy.getInstance(theContext).getCurrentUser().setPhoneNumber(userObj.getPhone_number());
			 if (Helper.hasData(userObj.getFirst_name()))
				 Appboy.getInstance(theContext).getCurrentUser().setFirstName(userObj.getFirst_name());
			 if (Helper.hasData(userObj.getLast_name()))
				 Appboy.getInstance(theContext).getCurrentUser().setLastName(userObj.getLast_name());
			 if (Helper.hasData(userObj.getDefault_market()))
				 Appboy.getInstance(theContext).getCurrentUser().setCustomUserAttribute("Market", userObj.getDefault_market());
			 String locStr = null;
			 // A move-in date is preferred; the free-text move-in value is used only when no date
			 // is set.
			 if (userObj.getMoveInDate() != null)
				 locStr = Helper.formatShortMonthDate(userObj.getMoveInDate().getTime());
			 else if (userObj.getMove_in_text() != null)
				 locStr = userObj.getMove_in_text();
			 if (locStr != null)
				 Appboy.getInstance(theContext).getCurrentUser().setCustomUserAttribute("Move In Date", locStr);
			 if (userObj.getIncome() != null)
				 Appboy.getInstance(theContext).getCurrentUser().setCustomUserAttribute("Income", userObj.getIncome().longValue());
			 if (userObj.getBirthdate() != null)
			 {
				 HmSimpleDate locDate = userObj.getBirthdate();
				 Appboy.getInstance(theContext).getCurrentUser()
						 .setDateOfBirth(locDate.getYear(), Month.getMonth(locDate.getMonth()), locDate.getDay());
			 }
			 if (userObj.getCredit_report_has_error() != null)
				 Appboy.getInstance(theContext).getCurrentUser()
						 .setCustomUserAttribute("Has Report Error", userObj.getCredit_report_has_error().booleanValue());
			 // The avatar URL is set only when there is both a photo-URL object and a
			 // device-specific URL on it.
			 if ((userObj.getPhoto_urls() != null) && (userObj.getPhoto_urls().getDeviceSpecificUrl() != null))
				 Appboy.getInstance(theContext).getCurrentUser()
						 .setAvatarImageUrl(userObj.getPhoto_urls().getDeviceSpecificUrl());
			 if ((userObj.getCurrent_address() != null) && userObj.getCurrent_address().getCity() != null)
				 Appboy.getInstance(theContext).getCurrentUser().setHomeCity(userObj.getCurrent_address().getCity());
			 if (Helper.hasData(userObj.getDefault_market()))
				 Appboy.getInstance(theContext).getCurrentUser().setCustomUserAttribute("Market", userObj.getDefault_market());
		 }
	}
}
