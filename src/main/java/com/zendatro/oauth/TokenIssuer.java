/*
 * Returns an OAuth token. The token is cached in SharedPreferences under the key "token", and a
 * new one is fetched through OAuthUtil only when none is cached or the caller forces an update.
 */
package com.zendatro.oauth;

import android.content.SharedPreferences;

import java.util.Arrays;

public class TokenIssuer{
    private String apiKey;
    private String apiSecret;
    private String username,password;
    private SharedPreferences mSharedPreferences;
    public TokenIssuer(String apiKey, String apiSecret, String username, String password, SharedPreferences sharedPreferences) {
        this.mSharedPreferences = sharedPreferences;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.username = username;
        this.password = password;
    }

    /**
     * Returns a two-element array: a status code as a string, then the token. A cache hit yields
     * "200" and the stored token.
     */
    public String[] getToken(boolean force_update,String requestTokenEndpoint, String authorizeUrl, String accessTokenEndpoint, String loginUrl) {
        String asc_server_token = mSharedPreferences.getString("token", null);
        String[] return_token = new String[]{String.valueOf(200),asc_server_token};
        if(asc_server_token==null|| force_update){
            // The stored token is cleared before the request, so a failed refresh leaves no old
            // token behind.
            mSharedPreferences.edit().putString("token",null).commit();
            OAuthUtil oauthUtil = new OAuthUtil(apiKey,apiSecret,username,password);
            return_token =oauthUtil.getToken(requestTokenEndpoint,authorizeUrl,accessTokenEndpoint,loginUrl);
            // A non-200 result is printed and not stored. Only a 200 result's token is cached for
            // later calls.
            if(Integer.valueOf(return_token[0])!=200){
                System.out.println("new_token:"+ Arrays.toString(return_token));
            }else{
                mSharedPreferences.edit().putString("token",return_token[1]).commit();
            }
        }
        return return_token;
    }
}
