/*
 * Static entry points for the app's HTTP calls through Volley. Each method builds a GsonRequest,
 * or a MultipartRequest for the photo upload, with its endpoint taken from string resources. It
 * overrides getHeaders to send the user agent and, for account calls, the membership token from
 * getAccessToken. It then sets the shared retry policy and usually a caller tag, and adds the
 * request to the queue from RequestQueueSingleton. Replies reach the caller's success listener
 * parsed by Gson into the given type, or reach its error listener. Headers and bodies are built
 * when Volley sends the request, so the token stored at that moment is the one used.
 */
package com.brimenia.myaccount.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.network.volley.requests.GsonRequest;
import app.network.volley.requests.RequestQueueSingleton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import com.google.gson.Gson;
import com.brimenia.myaccount.R;
import com.brimenia.myaccount.models.ebay.EbayAdsResult;
import com.brimenia.myaccount.models.home.MembershipModel;
import com.brimenia.myaccount.models.home.PackageTrackerModel;
import com.brimenia.myaccount.models.home.ShowModel;
import com.brimenia.myaccount.models.orders.OrderDetailModel;
import com.brimenia.myaccount.models.orders.OrderModel;
import com.brimenia.myaccount.models.profile.ProfileModel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

abstract public class NetworkHelper {

    // 30 second timeout, no retries
    private static RetryPolicy retryPolicy = new RetryPolicy() {
        @Override
        public int getCurrentRetryCount() {
            return 0;
        }
        // Each attempt may take 30000 ms, that is 30 seconds, before Volley reports a timeout.
        @Override
        public int getCurrentTimeout() {
            return 30000;
        }
        // Rethrowing at once means no request is retried: the first timeout or network failure
        // goes straight to the error listener.
        @Override
        public void retry(VolleyError error) throws VolleyError {
            throw error;
        }
    };

    /**
     * OkHttp client with 30-second connect, read and write timeouts, kept as one shared instance
     * so its connection pool and threads are reused by the code that uses it.
     */
    public static final okhttp3.OkHttpClient httpClient = new okhttp3.OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * cancelAll(tag) cancels every queued or running request carrying that tag. Volley then
     * delivers to neither listener, so callers get no callback for those requests.
     */
    public static void cancelPendingRequests(Context context, String tag) {
        RequestQueueSingleton.getInstance(context).getRequestQueue().cancelAll(tag);
    }

    public static void updateProfile(final Context context, final ProfileModel profileModel, String tag, Response.Listener<Boolean> success, Response.ErrorListener error) {
        // Posts the whole ProfileModel as JSON and expects a Boolean reply.
        GsonRequest<Boolean> req = new GsonRequest<Boolean>(Request.Method.POST, context.getString(R.string.update_profile_url), Boolean.class, null, success, error) {

            @Override
            public byte[] getBody() {
                // Gson serializes the model only when Volley asks for the body while sending, not
                // when updateProfile is called.
                Gson gson = new Gson();
                String output = gson.toJson(profileModel);
                Log.d("NetworkHelper", output);

                // getBytes uses the platform default charset, UTF-8 on Android, which matches the
                // declared content type.
                return output.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                // The header name comes from a resource, and its value is read from preferences
                // again on every send.
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        // One policy object serves every request. It returns fixed values and holds no per-request
        // state, so requests cannot affect each other through it.
        req.setRetryPolicy(retryPolicy);
        // The tag is what cancelPendingRequests matches on.
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Authenticated GET for any URL; Gson parses the reply into clazz and hands the result to
     * success.
     */
    public static <T> void getObject(final Context context, String tag, String url, Class<T> clazz, Response.Listener<T> success, Response.ErrorListener error) {
        GsonRequest req = new GsonRequest<T>(Request.Method.GET, url, clazz, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Sends a POST with no body, with all data in the query string built by EbayUrlBuilder. Only
     * the user agent header goes with it, no membership token. It is given no tag, so
     * cancelPendingRequests cannot cancel it.
     */
    public static void getEbayAds(final Context context, final String specNo, final String keyword, Response.Listener<EbayAdsResult> success, Response.ErrorListener error) {
        // Concatenating with "" turns a null specNo into the text null rather than passing null
        // on.
        String url = EbayUrlBuilder.buildEbayAdsUrl(context, "" + specNo, keyword);
        GsonRequest<EbayAdsResult> ebayAdsRequest = new GsonRequest<EbayAdsResult>(Request.Method.POST, url, EbayAdsResult.class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));

                return params;
            }
        };

        ebayAdsRequest.setRetryPolicy(retryPolicy);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(ebayAdsRequest);
    }

    public static void getMembership(final Context context, String tag, Response.Listener<MembershipModel> success, Response.ErrorListener error) {
        GsonRequest<MembershipModel> membershipRequest = new GsonRequest<MembershipModel>(Request.Method.GET, context.getString(R.string.membership_url), MembershipModel.class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                // no-cache asks the server and any cache along the way for a fresh membership
                // record rather than a stored copy.
                params.put("Cache-Control", "no-cache");
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        membershipRequest.setRetryPolicy(retryPolicy);
        membershipRequest.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(membershipRequest);
    }

    public static void getOrderDetail(final Context context, String orderNo, String tag, Response.Listener<OrderDetailModel> success, Response.ErrorListener error) {
        // orderNo is appended raw to the end of order_detail_url, so it must not contain
        // characters that need URL encoding.
        GsonRequest<OrderDetailModel> req = new GsonRequest<OrderDetailModel>(Request.Method.GET, context.getString(R.string.order_detail_url) + orderNo, OrderDetailModel.class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void getYearList(final Context context, String tag, Response.Listener<Integer[]> success, Response.ErrorListener error) {
        // The reply must be a JSON array of numbers, which is parsed into Integer[].
        GsonRequest<Integer[]> req = new GsonRequest<Integer[]>(Request.Method.GET, context.getString(R.string.year_list_url), Integer[].class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Both values are inserted as given, without URL encoding. The reply is a JSON array parsed
     * into OrderModel[].
     */
    public static void getOrderList(final Context context, String year, String months, String tag, Response.Listener<OrderModel[]> success, Response.ErrorListener error) {
        // year and months fill the format placeholders of order_list_url, in that order.
        GsonRequest<OrderModel[]> req = new GsonRequest<OrderModel[]>(Request.Method.GET, context.getString(R.string.order_list_url, year, months), OrderModel[].class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void searchOrders(final Context context, String input, String tag, Response.Listener<OrderModel[]> success, Response.ErrorListener error) {
        // input is appended unencoded to order_search_url, so a search text containing spaces, ?
        // or & must be encoded by the caller first.
        GsonRequest<OrderModel[]> req = new GsonRequest<OrderModel[]>(Request.Method.GET, context.getString(R.string.order_search_url) + input, OrderModel[].class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void getPackageTracker(final Context context, String trackingNo, String tag, Response.Listener<PackageTrackerModel> success, Response.ErrorListener error) {
        // trackingNo is appended to package_tracker_url as given, the same way orderNo is in
        // getOrderDetail.
        GsonRequest<PackageTrackerModel> req = new GsonRequest<PackageTrackerModel>(Request.Method.GET, context.getString(R.string.package_tracker_url) + trackingNo, PackageTrackerModel.class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void getPendingOrders(final Context context, String tag, Response.Listener<OrderModel[]> success, Response.ErrorListener error) {
        // Same authenticated GET pattern as getOrderList, but with no URL parameters; the reply is
        // a JSON array of orders.
        GsonRequest<OrderModel[]> req = new GsonRequest<OrderModel[]>(Request.Method.GET, context.getString(R.string.pending_orders_url), OrderModel[].class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void getProfile(final Context context, String tag, Response.Listener<ProfileModel> success, Response.ErrorListener error) {
        GsonRequest<ProfileModel> req = new GsonRequest<ProfileModel>(Request.Method.GET, context.getString(R.string.profile_url), ProfileModel.class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                // As in getMembership, no-cache requests a fresh profile instead of a stored copy.
                params.put("Cache-Control", "no-cache");
                params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void getShowsList(final Context context, String tag, Response.Listener<ShowModel[]> success, Response.ErrorListener error) {
        // Sends only the user agent, with no membership token.
        GsonRequest req = new GsonRequest<ShowModel[]>(Request.Method.GET, context.getString(R.string.shows_list_url), ShowModel[].class, null, success, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    private static byte[] toJpegBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 70, which loses more than the quality 100 used for the MediaStore copy
        // in ImageUtils. It runs when getByteData builds the upload body.
        image.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        return stream.toByteArray();
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission. Returns 1 for Wi-Fi and 2 for mobile data. It
        // returns 0 both when no network is active and for any other type, such as Ethernet.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {     // Connected to WiFi
                return 1;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {    // Connected to mobile network
                return 2;
            }
        }

        // No network
        return 0;
    }

    /**
     * Reads the local_only_prefs_key preferences file. Returns "" when no token has been saved, and
     * that empty value is still sent by the callers.
     */
    public static String getAccessToken(Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return context.getSharedPreferences(context.getString(R.string.local_only_prefs_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.accessTokenKey), "");
    }

    public static void updateOffersNotification(final Context context, String tag, String deviceId, String accessToken, final boolean isOn, Response.Listener<Boolean> success, Response.ErrorListener error) {
        // isOn picks the subscribe or unsubscribe endpoint; the POST has no body and expects a
        // Boolean reply.
        GsonRequest<Boolean> req =
                new GsonRequest<Boolean>(Request.Method.POST,
                        context.getString(isOn ? R.string.subscribe_offers_notification :
                                R.string.unsubscribe_offers_notification),
                        Boolean.class, null, success, error) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Only subscribing sends the device id and type; unsubscribing identifies
                        // the user by the token alone.
                        if (isOn) {
                            params.put("DeviceID", deviceId);
                            params.put("DeviceTypeID", "1");
                        }
                        params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                        // An empty accessToken falls back to the stored token. accessToken must
                        // not be null, since isEmpty is called on it.
                        params.put(context.getString(R.string.membership_token_key),
                                accessToken.isEmpty() ? getAccessToken(context) : accessToken);

                        return params;
                    }
                };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void shareOrder(final Context context, String orderNo, String tag, Response.Listener<Boolean> success, Response.ErrorListener error) {
        // orderNo fills the format placeholder of share_order; the POST has no body and the reply
        // is a Boolean.
        GsonRequest<Boolean> req =
                new GsonRequest<Boolean>(Request.Method.POST, context.getString(R.string.share_order, orderNo),
                        Boolean.class, null, success, error) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                        params.put(context.getString(R.string.membership_token_key),
                                getAccessToken(context));

                        return params;
                    }
                };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void updateOrdersNotification(final Context context, String tag, String deviceId, String accessToken, final boolean isOn, Response.Listener<Boolean> success, Response.ErrorListener error) {
        GsonRequest<Boolean> req =
                new GsonRequest<Boolean>(Request.Method.POST, context.getString(isOn ? R.string.subscribe_orders_notification :
                        R.string.unsubscribe_orders_notification),
                        Boolean.class, null, success, error) {
                    @Override
                    public Map<String, String> getHeaders() {

                        Map<String, String> params = new HashMap<String, String>();
                        // Unlike updateOffersNotification, DeviceID and DeviceTypeID are sent for
                        // both subscribe and unsubscribe, with the same token fallback.
                        params.put("DeviceID", deviceId);
                        params.put("DeviceTypeID", "1");
                        params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                        params.put(context.getString(R.string.membership_token_key),
                                accessToken.isEmpty() ? getAccessToken(context) : accessToken);

                        return params;
                    }
                };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public static void uploadPhoto(final Context context, String tag,
                                   final Bitmap bitmap, Response.Listener<NetworkResponse> success, Response.ErrorListener error) {
        // Multipart POST whose success listener receives the raw NetworkResponse, so the caller
        // reads the status and bytes itself rather than a parsed model.
        MultipartRequest uploadPhotoRequest =
                new MultipartRequest(Request.Method.POST, context.getString(R.string.upload_photo_url), success, error) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));
                        params.put(context.getString(R.string.membership_token_key), getAccessToken(context));

                        return params;
                    }

                    @Override
                    protected Map<String, MultipartRequest.DataPart> getByteData() {
                        Map<String, MultipartRequest.DataPart> params = new HashMap<String, MultipartRequest.DataPart>();
                        // One part named file, sent as image.jpg. The Bitmap is compressed only
                        // when the body is built, so it must not be recycled before the request is
                        // sent.
                        params.put("file", new MultipartRequest.DataPart("image.jpg", toJpegBytes(bitmap), "image/jpeg"));
                        return params;
                    }
                };
        uploadPhotoRequest.setRetryPolicy(retryPolicy);
        uploadPhotoRequest.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(uploadPhotoRequest);
    }

    /**
     * Posts the user name and password as JSON. The reply is the membership token, a JSON string.
     */
    public static void login(final Context context, final String userName, final String password, String tag, Response.Listener<String> success, Response.ErrorListener error) {
        // Sends only the user agent, since the token is what this call returns. getAccessToken
        // reads the token from preferences, so later calls carry it only once it has been stored
        // there.
        GsonRequest<String> req = new GsonRequest<String>(Request.Method.POST, context.getString(R.string.login_url), String.class, null, success, error) {

            @Override
            public byte[] getBody() {
                Map<String, String> credentials = new HashMap<String, String>();
                credentials.put("UserName", userName);
                credentials.put("Password", password);

                // The body is a JSON object with UserName and Password keys, encoded with the
                // platform default charset, UTF-8 on Android.
                return new Gson().toJson(credentials).getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", context.getString(R.string.pcgs_api_user_agent));

                return params;
            }
        };
        req.setRetryPolicy(retryPolicy);
        req.setTag(tag);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }
}
