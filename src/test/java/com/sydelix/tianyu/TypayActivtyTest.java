/*
 * Drives TypayActivty with an order intent and checks how it hands the order to a pay client and
 * how it reads the client's answer. Each test builds a fresh activity through start(), which can
 * register a fake client activity in the shadow package manager. The activity's request for a
 * result is read back from its shadow and answered with receiveResult. Outcomes are judged by the
 * latest toast and by whether the activity is finishing.
 */
package com.sydelix.tianyu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TypayActivtyTest {
    static TypayActivty start(boolean clientInstalled) {
        if (clientInstalled) {
            ComponentName client = new ComponentName("com.tianyu.client", "com.tianyu.client.Pay");
            // Implicit intents sent with startActivity resolve only to activities whose filter
            // includes CATEGORY_DEFAULT, so without it the client would count as not installed.
            IntentFilter filter = new IntentFilter(KPayHelper.ACTION_PAY);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(client);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(client, filter);
        }
        // notifyUrl arrives URL-encoded, and the forwarded intent must carry it decoded, with the
        // ex extra passed on as orderId.
        Intent order = new Intent().putExtra("productId", "p-01").putExtra("price", "6").putExtra("productName", "Gems")
                .putExtra("ex", "A1").putExtra("onum", "1").putExtra("notifyUrl", "http%3A%2F%2F127.0.0.1%3A18080%2Fpay%2Fresult%3Fa%3D1");
        return Robolectric.buildActivity(TypayActivty.class, order).setup().get();
    }

    @Test
    public void orderGoesToPayClientWithDecodedNotifyUrl() {
        IntentForResult asked = shadowOf(start(true)).getNextStartedActivityForResult();
        assertEquals(KPayHelper.REQUEST_CODE, asked.requestCode);
        assertEquals(KPayHelper.ACTION_PAY, asked.intent.getAction());
        assertEquals("p-01/6/Gems/A1/http://127.0.0.1:18080/pay/result?a=1", String.join("/",
                asked.intent.getStringExtra("productId"), asked.intent.getStringExtra("price"), asked.intent.getStringExtra("productName"),
                asked.intent.getStringExtra("orderId"), asked.intent.getStringExtra("notifyUrl")));
    }

    @Test
    public void withoutClientShowsNotInstalledAndStaysOpen() {
        TypayActivty activity = start(false);
        assertEquals("未安装天语通客户端，请下载", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedAnswerFailsVerificationAndCloses() {
        TypayActivty activity = start(true);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK answer with resultCode 0 but a sig of "AAAA", which can't verify, must be
        // refused and must close the activity.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putExtra("resultCode", "0").putExtra("sig", "AAAA").putExtra("orderId", "A1"));
        assertEquals("支付可能被伪造，验证失败", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureCodesShowTheirToasts() {
        // Each row holds a code, the expected toast and whether the activity finishes. Only -1004
        // keeps the activity open, and an unknown code shows the code joined to errMsg with an
        // underscore.
        Object[][] cases = {{-1002, "支付失败", true}, {-1003, "余额不足", true}, {1000, "用户取消", true},
                {-1004, "升级中", false}, {-9, "未知错误：-9_boom", true}};
        for (Object[] c : cases) {
            // A new activity for each case, since each answer may have finished the one before.
            TypayActivty activity = start(true);
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED,
                    new Intent().putExtra("code", (int) c[0]).putExtra("errMsg", "boom"));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals("code " + c[0], c[2], activity.isFinishing());
        }
    }

    @Test
    public void foreignRequestCodeIsReported() {
        // Called directly with request code 5, which is not KPayHelper.REQUEST_CODE, and the toast
        // names that code.
        start(true).onActivityResult(5, Activity.RESULT_OK, new Intent());
        assertEquals("KPayHelper 未处理requestCode：5", ShadowToast.getTextOfLatestToast());
    }
}
