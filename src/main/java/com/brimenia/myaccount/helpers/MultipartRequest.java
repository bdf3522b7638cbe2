/*
 * Builds a multipart/form-data body in memory for Volley. getBody writes the text fields from
 * getParams, then the file parts from the subclass's getByteData, then the closing boundary, and
 * getBodyContentType announces the same boundary. The response passes through unparsed, so the
 * listener reads the status code and bytes itself.
 */
package com.brimenia.myaccount.helpers;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Volley request that posts multipart/form-data: one part per getParams entry, then one file part
 * per getByteData entry. The raw NetworkResponse goes to the listener.
 */
public abstract class MultipartRequest extends Request<NetworkResponse> {
    private final String lineEnd = "\r\n";
    /**
     * Fixed per request object from the clock when it is created; the body and the header read the
     * same field, so they always match.
     */
    private final String boundary = "multipart-" + System.currentTimeMillis();
    private Response.Listener<NetworkResponse> listener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The file parts, keyed by part name.
     */
    protected abstract Map<String, DataPart> getByteData();

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Volley's default getParams returns null, which skips the text parts; a null value in
            // the map is written as the text "null".
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A part named note with value hi is written as the dashed boundary and CRLF,
                    // the Content-Disposition line, an empty line, then hi and CRLF.
                    writeText(body, "--" + boundary + lineEnd);
                    writeText(body, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                    writeText(body, lineEnd);
                    writeText(body, entry.getValue() + lineEnd);
                }
            }

            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    writeText(body, "--" + boundary + lineEnd);
                    writeText(body, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName + "\"" + lineEnd);
                    writeText(body, "Content-Type: " + entry.getValue().type + lineEnd);
                    writeText(body, lineEnd);
                    // File bytes are written raw with no encoding, and the CRLF after them
                    // separates them from the next delimiter.
                    body.write(entry.getValue().content);
                    writeText(body, lineEnd);
                }
            }

            // The two trailing hyphens on the delimiter mark the last part.
            writeText(body, "--" + boundary + "--" + lineEnd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toByteArray();
    }

    private void writeText(ByteArrayOutputStream body, String text) throws IOException {
        // Part headers and field values are encoded as UTF-8.
        body.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * One file part: its file name, its bytes and its content type.
     */
    public static class DataPart {
        /**
         * These private fields are still readable by getBody, because a nested class's members are
         * visible to its outer class.
         */
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
