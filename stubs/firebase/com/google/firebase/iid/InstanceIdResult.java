// Stand-in for Firebase Cloud Messaging's InstanceIdResult (Google Play services are not available here).
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
