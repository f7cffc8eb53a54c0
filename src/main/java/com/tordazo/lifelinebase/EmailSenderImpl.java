/*
 * Signs a player up for email with a JSON POST and reports the outcome to the game engine through
 * waypoints. sendEmail skips the request when the address is empty, or when it matches, ignoring
 * case, the address saved after the last success. Otherwise it queues the request. Its listeners
 * fire "email_successful" or "email_error" 2.5 seconds later, and only a success saves the
 * address. A single lazily created instance is shared.
 */
package com.tordazo.lifelinebase;

import android.content.Context;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigfishgames.bfglib.bfgutils.bfgUtils;
import com.tordazo.lifelineengine.EmailSenderInterface;
import com.tordazo.lifelineengine.EngineManager;
import com.tordazo.lifelineengine.LLRequestQueue;
import com.tordazo.lifelineengine.Logger;
import com.tordazo.lifelineengine.PlayerSettings;

import org.json.JSONObject;

import java.util.TimeZone;

class EmailSenderImpl implements EmailSenderInterface {

    private static final String TAG = "EmailSender";
    private static final Logger logger = new AnswersLogger();
    private static EmailSenderInterface mSharedInstance;

    /**
     * Not synchronized; the first call creates the instance and later calls reuse it.
     */
    public static EmailSenderInterface sharedInstance(){
        if (mSharedInstance == null) {
            mSharedInstance = new EmailSenderImpl();
        }
        return mSharedInstance;
    }

    private EmailSenderImpl(){

    }

    /**
     * Returns true only when a request was queued, which says nothing about whether the server
     * accepted it. A null or empty address fires "email_error" at once and returns false; a repeat
     * of the saved address returns false with no waypoint.
     */
    public boolean sendEmail(final String emailAddress, final Context context){
        boolean sent = true;

        final String previousEmailAddress = PlayerSettings.readString(context, "email_collection", null);

        if(emailAddress != null && !emailAddress.isEmpty()){
            if(previousEmailAddress != null && previousEmailAddress.equalsIgnoreCase(emailAddress)){
                sent = false;
            } else {

                String devId = bfgUtils.bfgUDID();
                String timezone =  TimeZone.getDefault().getID();

                // Wraps the email with JSONObject.quote so quotes and backslashes in it stay valid
                // JSON. The device ID, with ":LIFELINE" appended, and the time zone ID are placed
                // between literal quotes.
                String postString = "{\"externalId\":\"" + devId + ":LIFELINE\"," +
                                        "\"context\":\"bigfishgamesapp:game\"," +
                                        "\"email\":" + JSONObject.quote(emailAddress) + "," +
                                        "\"emailDetails\": {\"subscribes\": [\"lifeline\"]}," +
                                        "\"timezone\":\"" + timezone + "\"}";

                LLRequestQueue requestQueue = LLRequestQueue.getInstance(context);
                // A system property can replace the endpoint; otherwise the default is used.
                String url =  System.getProperty("lifeline.messagemanager", "https://messagemanager.example/messagemanager/v1/destinations");
                EmailSignUpRequest EmailSignUpRequest = new EmailSignUpRequest(Request.Method.POST, url, postString,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // A Handler created with no arguments uses the looper of the
                                // thread running this listener.
                                final Handler waypointHandler = new Handler();
                                final Runnable waypointRunnable = new Runnable() {
                                    public void run() {
                                        EngineManager.getInstance(context).triggerWaypointForce("email_successful");
                                    }
                                };
                                // The waypoint fires 2500 ms after the response, but the address
                                // is saved right away, so a repeat call in between already counts
                                // as a duplicate.
                                waypointHandler.postDelayed(waypointRunnable, 2500);
                                PlayerSettings.writeString(context, "email_collection", emailAddress);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final Handler waypointHandler = new Handler();
                        final Runnable waypointRunnable = new Runnable() {
                            public void run() {
                                EngineManager.getInstance(context).triggerWaypointForce("email_error");
                            }
                        };
                        waypointHandler.postDelayed(waypointRunnable, 2500);
                    }
                });
                // 2500 ms timeout, zero retries and a backoff multiplier of 1.0, so a single
                // attempt either succeeds or reaches the error listener.
                EmailSignUpRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
                requestQueue.addToRequestQueue(EmailSignUpRequest);
            }
        } else {
            EngineManager.getInstance(context).triggerWaypoint("email_error");
            sent = false;
        }

        return sent;
    }
}
