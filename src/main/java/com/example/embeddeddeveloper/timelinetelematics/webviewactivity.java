package com.example.embeddeddeveloper.timelinetelematics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class webviewactivity extends AppCompatActivity {
    WebView webView;
    String ip = "";
    String port = "";
    ProgressBar pb;
    /**
     * Static, so the time of the last back press survives a recreated activity within the same
     * process.
     */
    private static long back_pressed;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        final WebAppInterface wai = new WebAppInterface(this.getApplicationContext());
        setContentView(R.layout.activity_webviewactivity);
        pb = findViewById(R.id.progressbar);
        ip = constants.ip;
        port = constants.port;
        String url = "https://"+ip+":"+port;
        webView = findViewById(R.id.webviewID);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
                // The spinner shows only until "init" is stored by the first qualifying
                // onPageFinished.
                if ((prefs.getString("init", null))==null){
                    pb.setVisibility(View.VISIBLE);
                }
                else{
                    pb.setVisibility(View.GONE);
                }
            }
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(webviewactivity.this);
                // Let the user decide whether to continue despite the certificate error
                builder.setMessage("Want to proceed next")
                        .setPositiveButton("continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                                // Cancelling ends the whole process, not just this page load.
                                System.exit(1);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pb.setVisibility(View.GONE);
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
                String count = (prefs.getString("count", null));
                // Reaching the login path, or an earlier success that set "count", counts as
                // reaching the server; any other page before the first success shows the
                // unreachable toast.
                if (url.contains("Account/Login?ReturnUrl=%2f") || count!=null){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("init", "true");
                    // The address is saved again on every qualifying load, and
                    // MainActivity.onCreate uses it to skip the form on the next launch.
                    editor.putString("ip", ip);
                    editor.putString("port", port);
                    editor.putString("count", "1");

                    editor.apply();
                    String username = prefs.getString("username",null);
                    String password = prefs.getString("password",null);
                    // isServerPage limits injection to pages whose scheme, host and port match the
                    // configured server.
                    if (username!=null && password!=null && isServerPage(url)){
                        // Escape for use inside single-quoted JavaScript strings
                        String userName = username.replace("\\", "\\\\").replace("'", "\\'");
                        String userPass = password.replace("\\", "\\\\").replace("'", "\\'");
                        // Backslashes are doubled before quotes are escaped so the backslash added
                        // before each quote is not doubled again: "it's" becomes "it\'s", whereas
                        // the reverse order would give "it\\'s" and end the JavaScript string
                        // early.
                        String func = "javascript:ShowUserInfo('"+userName+"','"+userPass+"');";
                        webView.loadUrl(func);

                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"Server is not Reachable. Verify IP/Port or Check Internet Connectivity", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Page scripts reach the annotated WebAppInterface methods as window.interface.
        webView.addJavascriptInterface(wai, "interface");
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        webView.loadUrl(url);
    }

    private boolean isServerPage(String pageUrl) {
        Uri uri = Uri.parse(pageUrl);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || !uri.getHost().equalsIgnoreCase(ip)) {
            return false;
        }
        int pagePort = uri.getPort() == -1 ? 443 : uri.getPort();
        return String.valueOf(pagePort).equals(port.trim());
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ConfigFile", Context.MODE_PRIVATE);
        String count = (prefs.getString("count", null));
        if (count!=null){
            // Example: a press at 10000 ms records 10000; a second press at 11500 falls within the
            // 2000 ms window and exits, while one at 12500 only shows the toast again and starts a
            // new window.
            if (back_pressed + 2000 > System.currentTimeMillis()){
                this.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
            else{
                Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();}
            back_pressed = System.currentTimeMillis();
        }
        else{
            // Before the first successful load, back steps through the page history and leaves the
            // activity only when there is no history left.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }
}
