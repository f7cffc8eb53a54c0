package com.tordazo.lifelinebase.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.tordazo.lifelinebase.PlayerService;
import com.tordazo.lifelineengine.ServerInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * StringRequest to the game server. The headers are built when Volley sends the request, so they
 * carry the login token current at that time.
 */
public class LLStringRequest extends StringRequest {

    public LLStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + PlayerService.getInstance().getLoginToken());
        headers.put(ServerInterface.lifeline_header, ServerInterface.lifeline_handshake);
        return headers;
    }
}
