/*
 * Shared API constants: negative error codes, the endpoint URL, two certificate-handling switches,
 * a key name for the current user, and a 10-second connection timeout.
 */
package com.ixtator.eisentasks.api;

public interface ApiConstants {

    static final int ERROR_AUTH_FAILED = -34;
    
    static final int ERROR_FORBIDDEN = -32;
    
    static final int ERROR_NOT_FOUND = -44;
    
    static final int ERROR_DUPLICATE = -45;
    
    static final int ERROR_SUBSCRIPTION_INSUFFICIENT = -60;

    static final String KEY_CURRENTUSER = "currentuser_id";
    
    static final String API_URL = "https://api.taskservice.example/api.json";

    static final boolean API_CERT_CHECK = true;
    
    static final boolean API_CUSTOM_CERTSTORE = false;
    
    static final int API_CONNECTION_TIMEOUT = 10*1000;//10 sec
}
