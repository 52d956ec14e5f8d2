/*
 * Bridge object whose @JavascriptInterface methods the web page can call; webviewactivity
 * registers it under the name "interface". Saving credentials stores them in the "ConfigFile"
 * preferences and subscribes to a messaging topic derived from the username. Logging off clears
 * them and unsubscribes from that topic. webviewactivity later passes the stored credentials back
 * into the page.
 */
package com.example.embeddeddeveloper.timelinetelematics;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

public class WebAppInterface {
    /**
     * Application context supplied by webviewactivity, used for preferences and toasts.
     */
    private Context context;


    /** Instantiate the interface and set the context */
    public WebAppInterface(Context c) {
        context = c;
    }


    /** Save the user's credentials and subscribe to the user's topic */
    @JavascriptInterface
    public void JavaFuncSaveUserInfo(String username, String password) {
        SharedPreferences prefs = context.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("username", username.toString());
        editor.putString("password", password.toString());
        // apply writes to disk asynchronously, but later getString calls see the new values at
        // once.
        editor.apply();
        subscribe(username);

    }
    public void subscribe(String topic) {
        if (topic.contains(" ")){
            topic = topic.replaceAll(" ", "_").toLowerCase();
        }
        final String topicName = topic.toLowerCase();
        if (topicName != null && topicName.length() > 3){
            FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Toast.makeText(context, "Subscribed For Notificaions To Topic: "+topicName, Toast.LENGTH_LONG).show();
                            constants.subscribed = true;
                        }
                        else{
                            Toast.makeText(context, "Subscribing to Topic "+topicName+" Failed!!", Toast.LENGTH_LONG).show();
                        }
                    });
        }
        else{
            if (constants.subscribed == false){
                Toast.makeText(context, "Subscription For Notifications Failed. Invalid Topic Name Passed!!", Toast.LENGTH_LONG).show();
            }

        }

    }
    /**
     * Uses the same normalisation as subscribe but no length check, so it must be given the same
     * raw name to reach the same topic.
     */
    public void unsubscribe(String topic) {
        if (topic.contains(" ")){
            topic = topic.replaceAll(" ", "_").toLowerCase();
        }
        final String topName = topic.toLowerCase();
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topName)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Toast.makeText(context, "Un subscribe to: "+topName, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(context, "UN subscribe Failed: "+topName, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @JavascriptInterface
    public void JavaFuncLogOff() {
        SharedPreferences prefs = context.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Read before the keys are cleared, so the topic can still be derived from it.
        String username = prefs.getString("username",null);
        // Storing null makes getString return null, which stops webviewactivity from injecting
        // credentials on later page loads.
        editor.putString("username", null);
        editor.putString("password", null);
        editor.apply();
        Toast.makeText(context, "LogoFF function called....", Toast.LENGTH_LONG).show();
        if (username != null) {
            unsubscribe(username);
        }
    }
}
