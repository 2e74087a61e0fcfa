/*
 * Fetches app settings, tutorial videos and market news from a JSON web service and posts user
 * feedback, each on an AsyncTask whose onPostExecute reports through a CallServiceCallback where
 * one is given. GetSettings starts the settings read, GetSettingsWithRetry applies the merged list
 * built by AppSettings to static fields of PublicConst, and a newer tutorial revision found there
 * triggers ReadTutorialVideoList. The static SettingsReadStarted flag stops a second settings read
 * from starting while one runs. Settings, feedback and news calls are tried at most twice, and a
 * no-network failure is not retried but reported as NoNetworkConnectionException.
 */
package com.selviza.stockvalueanalyzerpro.WCFService.Common;

import android.content.Context;
import android.os.AsyncTask;

import com.goebl.david.Webb;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selviza.stockvalueanalyzerpro.CallServiceCallback;
import com.selviza.stockvalueanalyzerpro.MyApplication;
import com.selviza.stockvalueanalyzerpro.NoNetworkConnectionException;
import com.selviza.stockvalueanalyzerpro.PublicConst;
import com.selviza.stockvalueanalyzerpro.SettingsHelper;
import com.selviza.stockvalueanalyzerpro.TutorialsHelper;
import com.selviza.stockvalueanalyzerpro.WatchListHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Vector;

public class CommonHelper {
	/**
	 * Set while a settings read runs and cleared on each way out past the guard, so a failed read
	 * can be started again.
	 */
	private static boolean SettingsReadStarted = false;

	/**
	 * Returns null on success or when a read is already running, otherwise the exception;
	 * attemptNumber counts tries, so a first call with 0 allows one retry.
	 */
	public static Exception GetSettingsWithRetry(int attemptNumber, final Context context) {

		if (SettingsReadStarted) return null;
		SettingsReadStarted = true;

		try {
			// Checked before any request, so a missing connection is reported without a network
			// call.
			if (PublicConst.hasActiveInternetConnection(context)) {
				Vector<AppSettings> appSettings =
						AppSettings();
				boolean levelsChanged = false;
				// Keys not handled below are ignored; later entries of the same key overwrite what
				// earlier ones set.
				for (int i = 0; i < appSettings.size(); i++) {
					if (appSettings.elementAt(i).Key.equals(
							"IsExternalPriceDataFeedsAllowed")) {
						// Case-insensitive match here, unlike AllowMultipleTutorialCategories
						// below, which needs lowercase "true"; any other value, including an empty
						// one, selects type 2.
						if (appSettings.elementAt(i).Value.toLowerCase().equals("true")) {
							PublicConst.AllowedServerType = 1;
						} else {
							PublicConst.AllowedServerType = 2;
						}
					} else if (appSettings.elementAt(i).Key.equals("VideoListRevision")) {
						// A non-numeric value throws NumberFormatException, which lands in the
						// generic catch and retries the whole read.
						int newTutorialRevision = Integer.parseInt(appSettings.elementAt(i).Value);
						// Only a higher revision refetches the video list, e.g. stored 3 and
						// received 4; ReadTutorialVideoList runs on its own task and does not
						// delay this method.
						if (PublicConst.VideoListRevision < newTutorialRevision) {
							PublicConst.VideoListRevision = newTutorialRevision;
							ReadTutorialVideoList();
						}
					} else if(appSettings.elementAt(i).Key.equals("MaxHistoryItemsLimit")) {
						PublicConst.MaxItemsPerWatchListByServer =
								Integer.parseInt(appSettings.elementAt(i).Value);
						// A lower server limit shrinks the current one, e.g. 50 to 20, so the flag
						// asks for one ResizeWatchList call after the loop.
						if(PublicConst.MaxItemsPerWatchListByServer <
								PublicConst.MaxItemsPerWatchList) {
							levelsChanged = true;
						}
						PublicConst.MaxItemsPerWatchList =
								PublicConst.MaxItemsPerWatchListByServer;
					} else if(appSettings.elementAt(i).Key.equals("AllowMultipleTutorialCategories")) {
						PublicConst.AllowMultiplyTutorialCategories =
								(appSettings.elementAt(i).Value.equals("true")?true:false);
					} else if ( appSettings.elementAt(i).Key.equals("MaxWLLimit") ) {
						PublicConst.MaxWatchListQuantityServer =
								Integer.parseInt(appSettings.elementAt(i).Value);

						// Same shrink check as for the item limit; AppSettings always appends a
						// MaxWLLimit entry, so this branch runs on every successful read.
						if(PublicConst.MaxWatchListQuantityServer <
								PublicConst.getMaxWatchListQuantity()) {
							levelsChanged = true;
						}
						PublicConst.setMaxWatchListQuantity(
								PublicConst.MaxWatchListQuantityServer);
					} else if ( appSettings.elementAt(i).Key.equals("IsWLAvailable") ) {
						// Boolean.parseBoolean accepts "true" in any case and yields false for
						// anything else.
						PublicConst.IsUserSubscriptionActive =
								Boolean.parseBoolean(appSettings.elementAt(i).Value);
					}
				}
				// Resizing after the loop sees both new limits, whichever order their keys arrived
				// in.
				if(levelsChanged) {
					WatchListHelper.ResizeWatchList();
				}
				// Once marked received, later GetSettings calls skip the network and answer at
				// once.
				PublicConst.setSettingsReceived(true);
			} else {
				SettingsReadStarted = false;
				throw new NoNetworkConnectionException();
			}
		} catch (NoNetworkConnectionException ex) {
			SettingsReadStarted = false;
			PublicConst.LogPrint("CommonHelper.GetSettings", ex, false);
			return ex;
		} catch (Exception ex) {
			// Network errors raised by the request itself map to the same no-network result and
			// are not retried.
			if (PublicConst.isNoNetworkError(ex)) {
				SettingsReadStarted = false;
				return new NoNetworkConnectionException();
			} else {
				PublicConst.LogPrint("CommonHelper.GetSettings", ex, false);
				attemptNumber++;
				// From a first call of 0 this retries once: 0 becomes 1 and recurses, and a second
				// failure makes 2 and returns the exception.
				if (attemptNumber < 2) {
					// clear the flag so the retry is not skipped
					SettingsReadStarted = false;
					return GetSettingsWithRetry(attemptNumber, context);
				} else {
					SettingsReadStarted = false;
					return ex;
				}
			}
		}

		SettingsReadStarted = false;
		// Saved only after a successful apply; when a retry succeeds, the save happens in the
		// inner call.
		SettingsHelper.SaveSettings();
		return null;
	}

	/**
	 * Starts the read only when settings are not yet received and none is running; otherwise the
	 * callback fires at once on the caller's thread with no error.
	 */
	public static void GetSettings(final Context context, final CallServiceCallback callback) {

		if (!PublicConst.isSettingsReceived()
				&& (SettingsReadStarted == false)) {
			// Stored settings are loaded on the calling thread before the background network read
			// starts.
			SettingsHelper.ReadSettings();
			AsyncTask<Void, Void, Void> task =
					new AsyncTask<Void, Void, Void>() {
						private Exception e;

						@Override
						protected Void doInBackground(Void... params) {

							try {
								// Catches anything GetSettingsWithRetry lets escape, so the
								// callback still receives an error.
								e = GetSettingsWithRetry(0, context);
							} catch (Exception ex) {
								PublicConst.LogPrint("GetSettings exception", ex);
								e = ex;
							}
							return null;
						}

						@Override
						protected void onPostExecute(final Void result) {
							if (callback != null) {
								// Runs on the UI thread; the result argument is always null, and
								// only the exception tells success from failure.
								callback.onServiceCallFinished(null, e);
							}
							super.onPostExecute(result);
						}
					};
			task.execute();
		} else {
			if (callback != null) {
				callback.onServiceCallFinished(null, null);
			}
		}
	}

	/**
	 * Builds the common settings list, appends a fixed MaxWLLimit of 1, then, when SiteKeyAccess
	 * is non-empty, merges user settings over it. ensureSuccess throws on a non-success HTTP
	 * status, and that exception goes up to GetSettingsWithRetry's retry logic.
	 */
	private static Vector<AppSettings> AppSettings() {
		Gson gson = new Gson();
		Type appSettingsType = new TypeToken<Vector<AppSettings>>() {}.getType();

		Webb webb = Webb.create();
		webb.setDefaultHeader("Accept", "application/json");
		String url;
		String jsonString;
		Vector<AppSettings> settings;
		url = "https://api.service.example:50777" + 
							"/Common.svc/Http/AppSettings/" +
							"APP_KEY_PLACEHOLDER";
		jsonString =
				webb
					.post(url)
					.ensureSuccess()
					.asString()
					.getBody();
		
		settings = gson.fromJson(jsonString, appSettingsType);
		// An empty body gives no list: the settings below are added to an empty one
		if(settings == null) settings = new Vector<AppSettings>();
		// Null keys become empty strings here, so the Key.equals calls in the merge and in
		// GetSettingsWithRetry cannot throw.
		for(AppSettings item : settings) {
			item.ValidateFields();
		}
		// Appended after the service entries, so in GetSettingsWithRetry this value overrides an
		// earlier MaxWLLimit unless a user setting replaces it, e.g. a user MaxWLLimit of 5 turns
		// both entries into 5.
		AppSettings item = new AppSettings();
		item.Key = "MaxWLLimit";
		item.Value = "1";
		settings.add(item);
		
		if(PublicConst.SiteKeyAccess.length() > 0 ) {
			url = "https://api.service.example:50777" + 
								"/S2OUser.svc/Http/AppSettings/" +
							"APP_KEY_PLACEHOLDER" + "/" +
							PublicConst.SiteKeyAccess;
			jsonString =
					webb
						.post(url)
						.ensureSuccess()
						.asString()
						.getBody();
			
			Vector<AppSettings> userSettings =
					gson.fromJson(jsonString, appSettingsType);
			if(userSettings == null) userSettings = new Vector<AppSettings>();
			for(AppSettings userItem : userSettings) {
				userItem.ValidateFields();
			}
			
			// Each user entry either overwrites existing entries or is appended, e.g. a user key
			// absent from the common list is added at the end.
			for(AppSettings userItem : userSettings) {
				Boolean isValueReplaced = false;
				for(AppSettings sameItem : settings) {
					// A user MaxItemsPerWLLimit overwrites the first MaxHistoryItemsLimit entry
					// met and stops scanning; if none is met, it is appended under its own key,
					// which GetSettingsWithRetry ignores.
					if(userItem.Key.equals("MaxItemsPerWLLimit") && 
							sameItem.Key.equals("MaxHistoryItemsLimit")) {
						sameItem.Value = userItem.Value;
						isValueReplaced = true;
						break;
					} else {
						// Every entry of the key is replaced: MaxWLLimit stands twice when the
						// service sends one besides the appended entry.
						if(userItem.Key.equals(sameItem.Key)) {
							sameItem.Value = userItem.Value;
							isValueReplaced = true;
						} else {
							continue;
						}
					}
				}
				if(isValueReplaced == false) {
					settings.add(userItem);
				}
			}
		}
		return settings;
	};
	
	/**
	 * Fetches the tutorial groups in the background and hands them to TutorialsHelper; errors are
	 * only logged, with no retry or callback, and an empty body writes nothing.
	 */
	private static void ReadTutorialVideoList() {
		AsyncTask<Void, Void, Void> task = 
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						
						try {
							Gson gson = new Gson();
							Type videoLinkGroupsType = new TypeToken<ArrayList<VideoLinkGroup>>() {}.getType();

							Webb webb = Webb.create();
							webb.setDefaultHeader("Accept", "application/json");

							String url = "https://api.service.example:50777" +
									"/Common.svc/Http/VideoTutorials/" +
									"APP_KEY_PLACEHOLDER";
							String jsonString =
									webb
											.post(url)
											.ensureSuccess()
											.asString()
											.getBody();
							ArrayList<VideoLinkGroup> videoLinkGroupsArray =
									gson.fromJson(jsonString, videoLinkGroupsType);
							
							if (videoLinkGroupsArray != null) {
								for (VideoLinkGroup videoLinkGroup : videoLinkGroupsArray) {
									videoLinkGroup.ValidateFields();
								}
								TutorialsHelper.writeTutorialContent(videoLinkGroupsArray);
							}
						} catch (Exception e) {
							PublicConst.LogPrint("CommonHelper.ReadTutorialVideoList() error", e, false);
						}
						return null;
					}
				};
		task.execute();
		return;
	}
	
	/**
	 * Posts the message as JSON and reports "TRUE" only when the service body is exactly true,
	 * otherwise "FALSE", with any error as the second callback argument.
	 */
	public static void SendFeedback(final FeedbackMessage feedbackMessage,
														final CallServiceCallback callback) {
	
		AsyncTask<Void, Void, Void> task = 
				new AsyncTask<Void, Void, Void>() {
					
					private boolean successResult = false;
					private Exception e = null;
					
					private void SendFeedbackWithRetry(int attemptNumber) {
						try {
							// Caught by the first handler below, so with no connection no request
							// is made and nothing is retried.
							if (!PublicConst.hasActiveInternetConnection(MyApplication.getAppContext())) {
                                throw new NoNetworkConnectionException();
                            }

				            Gson gson = new Gson();
				            
			                Webb webb = Webb.create();
			                webb.setDefaultHeader("Accept", "application/json");
			                webb.setDefaultHeader("Content-Type", "application/json");
			
							String url = "https://api.service.example:50777" +
									"/Common.svc/Http/Feedback/" +
									"APP_KEY_PLACEHOLDER";
							String jsonString = webb
			                    .post(url)
			                    .body(gson.toJson(feedbackMessage))
			                    .ensureSuccess()
			                    .asString()
			                    .getBody();
			
							// Any other body, such as True or an empty string, counts as failure.
							successResult = jsonString.equals("true")?true:false;
						} catch(NoNetworkConnectionException ex) {
							PublicConst.LogPrint("CommonHelper.SendFeedback() error", ex);
							e = ex;
						} catch (Exception ex) {
							if (PublicConst.isNoNetworkError(ex)) {
								e = new NoNetworkConnectionException();
							} else {
								PublicConst.LogPrint("CommonHelper.SendFeedback() error", ex);
								attemptNumber++;
								// Same single retry as the settings read: attempts 0 and 1 run,
								// and the second failure is kept in e.
								if (attemptNumber < 2) {
									SendFeedbackWithRetry(attemptNumber);
								} else {
									e = ex;
								}
							}
						}
					}

					@Override
					protected Void doInBackground(Void... params) {

						try {
							SendFeedbackWithRetry(0);
						} catch (Exception ex) {
							PublicConst.LogPrint("SendFeedback exception.", ex);
							e = ex;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(final Void result) {
						if(callback != null) {
							callback.onServiceCallFinished(
									(successResult ? "TRUE" : "FALSE"), e);
						}
						super.onPostExecute(result);
					}
				};
		task.execute();
		return;
	}
	
	/**
	 * Fetches the news list and passes it, possibly null, with any error to the callback on the UI
	 * thread.
	 */
	public static void ReadMarketNews(final CallServiceCallback callback) {
		AsyncTask<Void, Void, Void> task = 
				new AsyncTask<Void, Void, Void>() {

					// Shadowed by onPostExecute's parameter, so the callback reads it as
					// this.result.
					private ArrayList<MktNews> result;
					private Exception e = null;
					
					@Override
					protected void onPostExecute(final Void result) {
						if(callback != null) {
							callback.onServiceCallFinished(this.result, this.e);
						}
						super.onPostExecute(result);
					}
					
					@Override
					protected Void doInBackground(Void... params) {

						// Connectivity is checked once here; a retry inside callService does not
						// check it again.
						if (!PublicConst.hasActiveInternetConnection(MyApplication.getAppContext())) {
							e = new NoNetworkConnectionException();
						} else {
							callService(0);
						}
						return null;
					}
					
					private void callService(int attemptNumber) {

						try {
							Webb webb = Webb.create();
							webb.setDefaultHeader("Accept", "application/json");
							webb.setDefaultHeader("Content-Type", "application/json");

							Gson gson = new Gson();
							Type mktNewsType = new TypeToken<ArrayList<MktNews>>() {}.getType();

							String url = "https://api.service.example:50777" +
									"/Common.svc/Http/MktNews/" +
									"APP_KEY_PLACEHOLDER";
							String jsonString =
									webb
											.post(url)
											.ensureSuccess()
											.asString()
											.getBody();
							// An empty body parses to null, which is passed on as is; only a
							// non-null list has its items cleaned.
							result =
									gson.fromJson(jsonString, mktNewsType);
							if (result != null) {
								for (MktNews item : result) {
									item.ValidateFields();
								}
							}
						} catch (Exception ex) {
							if (PublicConst.isNoNetworkError(ex)) {
								e = new NoNetworkConnectionException();
							} else {
								PublicConst.LogPrint("CommonHelper.ReadMarketNews() error", ex);
								attemptNumber++;
								if (attemptNumber < 2) {
									callService(attemptNumber);
								} else {
									e = ex;
								}
							}
						}
					}

				};
		task.execute();
	}
}
