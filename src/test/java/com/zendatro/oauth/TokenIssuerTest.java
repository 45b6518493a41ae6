package com.zendatro.oauth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zendatro.API.CSSApi;

import org.junit.Before;
import org.junit.Test;

import cssserver.CssServer;
import support.AppTest;
import utils.nets.HttpUtils;

import static org.junit.Assert.*;

/** Job 62: the token through TokenIssuer, kept, renewed when the server refuses it, and never kept when refused. */
public class TokenIssuerTest extends AppTest {
    private static final String USER = "13800000001@accounts.example";
    private SharedPreferences cache;

    @Before
    public void account() throws Exception {
        signedIn("13800000001", "pw1");
        cache = app.getSharedPreferences("css_cache", 0);
    }

    @Test
    public void keepsItsTokenAndRenewsARefusedOne() throws Exception {
        CSSApi api = new CSSApi(app, USER, "pw1");
        String[] t1 = api.getToken(false);
        assertEquals("200", t1[0]);
        assertEquals(t1[1], cache.getString("token", null));
        assertArrayEquals(t1, api.getToken(false));
        // The server restarts and forgets its tokens: the next call gets a new one and goes through.
        CssServer.stop();
        CssServer.start(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("css_port", "")));
        CssServer.addAccount("13800000001", "pw1");
        assertEquals(200, (int) HttpUtils.newInstance(app).bindPush("reg-1").getStatus());
        assertEquals("reg-1", CssServer.getPushRegId("13800000001"));
        assertNotEquals(t1[1], cache.getString("token", null));
    }

    @Test
    public void aRefusedOrFailedRequestKeepsNoToken() throws Exception {
        assertEquals("401", new CSSApi(app, USER, "bad").getToken(true)[0]);
        assertNull(cache.getString("token", null));
        assertEquals("200", new CSSApi(app, USER, "pw1").getToken(false)[0]);
        CssServer.stop();
        assertEquals("-1", new CSSApi(app, USER, "pw1").getToken(true)[0]);
        assertNull(cache.getString("token", null));
    }
}
