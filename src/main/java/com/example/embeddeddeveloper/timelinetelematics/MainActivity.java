/*
 * Start screen that picks the server the web view will open. On launch, an address saved in the
 * "ConfigFile" preferences sends the user straight to webviewactivity. Otherwise the user chooses
 * the built-in server (spinner position 0), or types an address and presses the button. For a
 * typed address, sendMessage opens a socket to port 1978 on it, and a background thread replaces
 * ipAddress and constants.port with the host and port from the reply while the UI thread polls
 * constants.port. The shared constants fields, not the intent extras, carry the address onward,
 * since webviewactivity builds its URL from them; a messaging token is also fetched asynchronously
 * into constants.token.
 */
package com.example.embeddeddeveloper.timelinetelematics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Scanner;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    Spinner spin;
    private TextView footer;
    private EditText ip, port;
    /**
     * Spinner position last reported by onItemSelected; it stays -1 until the first report, and a
     * button press at -1 goes down the typed-address branch.
     */
    int selected = -1;
    ProgressDialog p;
    private static final String TAG = "MainActivity";
    /**
     * Written by the socket thread in sendMessage and read on the UI thread afterwards, hence
     * volatile.
     */
    volatile String ipAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setTitle("");
        final Context context =  getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
        spin = findViewById(R.id.spinner);
        spin.setOnItemSelectedListener(this);
        footer = findViewById(R.id.apiID);
        int apiId =  Build.VERSION.SDK_INT;
        footer.setText("API Level: "+apiId);
        ip = findViewById(R.id.editTextIP);
        port = findViewById(R.id.editTextPort);
        // The "ip" key is written only by webviewactivity once a login page has loaded, so its
        // presence means a server already worked and the form is skipped.
        if ((prefs.getString("ip", null))!=null){
            String ipval = prefs.getString("ip", null);
            String portval = prefs.getString("port", null);
            if(this.checkInternetConnection()){
                if(this.isServerUp(ipval)){
                    Intent i = new Intent(getApplicationContext(), webviewactivity.class);
                    i.putExtra("ip",ipval);
                    i.putExtra("port", portval);
                    constants.ip = ipval;
                    constants.port = portval;
                    startActivity(i);
                }
                else{
                    Toast.makeText(this, "Server Is Not Reachable. Verify IP/Port Again", Toast.LENGTH_LONG).show();
                }
            }
            else{
                Toast.makeText(this, "No Internet Connection Found!!!", Toast.LENGTH_LONG).show();
            }

        }
        // Runs on every launch, including when the saved-address path has already started
        // webviewactivity.
        getFCMToken();
    }

    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure constants.token keeps its previous value, which is null in a
                        // fresh process.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        constants.token = task.getResult().getToken();
                        Log.i("InstanceToken", constants.token);
                    }
                });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the built-in server, so the fields are disabled and show placeholder text
        // that ButtonClieked ignores; any other position clears and enables them for typing.
        selected = position;
        if(selected == 0) {
            ip.setText("Default Server");
            ip.setEnabled(false);
            port.setEnabled(false);
            port.setText("Default Port");
        }else{
            ip.setEnabled(true);
            ip.setText("");
            port.setEnabled(true);
            port.setText("");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Toast.makeText(MainActivity.this,"Hi 2",  Toast.LENGTH_LONG).show();
    }

    public void ButtonClieked(View v){

         // The built-in server skips the connectivity, address and port checks and sets constants
         // directly, with port 1122.
         if (selected == 0) {
            ipAddress = "web.fleetportal.example";
            String portvalue = "1122";
            constants.port = portvalue;
             constants.ip = ipAddress;
             Intent i = new Intent(getApplicationContext(), webviewactivity.class);
             i.putExtra("ip", ipAddress);
             i.putExtra("port", portvalue);
             startActivity(i);

        }
        else {
            ipAddress = ip.getText().toString();
            // sendMessage blocks this thread for up to about 2.5 seconds and may replace ipAddress
            // with the host from the server's reply before the checks below use it.
            if (sendMessage()) {
                String portvalue = port.getText().toString();
                if (this.checkInternetConnection()) {
                    if (this.isServerUp(ipAddress)) {
                        // constants.port is checked, not the typed port: it stays at the "0"
                        // sentinel if no reply was parsed in time, and that leads to the port
                        // error toast.
                        if (this.verifyPort(constants.port)){
                            Intent i = new Intent(getApplicationContext(), webviewactivity.class);
                            i.putExtra("ip", ipAddress);
                            // This extra carries the typed port, but webviewactivity builds its
                            // URL from constants.port, which holds the port from the reply.
                            i.putExtra("port", portvalue);
                            constants.ip = ipAddress;
                            startActivity(i);
                        }
                        else {
                            Toast.makeText(this, "Port Fetching Error From DBS, Please Verify IP Address And Try Again", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Invalid IP. Check IP Again", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "No Internet Connection Found!!!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            }
        }

    }

    public void subscribe() {
        // The completion toasts run later on the main thread, after this method has returned.
        FirebaseMessaging.getInstance().subscribeToTopic("global")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Toast.makeText(this, "subscribe to global-topic", Toast.LENGTH_LONG).show();

                    }
                    else {
                        Toast.makeText(this, "subscribe to global-topic failed", Toast.LENGTH_LONG).show();
                    }
                });
    }
    public void unsubscribe() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("global")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Toast.makeText(this, "un subscribe to global-topic", Toast.LENGTH_LONG).show();

                    }
                    else {
                        Toast.makeText(this, "un subscribe to global-topic failed", Toast.LENGTH_LONG).show();
                    }
                });
    }

    protected boolean checkInternetConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; with no active network the
        // method returns false.
        if (activeInfo != null && activeInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isServerUp(String serverUrl) {

        String[] ipNumbers = serverUrl.split("\\.");
        if (ipNumbers.length == 4 || (serverUrl.length() >= 9)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Rejects only the string "0", the sentinel that sendMessage stores before it asks for a port.
     */
    public boolean verifyPort(String port) {
        if (port.equalsIgnoreCase("0")){
            return false;
        }
        else{
            return true;
        }

    }
    /**
     * Performs the same handshake as sendMessage, but against a fixed address and on the calling
     * thread, and the parsed port is kept only in a local variable.
     */
    public void test(){
        try (Socket socket=new Socket("203.0.113.10",1978)) {
            System.out.println("Connected DB server");
            Scanner in=new Scanner(socket.getInputStream());
            PrintStream out=new PrintStream(socket.getOutputStream());
            out.println("*ANDROID");
            String msg =null;
            if(in.hasNext()) msg=in.next();
            String [] splited=msg.split("\\|");
            String port=splited[1].replace("#","");
            System.out.println("Connected DB server: "+msg);
        } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }
    // Asks the DB server on port 1978 for the real address and port, then waits briefly for the reply.
    private boolean sendMessage() {
        // Reset to the "0" sentinel first, so the poll below and verifyPort in ButtonClieked can
        // tell whether a reply to this request arrived.
        constants.port = "0";
        new Thread(new Runnable() {
            @Override
            public void run() {
                ip =  findViewById(R.id.editTextIP);
                // Connects to the address the user typed; try-with-resources closes the socket
                // after the single exchange.
                try (Socket socket=new Socket(ipAddress,1978)) {
                    System.out.println("Connected DB server");
                    Scanner in=new Scanner(socket.getInputStream());
                    PrintStream out=new PrintStream(socket.getOutputStream());
                    out.println("*ANDROID");
                    String msg =null;
                    // Scanner.next reads only up to the first whitespace, so the reply is taken as
                    // a single token.
                    if(in.hasNext()) msg=in.next();
                    // If the stream ended before any token, msg stays null and this throws
                    // NullPointerException; the catch below absorbs that, and also a reply without
                    // a second "|" field.
                    String [] splited=msg.split("\\|");
                    String port2=splited[1].split(":")[1];
                    String ipNew = splited[1].split(":")[0];
                    ipAddress = ipNew;
                    port2=port2.replace("#","");
                    constants.port = port2;
                    constants.ip = ipAddress;
                    System.out.println("Connected DB server: "+msg);
                } catch (IOException | NullPointerException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Polls the sentinel at most five times, 500 ms apart, on the calling thread, and ends
        // early once the thread has stored a port.
        int counter = 0;
        while (constants.port.equalsIgnoreCase("0")){
            Toast.makeText(this, "Please Wait...", Toast.LENGTH_SHORT).show();
            counter++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (counter ==5){
                break;
            }
        }
        // Returns true whether or not a reply arrived; callers detect a missing reply through
        // constants.port.
        return true;
    }
}
