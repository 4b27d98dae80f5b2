/*
 * Exercises MMPayOrderResultHelper, which each test builds with a Robolectric activity, the order
 * id "A123" and a main-looper handler that records every message's what in whats. The tests check
 * the encoded order string and its digest, the form notifyServer posts to StandInServer, how a
 * reply's result field is parsed, and the messages doMMPay posts when it can't reach a server.
 */
package com.sydelix.mmpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.security.MessageDigest;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MMPayOrderResultHelperTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time, and the
     * handler's callback fills it only when the main looper is idled.
     */
    final List<Integer> whats = new ArrayList<>();
    final MMPayOrderResultHelper helper = new MMPayOrderResultHelper(
            Robolectric.buildActivity(Activity.class).setup().get(),
            new Handler(Looper.getMainLooper(), m -> whats.add(m.what)), "A123");

    @Test
    public void getStrGivesBase64AndItsMd5() throws Exception {
        String b64 = Base64.getEncoder().encodeToString("Order_id=A123&device_id=16".getBytes("UTF-8"));
        StringBuilder md5 = new StringBuilder();
        // Lower-case hex, two digits a byte, of the MD5 of the Base64 text itself rather than of
        // the raw order string.
        for (byte b : MessageDigest.getInstance("MD5").digest(b64.getBytes("UTF-8"))) md5.append(String.format("%02x", b));
        assertArrayEquals(new String[]{b64, md5.toString()}, helper.getStr());
    }

    @Test
    public void notifyServerPostsStrAndSigAndReturnsReply() throws Exception {
        StandInServer server = StandInServer.startDefault();
        try {
            // StandInServer answers every /pay/result with this body and keeps the decoded form of
            // the request under that path.
            assertEquals("{\"result\":\"0\"}", helper.notifyServer("http://127.0.0.1:18080/pay/result"));
            Map<String, String> form = server.received.get("/pay/result");
            String[] str = helper.getStr();
            assertEquals(str[0], form.get("str"));
            assertEquals(str[1], form.get("sig"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void parseDataReadsResultOrNull() {
        assertEquals("1", MMPayOrderResultHelper.ParseData("{\"result\":\"1\"}"));
        assertNull(MMPayOrderResultHelper.ParseData(null));
        assertNull(MMPayOrderResultHelper.ParseData("  "));
        assertNull(MMPayOrderResultHelper.ParseData("not json"));
        assertNull(MMPayOrderResultHelper.ParseData("{\"code\":\"1\"}"));
    }

    @Test
    public void doMMPayPosts10005Then10006WhenUnreachable() throws Exception {
        // the tests' hosts file (pom.xml) names no outside host, so the address can't be reached
        helper.doMMPay();
        long deadline = System.currentTimeMillis() + 15000;
        while (!whats.contains(10006) && System.currentTimeMillis() < deadline) {
            // Messages posted to the main looper run only when the test idles it, and the sleep
            // gives doMMPay's pending work time to fail, for at most 15 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The order and count are exact: 10005, then 10006, and nothing else.
        assertEquals(Arrays.asList(10005, 10006), whats);
    }
}
