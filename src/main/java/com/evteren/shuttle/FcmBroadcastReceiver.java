/*
 * Reports each received push message back to the server. onReceive stores the context, reads the
 * nId and nMd extras from a push receive broadcast, and passes them to updateNotificationStatus.
 * That method builds the status URL from string resources and wraps both values in a JSON POST
 * body. It queues the request on a static Volley queue that all receivers share. The reply's
 * success field, or the body of an HTTP error, is only written to the log.
 */
package com.evteren.shuttle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmBroadcastReceiver extends BroadcastReceiver {
    /**
     * Set at the start of every onReceive and read by updateNotificationStatus to load string
     * resources and create the queue, so updateNotificationStatus must only run after onReceive
     * has stored it.
     */
    Context context = null;
    // One queue, and its dispatcher threads, for the receivers of every push
    static RequestQueue queue;

    @Override
    public void onReceive(Context _context, Intent intent) {
        context = _context;
        Bundle b = null;
        // Empty defaults mean no request is sent when the action is not the receive action or the
        // broadcast has no extras or no nId.
        String _nId = "";
        String _nMd = "";
        // The intent and its action are both checked for null before the action is compared with
        // the push receive action.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                b = intent.getExtras();
                if (b != null) {
                    _nId = b.getString("nId", "");
                    // nMd may be absent. It then stays null and is sent as the text null, because
                    // String.valueOf turns a null object into that string.
                    _nMd = (String) b.get("nMd");
                }
            }
        }
        // Any exception while building or queueing the request, such as a missing string resource,
        // is logged here so the receiver still returns normally.
        try {
            updateNotificationStatus(_nId , _nMd);
        }catch (Exception e){
            e.printStackTrace();
            Log.e("NotifFailed" , String.valueOf(e));
        }
    }

    private void updateNotificationStatus(String nId, String nMd) {
        if (!Objects.equals(nId, "")) {
            try {
                // Only one slash is inserted, between _url and _api, so _schema must
                // already end where _url begins.
                String baseUrl = context.getString(R.string._schema) + context.getString(R.string._url) + "/" + context.getString(R.string._api);
                String url = baseUrl + "/notification/notification/updateStatus";
                // Created on the first push that has a non-empty nId and kept in the static field,
                // so every later push reuses the same queue.
                if (queue == null) {
                    queue = Volley.newRequestQueue(context);
                }
                JSONObject params = new JSONObject();
                params.put("nId", String.valueOf(nId));
                params.put("nMd", String.valueOf(nMd));

                StringRequest jsonRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            String successVal;
                            // getString coerces the value, so a JSON boolean true also gives the
                            // text true and logs Success. A missing success key or a reply that is
                            // not JSON throws and is logged as FailedException.
                            successVal = new JSONObject(response).getString("success");
                            Log.d("Notification" , successVal.equals("true") ? "Success" : "Failed" );
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("Notification" , "FailedException");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures with no HTTP response, such as a timeout or no connection,
                        // arrive with networkResponse null and are not logged.
                        if (error != null && error.networkResponse != null) {
                            String errorText;
                            // Handle String body of error response.
                            try {
                                errorText = new String(error.networkResponse.data, "UTF-8");
                                Log.d("Notification" , "FailedError" + errorText);
                            } catch (UnsupportedEncodingException e) {
                                Log.d("Notification" , "FailedErrorException" + e.getMessage());
                            }

                        }
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        // The body is the JSON text of params, for example an object with nId 42
                        // and nMd null when the nMd extra was absent.
                        return params.toString().getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");

                        return headers;
                    }
                };
                queue.add(jsonRequest);
            } catch (JSONException ignore) {}
        }
    }


}
