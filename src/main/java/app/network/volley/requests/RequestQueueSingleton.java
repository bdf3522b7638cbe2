/*
 * Lazily builds one process-wide Volley queue and routes every request into it. getInstance
 * creates the holder once, and getRequestQueue creates and starts the queue on its first call.
 */
package app.network.volley.requests;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue of the app. It holds the application context, so no activity is leaked.
 */
public class RequestQueueSingleton {
    private static RequestQueueSingleton instance;
    private RequestQueue requestQueue;
    private Context context;

    private RequestQueueSingleton(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads calling first at the same time still get one instance; the
     * context given by any later caller is ignored.
     */
    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueSingleton(context);
        }
        return instance;
    }

    /**
     * Built on first use with a disk cache in the app's cache folder and started at once.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // A queue built with its constructor dispatches nothing until started, and this start
            // runs once, right after creation.
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
