/*
 * Fetches a server list of cross-promotion ads for this game, caches their images on the device,
 * and shows one as a full-screen interstitial dialog for a promoted game the user has not
 * installed. One shared instance holds the activity, the callback and all state, so init must run
 * before the show methods, which read the activity and the lists it fills. init asks the server
 * through Volley, rebuilds the not-installed lists from each good response, and when the server's
 * game key differs from the stored one it swaps the saved image list and the image files.
 * showHouseAdsOnlineInterstitial picks a game, decodes its cached image and hands it to a dialog
 * whose click, close and dismiss paths report to the callback. Each step sends a funnel event
 * built by logEvent, which times actions from the last request.
 */
package com.nordedex.admobnsdk.managers.houseads;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordedex.admobnsdk.NSDKAdMob;
import com.nordedex.admobnsdk.mediation.InterstitialCallback;
import com.nordedex.admobnsdk.observers.HouseAdsOnlineObserver;
import com.nordedex.admobnsdk.utils.NSDKGeneralUtil;
import com.nordedex.admobnsdk.utils.NSDKUtils;

import in.co.cc.nsdk.NAZARASDK;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NzHouseAdsOnlineManager {

    private Activity mActivity;
    private InterstitialCallback interstitialCallback;
    /**
     * Created lazily by getInstance; most fields are read and written through it, so all callers
     * share one set of state.
     */
    private static NzHouseAdsOnlineManager sInstance;
    /**
     * When non-null and showing, loadImageBitMap refuses to open a second dialog.
     */
    private Dialog MyDialog;
    private RequestQueue mRequestQueue;
    /**
     * Package names of promoted games not installed on the device; games_name holds their names at
     * the same indexes, because getUninstallGames adds to both together. A non-empty list is what
     * makes isHAOnlineInterstitialReady return true.
     */
    ArrayList<String> not_install_games = new ArrayList<>();
    ArrayList<String> games_name = new ArrayList<>();
    private String shortName = "";
    private String image_name = "";
    private String game_name = "";
    private String packagename = "";
    /**
     * Set when the click or close button ends the ad, so the dismiss listener, which also fires
     * for those, doesn't report a second close; reset before each request and each show.
     */
    private boolean isHouseAdClosed = false;
    private String eventMsg = "";
    /**
     * request_time is stamped by the "requested" event, and every later event's action_time is
     * measured from it.
     */
    long state_action_time = 0, request_time = 0;
    private String action_time = null;
    /**
     * ad_start_time is stamped by "show_interstitial"; ad_time is the seconds from then to
     * "closed" and goes back to 0 after each event.
     */
    long ad_start_time = 0, ad_time = 0;
    /**
     * Reused by each logEvent call, which clears and refills it.
     */
    HashMap<String, String> eventParams = new HashMap<>();
    /**
     * Base of the house-ads list URL; the game id is appended to it.
     */
    public static String houseAdsBaseUrl = "https://rewards.example/api/v1/playon/houseads/gethouseads/";

    /**
     * Lazily creates the single instance; init and the other members work through its fields, so
     * callers should get the manager from here.
     */
    public static NzHouseAdsOnlineManager getInstance() {
        if (sInstance == null) {
            sInstance = new NzHouseAdsOnlineManager();
        }
        return sInstance;
    }

    /**
     * Stores the activity and callback, logs the request, then starts the asynchronous fetch;
     * results arrive later in the observer below, so init returns before any ad is ready.
     */
    public void init(Activity activity, InterstitialCallback callback) {
        try {
            // Written through sInstance, so getInstance must have run first; otherwise the
            // NullPointerException lands in the catch below and nothing is fetched.
            sInstance.mActivity = activity;
            sInstance.interstitialCallback = callback;
            isHouseAdClosed = false;
            // Logged first so request_time is set before any later event measures from it.
            logEvent("requested", null);
            eventParams.put("ad_network", "H_Ads_Ol");
            NSDKUtils.log("e", "NzHouseAdsOnlineManager :: init Successfully");
            // Only logged here; the fetch below runs whether or not the module is enabled, and
            // isHAOnlineInterstitialReady checks the flag later.
            boolean isHouseAdsEnable = NAZARASDK.HouseAdsOnlineModule.isHouseAdsEnabled();
            // The game id comes from a string resource looked up by name, so the host app must
            // define nz_rewards_game_id.
            String nzRewardsGameId = activity.getResources().getString(NSDKGeneralUtil.getResId(activity, "nz_rewards_game_id", "string"));
            NSDKUtils.log("e","NzHouseAdsOnlineManager :: init() :: isHouseAdsEnable - " + isHouseAdsEnable + " && nzRewardsGameId - " + nzRewardsGameId);
            getHouseAdsResponse(activity, nzRewardsGameId, new HouseAdsOnlineObserver() {
                @Override
                public void onResponse(boolean isAvailable, boolean isGameKeyChanged, ArrayList<NzHouseAdsModel> models) {
                    // Volley delivers this on the main thread. With isAvailable false (a failed
                    // request or Success false) nothing changes, so lists from an earlier fetch
                    // stay in use.
                    NSDKUtils.log("e","NzHouseAdsOnlineManager :: init() :: isAvailable - " + isAvailable + " && isGameKeyChanged - " + isGameKeyChanged);
                    if (isAvailable) {
                        // Rebuilt on every good response, even when the key is unchanged, so games
                        // installed since the last fetch drop out of rotation.
                        getUninstallGames(models);
                        // Images are replaced only when the server's game key differs from the
                        // stored one; with an unchanged key the files from the earlier download
                        // are reused.
                        if (isGameKeyChanged && models != null) {
                            boolean hasHAImgsSaved = sInstance.mActivity.getSharedPreferences(
                                    "HOUSE_ADS_CHECK_PREFS",
                                    Context.MODE_PRIVATE
                            ).getBoolean(
                                    "IS_HA_IMGS_SAVED_KEY",
                                    false
                            );

                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: init() :: isHAImgsSaved - " + hasHAImgsSaved);

                            // The flag is set only by setHAImageUrlsList after it has stored a
                            // list, so the saved list read next exists; it is cleared before the
                            // old files are deleted.
                            if (hasHAImgsSaved) {
                                sInstance.mActivity.getSharedPreferences(
                                        "HOUSE_ADS_CHECK_PREFS", Context.MODE_PRIVATE
                                ).edit().putBoolean("IS_HA_IMGS_SAVED_KEY", false).apply();


                                // Each old file is deleted on its own thread, chosen by its index
                                // in the old list.
                                ArrayList<NzHouseAdsModel> savedHAImageUrlsList = getSavedHAImageUrlsList(sInstance.mActivity);
                                for (int i = 0; i < savedHAImageUrlsList.size(); i++) {
                                    getInstance().deleteHAImages(savedHAImageUrlsList, i);
                                }
                            }

                            // The same full list is saved on each pass, so the extra passes only
                            // repeat the write; with an empty models list nothing is saved and the
                            // flag stays false. Each image downloads on its own thread.
                            for (int i = 0; i < models.size(); i++) {
                                setHAImageUrlsList(sInstance.mActivity, models);

                                //Now Download the Ad Images
                                getInstance().downloadHAImages(models, i);
                            }

                        } else {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: init() :: Either isGameKeyChanged is false or list is null..");
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the module is enabled and at least one promoted game is missing from the device.
     * The cached images are not checked, so a show can still end without a dialog.
     */
    public boolean isHAOnlineInterstitialReady() {
        if (NAZARASDK.HouseAdsOnlineModule.isHouseAdsEnabled() && sInstance.not_install_games != null && sInstance.not_install_games.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches and parses the list, calling the observer once per entry in Data on success, once
     * with (false, false, null) when Success is false or the request fails, and not at all when
     * Data is empty or the body can't be parsed.
     */
    private void getHouseAdsResponse(Activity activity, final String nzRewardsGameId, final HouseAdsOnlineObserver callback) {
        sInstance.mActivity = activity;
        // The id is URL-encoded before it is appended, e.g. an id of "a b" becomes "a%20b".
        String url = houseAdsBaseUrl + Uri.encode(nzRewardsGameId);

        NSDKUtils.log("e","NzHouseAdsOnlineManager :: URL - " + url);

        StringRequest houseAdsRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        NSDKUtils.log("e","NzHouseAdsOnlineManager :: Response - " + response);
                        try {
                            ArrayList<NzHouseAdsModel> hAModels;
                            JSONObject jObj = new JSONObject(response);
                            // getBoolean throws if Success is missing, which lands in the catch
                            // and skips the observer.
                            boolean isSuccess = jObj.getBoolean("Success");
                            if (isSuccess) {

                                JSONArray data = jObj.getJSONArray("Data");
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject object = data.getJSONObject(i);
                                    String gKey = object.getString("gamekey");

                                    SharedPreferences houseAdsPrefs = sInstance.mActivity.getSharedPreferences("HOUSE_ADS_PREFS", Context.MODE_PRIVATE);
                                    // The empty default means the first fetch on a device counts
                                    // as a key change, unless gamekey itself is empty.
                                    String savedGKey = houseAdsPrefs.getString("GAME_KEY", "");

                                    boolean isGameKeyChanged = true;

                                    // Case-insensitive, so a server key "ABC" matches a stored
                                    // "abc" and no refresh happens.
                                    if (gKey.equalsIgnoreCase(savedGKey)) {
                                        isGameKeyChanged = false;
                                    }

                                    // Storing the new key now means the next fetch with the same
                                    // key skips the image refresh.
                                    if (isGameKeyChanged) {
                                        SharedPreferences.Editor editor = sInstance.mActivity.getSharedPreferences("HOUSE_ADS_PREFS", Context.MODE_PRIVATE).edit();
                                        editor.putString("GAME_KEY", gKey);
                                        editor.apply();
                                    }

                                    // A fresh list per Data entry, so each observer call sees only
                                    // that entry's ads.
                                    hAModels = new ArrayList<>();

                                    // Ads
                                    JSONArray ads = object.getJSONArray("ads");

                                    for (int j = 0; j < ads.length(); j++) {
                                        JSONObject adsObject = ads.getJSONObject(j);
                                        NzHouseAdsModel model = new NzHouseAdsModel();

                                        // Each field is set only when its key is present, leaving
                                        // the model's default otherwise. A present key of the
                                        // wrong type makes getInt throw and drops the whole
                                        // response into the catch.
                                        if (adsObject.has("hadsid"))
                                            model.setHashid(adsObject.getInt("hadsid"));
                                        if (adsObject.has("from_gameid"))
                                            model.setFrom_game_id(adsObject.getInt("from_gameid"));
                                        if (adsObject.has("promo_gameid"))
                                            model.setPromo_game_id(adsObject.getInt("promo_gameid"));
                                        if (adsObject.has("game_version"))
                                            model.setGameVersion(adsObject.getString("game_version"));

                                        if(adsObject.has("image_url")) {
                                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: Image Url - " + adsObject.getString("image_url"));
                                            model.setImageUrl(adsObject.getString("image_url"));
                                        }

                                        if (adsObject.has("click_url"))
                                            model.setClickUrl(adsObject.getString("click_url"));
                                        if (adsObject.has("status"))
                                            model.setStatus(adsObject.getString("status"));
                                        if (adsObject.has("priority"))
                                            model.setPriority(adsObject.getInt("priority"));
                                        if (adsObject.has("package_name"))
                                            model.setPackageName(adsObject.getString("package_name"));
                                        if (adsObject.has("game_name"))
                                            model.setGameName(adsObject.getString("game_name"));

                                        hAModels.add(model);
                                    }

                                    callback.onResponse(true, isGameKeyChanged, hAModels);
                                }
                            } else {
                                NSDKUtils.log("e","NzHouseAdsOnlineManager :: No Response available");
                                callback.onResponse(false, false, null);
                            }

                        } catch (Exception e) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: Exception occurred..");
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NSDKUtils.log("e","NzHouseAdsOnlineManager :: Error:  - " + error.getMessage());
                        // The error type only picks the log line; every case ends in the same
                        // observer call below.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: Network timeout. Try again");
                        } else if (error instanceof AuthFailureError) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: AuthFailureError. Try again");
                        } else if (error instanceof ServerError) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: ServerError. Try again");
                        } else if (error instanceof NetworkError) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: NetworkError. Try again");
                        } else if (error instanceof ParseError) {
                            NSDKUtils.log("e","NzHouseAdsOnlineManager :: ParseError. Try again");
                        }
                        callback.onResponse(false, false, null);
                    }
                });

        // 30 s initial timeout and up to 3 retries; with Volley's default multiplier of 1 each
        // retry doubles the timeout, so the attempts wait 30, 60, 120 and 240 s.
        houseAdsRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        addToRequestQueue(houseAdsRequest, "json_obj_req_get_ha_resources");
    }

    /**
     * Created on first use from the stored activity, so mActivity must already be set, as
     * getHouseAdsResponse does just before queuing; later calls reuse the same queue.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(sInstance.mActivity);
        }

        return mRequestQueue;
    }

    /**
     * The tag lets cancelPendingRequests target this request by name.
     */
    private <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? "NzHouseAdsOnlineManager" : tag);
        getRequestQueue().add(req);
    }

    /**
     * Cancels all pending requests by the specified TAG, it is important
     * to specify a TAG so that the pending/ongoing requests can be cancelled.
     */
    private void cancelPendingRequests(Object tag) {
        // Before the first request the queue doesn't exist, so there is nothing to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Starts one thread per call, and the index selects which model's URL to fetch. Failures are
     * only printed, so a missing file shows up later when the show path can't open it.
     */
    private void downloadHAImages(final ArrayList<NzHouseAdsModel> imageUrls, final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NSDKUtils.downloadFile(sInstance.mActivity, imageUrls.get(index).getImageUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Removes the local copy for that model's image URL on its own thread; errors are printed and
     * the caller isn't told.
     */
    private void deleteHAImages(final ArrayList<NzHouseAdsModel> imageUrls, final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NSDKUtils.deleteFile(sInstance.mActivity, imageUrls.get(index).getImageUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * eventMsg is kept for the "started" event that loadImageBitMap logs once the dialog shows.
     */
    public void showHouseAdsOnlineInterstitial(String eventMsg) {
        try {
            this.eventMsg = eventMsg;
            isHouseAdClosed = false;
            // Before any list has been saved, Gson returns null for the empty stored string, so
            // size() throws into the catch and no dialog appears.
            ArrayList<NzHouseAdsModel> imageUrlList = getSavedHAImageUrlsList(sInstance.mActivity);
            NSDKUtils.log("e","NzHouseAdsOnlineManager :: showHouseAdsOnlineInterstitial() :: Image Url List size - " + imageUrlList.size());
            int size = imageUrlList.size();
            Random random = new Random();
            // One random pick among the games that are not installed gives the name and the
            // package; the image is that package's entry in the saved list. A package missing
            // from the saved list runs past its end, the catch below handles it, and no dialog
            // appears.
            if (size > 0 && sInstance.not_install_games.size() > 0) {
                // One index picks from both parallel lists, e.g. with three games nextInt(3) might
                // give 1, naming the second game and its package.
                int nextInt = random.nextInt(sInstance.not_install_games.size());
                game_name = sInstance.games_name.get(nextInt).trim();
                packagename = sInstance.not_install_games.get(nextInt).trim();
                NSDKUtils.log("e","NzHouseAdsOnlineManager :: showHouseAdsOnlineInterstitial() :: game_name - " + game_name + " && packagename - " + packagename);
                int imageIndex = 0;
                // String.valueOf turns a null package name into "null", so a model without one is
                // skipped instead of throwing.
                while (!packagename.equals(String.valueOf(imageUrlList.get(imageIndex).getPackageName()).trim())) {
                    imageIndex++;
                }
                String filePath = NSDKUtils.getFilePath(sInstance.mActivity, imageUrlList.get(imageIndex).getImageUrl());
                NSDKUtils.log("e","NzHouseAdsOnlineManager :: showHouseAdsOnlineInterstitial() :: filePath - " + filePath);
                // If no file exists at this path, the stream constructor throws into the catch and
                // no dialog appears.
                FileInputStream imageStream = new FileInputStream(filePath);
                // decodeStream returns null for data it can't decode, and that null is still
                // passed on to the dialog.
                Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                loadImageBitMap(bmp);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void loadImageBitMap(final Bitmap bitmap){
        // The check runs on the caller's thread, before the new dialog is created on the UI
        // thread.
        if (sInstance.MyDialog != null && sInstance.MyDialog.isShowing()) {
            return;
        }

        // All dialog building and showing is posted to the activity's UI thread.
        sInstance.mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                sInstance.MyDialog = new Dialog(sInstance.mActivity);
                sInstance.MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                sInstance.MyDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                sInstance.MyDialog.setContentView(NSDKGeneralUtil.getResId(sInstance.mActivity,"dfp_custom_template_ad", "layout"));
                sInstance.MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                // Of the two backgrounds, this later transparent one is the one that stays.
                sInstance.MyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int width = sInstance.mActivity.getResources().getDisplayMetrics().widthPixels;
                int height = sInstance.mActivity.getResources().getDisplayMetrics().heightPixels;
                // Sized to the full display in pixels, so the ad covers the screen.
                sInstance.MyDialog.getWindow().setLayout(width, height);

                ImageView image = (ImageView) sInstance.MyDialog.findViewById(NSDKGeneralUtil.getResId(sInstance.mActivity,"mainImage", "id"));
                image.setImageBitmap(bitmap);
                // shortName is set here and used in the referrer below and in the ad_network of
                // every later event.
                shortName = NSDKGeneralUtil.shortenHouseAdPackageName(sInstance.mActivity.getPackageName());
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NSDKUtils.log("e", "Clicked");
                        sInstance.MyDialog.cancel();
                        sInstance.MyDialog.dismiss();

                            String houseAdsAppName = null;
                            // The app name only gates the redirect: when the resource yields a
                            // name, e.g. "My Game" becomes "my_game" for the log, the store is
                            // opened.
                            String appName = sInstance.mActivity.getResources().getString(NSDKGeneralUtil.getResId(sInstance.mActivity, "app_name", "string"));
                            if (appName != null) {
                                houseAdsAppName = appName.trim().toLowerCase().replaceAll(" ", "_");
                            }
                            if (houseAdsAppName != null) {
                                NSDKUtils.log("e", "NzAdMobHouseAdsManager :: mainImage:Onclick : HouseAds package " + houseAdsAppName);
                                NSDKUtils.log("e", "NzAdMobHouseAdsManager :: mainImage:Onclick : Package re-direction to Playstore - " + packagename + "&referrer=utm_source=H_Ads-" + shortName + "-" + game_name.trim());
                                // The referrer is appended to the package id, e.g. package com.a.b
                                // and game "Foo" give the id
                                // com.a.b&referrer=utm_source=H_Ads-<shortName>-Foo.
                                openGameInPlayStore(sInstance.mActivity, packagename + "&referrer=utm_source=H_Ads-" + shortName + "-" + game_name.trim());
                            }

                        // Set after dismiss() but before the dismiss listener runs, because the
                        // dialog posts that listener to run after this handler returns; the
                        // listener then sees the flag and skips its own close event.
                        isHouseAdClosed = true;
                        logEvent("clicked", packagename);
                        if (sInstance.interstitialCallback != null) {
                            sInstance.interstitialCallback.onAdClicked();
                        }
                    }
                });

                // The close button reports a dismissal rather than a click, and sets the same flag
                // so the dismiss listener stays quiet.
                ImageView imbCancel = (ImageView) sInstance.MyDialog.findViewById(NSDKGeneralUtil.getResId(sInstance.mActivity,"button_close", "id"));
                imbCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sInstance.MyDialog.cancel();
                        sInstance.MyDialog.dismiss();
                        NSDKUtils.log("e", "Closed Button");
                        isHouseAdClosed = true;
                        logEvent("closed", packagename);
                        if (sInstance.interstitialCallback != null) {
                            sInstance.interstitialCallback.onAdDismissed();
                        }
                    }
                });

                // Outside touches don't close the ad; the back key still can, and that path
                // reaches only the dismiss listener.
                sInstance.MyDialog.setCanceledOnTouchOutside(false);

                sInstance.MyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        sInstance.MyDialog.cancel();
                        sInstance.MyDialog.dismiss();
                        NSDKUtils.log("e", "Closed outside");
                        // Only a dismissal the buttons haven't already handled, such as the back
                        // key, logs a close and notifies the callback.
                        if (!isHouseAdClosed) {
                            logEvent("closed", packagename);
                            if (sInstance.interstitialCallback != null) {
                                sInstance.interstitialCallback.onAdDismissed();
                            }
                        }
                        isHouseAdClosed = true;
                    }
                });

                // When the activity is finishing, nothing is shown and neither the shown events
                // nor onAdShown are sent.
                if (!sInstance.mActivity.isFinishing()) {
                    NSDKUtils.log("e", "showInterstitial isFinishing");
                    // show_interstitial must be logged before the dialog opens so ad_start_time is
                    // set for the close event's ad_time.
                    logEvent("show_interstitial", packagename);
                    logEvent("started", eventMsg);
                    if (sInstance.interstitialCallback != null) {
                        sInstance.interstitialCallback.onAdShown();
                    }

                    sInstance.MyDialog.show();
                }
            }
        });
    }

    /**
     * Stores the whole list as JSON, then sets the flag that tells the next key change there are
     * old files to delete.
     */
    private void setHAImageUrlsList(Activity activity, ArrayList<NzHouseAdsModel> haImageUrlList){
        Gson gson = new Gson();
        String imgList = gson.toJson(haImageUrlList);

        SharedPreferences.Editor editor = activity.getSharedPreferences("HOUSE_ADS_IMAGE_URLS_PREFS", Context.MODE_PRIVATE).edit();
        // Both edits are applied in order, so the put replaces the removed value.
        editor.remove("HA_IMAGE_URLS").apply();
        editor.putString("HA_IMAGE_URLS", imgList).apply();
        sInstance.mActivity.getSharedPreferences("HOUSE_ADS_CHECK_PREFS", Context.MODE_PRIVATE).edit().putBoolean("IS_HA_IMGS_SAVED_KEY", true).apply();
    }

    /**
     * Reads back the list written by setHAImageUrlsList; returns null before any list is saved,
     * since Gson gives null for the empty default.
     */
    private ArrayList<NzHouseAdsModel> getSavedHAImageUrlsList(Activity activity){
        SharedPreferences adsImageUrlsPrefs = activity.getSharedPreferences("HOUSE_ADS_IMAGE_URLS_PREFS", Context.MODE_PRIVATE);
        String houseAdsImageNames = adsImageUrlsPrefs.getString("HA_IMAGE_URLS", "");

        Gson gson = new Gson();
        ArrayList<NzHouseAdsModel> list = gson.fromJson(houseAdsImageNames, new TypeToken<List<NzHouseAdsModel>>(){}.getType());

        return list;
    }

    /**
     * Clears and refills both lists in step so an index into one matches the other; models must be
     * non-null, which holds when the response was available.
     */
    private void getUninstallGames(ArrayList<NzHouseAdsModel> models) {

        if (sInstance.not_install_games != null) {
            sInstance.not_install_games.clear();
        }
        if (sInstance.games_name != null) {
            sInstance.games_name.clear();
        }

        for (int i = 0; i < models.size(); i++) {
            if (!NSDKGeneralUtil.isAppInstalled(sInstance.mActivity,models.get(i).getPackageName())) {
                sInstance.not_install_games.add(models.get(i).getPackageName());
                sInstance.games_name.add(models.get(i).getGameName());
            }
        }
    }

    /**
     * packageName may carry the referrer suffix, and it is placed into the link as it is.
     */
    private static void openGameInPlayStore(Activity activity, String packageName) {
        try {
            Uri playStoreUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName.trim());
            NSDKUtils.log("e", "NzAdMobHouseAdsManager :: playStoreUri : " + playStoreUri.toString());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, playStoreUri));

        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            // With no app for the web link, the store app's own link is tried. If nothing opens
            // that either, the tap goes on without opening anything.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName.trim())));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds one funnel event from the shared fields and sends it from a new thread so the caller
     * isn't held up.
     */
    private void logEvent(String action_type, String event_message) {
        if (eventParams.size() > 0)
            eventParams.clear();

        // ad_network ends with shortName and image_name; shortName stays empty until the first
        // dialog has been built.
        eventParams.put("ad_network", "H_Ads_Ol-" + shortName + "-" + image_name);
        eventParams.put("ad_type", "interstitial");
        eventParams.put("action", action_type);

        action_time = null;

        // For "requested", action_time is whole seconds since AdMob init; for other actions,
        // seconds since the last request, e.g. a click 2,700 ms after it logs "2" because the
        // division truncates.
        if (action_type.equalsIgnoreCase("requested")) {
            request_time = System.currentTimeMillis();
            action_time = "" + ((request_time - NSDKAdMob.AdMobMediation.admob_init_time) / 1000);
        } else {
            state_action_time = System.currentTimeMillis() - request_time;
            action_time = "" + (state_action_time / 1000);
        }

        if (action_time != null && !action_time.isEmpty())
            eventParams.put("action_time", action_time);


        if (action_type.equalsIgnoreCase("show_interstitial"))
            ad_start_time = System.currentTimeMillis();

        // Measured from the last show_interstitial, e.g. a close 5,400 ms after it gives an
        // ad_time of 5.
        if (action_type.equalsIgnoreCase("closed")) {
            ad_time = (System.currentTimeMillis() - ad_start_time) / 1000;
            eventParams.put("ad_time", "" + ad_time);
        }

        if (event_message != null && !event_message.isEmpty())
            eventParams.put("error_msg", event_message);

        eventParams.put("admob_priority", NSDKAdMob.AdMobMediation.admob_calling_priority_interstitial + "");

        // Load-phase actions report the current spot index; show, click and close report the index
        // minus one together with the spot name.
        if (action_type.equalsIgnoreCase("initialize")
                || action_type.equalsIgnoreCase("fail to initialize")
                || action_type.equalsIgnoreCase("requested")
                || action_type.equalsIgnoreCase("loaded")
                || action_type.equalsIgnoreCase("fail to load")) {

            eventParams.put("spot_index", "" + (NSDKAdMob.AdMobMediation.spot_index_interstitial));

            NSDKUtils.log("e", "NETWORK_TAG - house_ads, ad_type: interstitial, action: "
                    + action_type + ", aTime: " + action_time + ", eMsg: " + event_message + ", sIndex: " + (NSDKAdMob.AdMobMediation.spot_index_interstitial) + ", adTime: " + ad_time);
        } else {
            eventParams.put("spot_name", NSDKAdMob.AdMobMediation.SPOT_NAME);
            eventParams.put("spot_index", "" + (NSDKAdMob.AdMobMediation.spot_index_interstitial - 1));

            NSDKUtils.log("e", "NETWORK_TAG - house_ads, ad_type: interstitial, action: "
                    + action_type + ", aTime: " + action_time + ", eMsg: " + event_message + ", sIndex: " + (NSDKAdMob.AdMobMediation.spot_index_interstitial - 1) + ", adTime: " + ad_time);
        }

        // The thread gets a copy, because the next call clears and refills eventParams.
        final HashMap<String, String> params = new HashMap<>(eventParams);
        Thread thread = new Thread() {
            @Override
            public void run() {
                NSDKAdMob.logFunnelEvent(params);
            }
        };
        thread.start();
        // Reset so later events don't repeat the close duration in their log lines.
        ad_time = 0;
    }
}
