/*
 * Turns a JSON reply into a typed object for Volley. Volley calls parseNetworkResponse on a worker
 * thread, where Gson fills a new instance of clazz, and deliverResponse later hands that object to
 * the listener. Headers come from the constructor map when one was given.
 */
package app.network.volley.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request whose JSON reply Gson maps onto clazz. Callers override getHeaders, getBody and
 * getBodyContentType as they need.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson per request with default settings, so the mapping follows only the model's fields
     * and annotations.
     */
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * headers may be null, and then Volley's default headers are sent.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null map replaces the default headers completely rather than adding to them.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * The body is decoded with the charset the reply declares. A reply that is not valid JSON for
     * clazz becomes a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry built from the reply's headers lets the disk cache answer a repeat
            // of this request, and that cached body is parsed here again.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
