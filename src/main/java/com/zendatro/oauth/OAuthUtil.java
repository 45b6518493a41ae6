package com.zendatro.oauth;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;

/** Token flow against the CSS server: request token, authorize it with the user's login, access token. */
public class OAuthUtil {
    private String apiKey, apiSecret, username, password;

    public OAuthUtil(String apiKey, String apiSecret, String username, String password) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.username = username;
        this.password = password;
    }

    /** Returns {status, token}; status "200" on success, "-1" when the server can't be reached. */
    public String[] getToken(String requestTokenEndpoint, String authorizeUrl, String accessTokenEndpoint, String loginUrl) {
        String[] rt = step(requestTokenEndpoint, "oauth_token", "oauth_consumer_key", apiKey);
        if (rt[1] == null) return rt;
        // The user's login authorizes the request token (loginUrl, or the authorize page when none is given).
        String[] v = step(loginUrl != null ? loginUrl : authorizeUrl, "oauth_verifier", "oauth_token", rt[1],
                "username", username, "password", password);
        if (v[1] == null) return v;
        return step(accessTokenEndpoint, "oauth_token", "oauth_token", rt[1], "oauth_verifier", v[1]);
    }

    /** One request; the reply "key=value" gives the value of the wanted key. */
    private String[] step(String url, String want, String... kv) {
        CSSResult<Integer, byte[]> r = CSSApi.request(url, null, null, kv);
        String token = null;
        if (r.getStatus() == 200 && r.getResp() != null) {
            for (String p : new String(r.getResp()).split("&")) {
                if (p.startsWith(want + "=")) token = p.substring(want.length() + 1);
            }
        }
        return new String[]{String.valueOf(token == null && r.getStatus() == 200 ? 400 : r.getStatus()), token};
    }
}
