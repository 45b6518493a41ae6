/*
 * Runs TokenIssuer and CSSApi against the local test server, whose port is in the "css_port"
 * preference. The first test takes one account through issue, reuse, forced renewal, refusal and
 * an unreachable server, checking each time the status string in slot 0, the token in slot 1 and
 * what the preferences hold. The second checks that a client whose token the restarted server no
 * longer knows gets a new one and completes its call.
 */
package com.zendatro.oauth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;

import org.junit.Test;

import cssserver.CssServer;
import support.AppTest;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/** Job 62: the OAuth token (request token, login, access token), kept and reused until forced or refused. */
public class TokenIssuerTest extends AppTest {
    /**
     * Builds the three endpoint URLs from the same base on every call, so a server restarted on
     * the same port keeps them valid.
     */
    private String[] token(String psw, boolean force, SharedPreferences sp) {
        String b = "http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(app).getString("css_port", "") + "/";
        return new TokenIssuer(app.getString(R.string.css_consumer_key), "", "13800000062@accounts.example", psw, sp)
                .getToken(force, b + "oauth_request_token", b + "oauth_authorize", b + "oauth_access_token", null);
    }

    @Test
    public void tokenIsIssuedKeptRenewedAndRefused() throws Exception {
        CssServer.addAccount("13800000062", "secret62");
        SharedPreferences sp = app.getSharedPreferences("tokens", 0);
        String[] t = token("secret62", false, sp);
        assertEquals("200", t[0]);
        assertEquals(t[1], sp.getString("token", null));
        String b = "http://127.0.0.1:" + PreferenceManager.getDefaultSharedPreferences(app).getString("css_port", "") + "/";
        assertEquals(200, (int) CSSApi.request(b + "deviceList", t[1], null).getStatus());
        // Without force, the same status and stored token come back unchanged.
        assertArrayEquals(t, token("secret62", false, sp));
        String[] renewed = token("secret62", true, sp);
        assertEquals("200", renewed[0]);
        assertNotEquals(t[1], renewed[1]);
        assertEquals("401", token("wrong", true, sp)[0]);
        // A refused login also clears the stored token, so a later call cannot reuse it.
        assertNull(sp.getString("token", null));
        CssServer.stop();
        // With the server stopped the status is "-1", the same code LocTimers treats as a network
        // failure.
        assertEquals("-1", token("secret62", true, sp)[0]);
    }

    @Test
    public void clientRenewsATokenTheServerRefuses() throws Exception {
        signedIn("13800000001", "pw1");
        CSSApi api = new CSSApi(app, "13800000001@accounts.example", "pw1");
        String[] t1 = api.getToken(false);
        assertEquals("200", t1[0]);
        assertEquals(t1[1], app.getSharedPreferences("css_cache", 0).getString("token", null));
        assertArrayEquals(t1, api.getToken(false));
        // The server restarts and forgets its tokens: the next call gets a new one and goes through.
        CssServer.stop();
        CssServer.start(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("css_port", "")));
        CssServer.addAccount("13800000001", "pw1");
        // This call must succeed while the old token is still cached, which shows the client
        // renewed the token after the refusal instead of failing.
        assertEquals(200, (int) HttpUtils.newInstance(app).bindPush("reg-1").getStatus());
        assertEquals("reg-1", CssServer.getPushRegId("13800000001"));
        assertNotEquals(t1[1], app.getSharedPreferences("css_cache", 0).getString("token", null));
    }
}
