package com.tordazo.lifelinebase.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JsonObjectRequest to the game server; the JSON object is the body (sent for POST). The headers
 * are built when Volley sends the request, so they carry the login token current at that time.
 */
public class LLJsonObjectRequest extends JsonObjectRequest {

    public LLJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + PlayerService.getInstance().getLoginToken());
        headers.put(ServerInterface.lifeline_header, ServerInterface.lifeline_handshake);
        return headers;
    }
}
