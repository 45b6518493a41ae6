package com.zendatro.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;
import com.zendatro.oauth.TokenIssuer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the cloud server. Its host and port are an app setting: the default SharedPreferences strings
 * "css_host"/"css_port" when set, else R.string.css_host/css_port; checkHostports caches them (with the token)
 * in the "css_cache" preferences, which clearCache empties.
 */
public class CSSApi {
    private Context context;
    private String username, password;

    public CSSApi(Context context, String username, String password) {
        this.context = context.getApplicationContext();
        this.username = username;
        this.password = password;
    }

    private static SharedPreferences cache(Context c) {
        return c.getSharedPreferences("css_cache", Context.MODE_PRIVATE);
    }

    private static String base(Context c) {
        SharedPreferences sp = cache(c);
        String host = sp.getString("host", null), port = sp.getString("port", null);
        if (host == null || port == null) {
            SharedPreferences set = PreferenceManager.getDefaultSharedPreferences(c);
            host = set.getString("css_host", c.getString(R.string.css_host));
            port = set.getString("css_port", c.getString(R.string.css_port));
            sp.edit().putString("host", host).putString("port", port).commit();
        }
        return "http://" + host + ":" + port + "/";
    }

    /** Loads the server's host and port from the app's setting and asks the server; true when it answers. */
    public static boolean checkHostports(Context context) {
        cache(context).edit().remove("host").remove("port").commit();
        return request(base(context) + "ping", null, null).getStatus() == 200;
    }

    /** Forgets the cached token and host. */
    public static void clearCache(Context context) {
        cache(context).edit().clear().commit();
    }

    /** One POST: kv are query pairs, body the raw content (may be null). Status -1 when the server can't be reached. */
    public static CSSResult<Integer, byte[]> request(String url, String token, byte[] body, String... kv) {
        StringBuilder sb = new StringBuilder(url);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(MiscUtil.encodeURL(kv[i])).append('=').append(MiscUtil.encodeURL(kv[i + 1]));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            OutputStream os = conn.getOutputStream();
            if (body != null) {
                os.write(body);
            }
            os.close();
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                in.close();
            }
            return new CSSResult<Integer, byte[]>(status, bos.toByteArray());
        } catch (Exception e) {
            return new CSSResult<Integer, byte[]>(-1, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** A server method that needs no login (registration by SMS code). */
    public static CSSResult<Integer, byte[]> callOpen(Context context, String method, String... kv) {
        return request(base(context) + method, null, null, kv);
    }

    /** {status, token} through TokenIssuer (the token is kept in the cache preferences). */
    public String[] getToken(boolean force) {
        String b = base(context);
        return new TokenIssuer(context.getString(R.string.css_consumer_key), "", username, password, cache(context))
                .getToken(force, b + "oauth_request_token", b + "oauth_authorize", b + "oauth_access_token", null);
    }

    /** A server method with the account's token; a refused token is renewed once. */
    public CSSResult<Integer, byte[]> call(String method, byte[] body, String... kv) {
        for (int i = 0; i < 2; i++) {
            String[] token = getToken(i > 0);
            if (!"200".equals(token[0])) {
                return new CSSResult<Integer, byte[]>(Integer.valueOf(token[0]), null);
            }
            CSSResult<Integer, byte[]> r = request(base(context) + method, token[1], body, kv);
            if (r.getStatus() != 401) {
                return r;
            }
        }
        return new CSSResult<Integer, byte[]>(401, null);
    }
}
