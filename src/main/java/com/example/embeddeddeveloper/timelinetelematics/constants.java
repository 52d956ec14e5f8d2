/*
 * Process-wide static server address, port, messaging token and subscription flag; "0" means
 * unset.
 */
package com.example.embeddeddeveloper.timelinetelematics;

public class constants {
    public static String token;
    public static String ip = "0";
    public static volatile String port = "0";
    public static boolean subscribed = false;
}
