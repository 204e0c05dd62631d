package com.pritatix.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import com.pritatix.sdk.Await;
import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.view.SystemBaseDialog;
import com.pritatix.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CheckAndUpdateProtocolUtilTest {

    private StubServer stub;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void firstStartShowsTipAndAgreeStoresMd5sAndKeepsFailedReport() throws Exception {
        String privacyMd5 = MD5Util.getMd5(doc("1"));
        startLikeSdk();
        Dialog dialog = awaitTip("4");

        view(dialog, "lt_btn_positive").performClick();

        assertFalse(dialog.isShowing());
        assertEquals(privacyMd5, SharedPreferencesUtil.get(activity, "policy_privacy_md5", ""));
        assertEquals(MD5Util.getMd5(doc("3")), SharedPreferencesUtil.get(activity, "policy_license_md5", ""));
        assertEquals(MD5Util.getMd5(doc("4")), SharedPreferencesUtil.get(activity, "policy_tips_md5", ""));
        assertEquals(MD5Util.getMd5(doc("annex")), SharedPreferencesUtil.get(activity, "policy_privacy_annex_md5", ""));
        // 上报地址为空，上报失败，保存待补报
        Await.until("failed report kept", () -> String.valueOf(
                SharedPreferencesUtil.get(activity, "policy_report_fail_datas", "")).contains(privacyMd5));
    }

    @Test
    public void unchangedPolicyShowsNothingAndChangedShowsUpdateTip() throws Exception {
        SharedPreferencesUtil.put(activity, "policy_privacy_md5", MD5Util.getMd5(doc("1")));
        SharedPreferencesUtil.put(activity, "policy_license_md5", MD5Util.getMd5(doc("3")));
        int hits = stub.hits("/policy");
        startLikeSdk();
        Await.until("privacy and licence fetched", () -> stub.hits("/policy") >= hits + 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(policyDialog());

        SharedPreferencesUtil.put(activity, "policy_privacy_md5", MD5Util.getMd5("旧版隐私政策"));
        CheckAndUpdateProtocolUtil.getInstance().checkVersion(activity);
        awaitTip("5");
    }

    @Test
    public void disagreeAsksAgainAndStayKeepsPolicyDialog() throws Exception {
        startLikeSdk();
        Dialog dialog = awaitTip("4");

        view(dialog, "lt_btn_negative").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(ResUtil.getString(activity, "lt_cancel_privacy_policy_msg"), shadowOf(alert).getMessage().toString());

        // 只点"再想想"：退出按钮会 System.exit 结束测试进程
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertTrue(dialog.isShowing());
    }

    /** 与 PritatixCommon 相同：配置回调（子线程）中检测协议 */
    private void startLikeSdk() {
        SdkConfigManager.getInstanse().initConfig(activity,
                result -> CheckAndUpdateProtocolUtil.getInstance().checkVersion(activity));
    }

    private Dialog awaitTip(String page) throws Exception {
        String tip = Html.fromHtml(doc(page)).toString();
        Await.until("policy dialog showing document " + page, () -> policyDialog() != null
                && tip.equals(view(policyDialog(), "tv_html").getText().toString()));
        return policyDialog();
    }

    private static Dialog policyDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SystemBaseDialog) {
                return dialog;
            }
        }
        return null;
    }

    private TextView view(Dialog dialog, String name) {
        return dialog.findViewById(ResUtil.getResId(activity, "id", name));
    }

    private static String doc(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/policy", name + ".html")), StandardCharsets.UTF_8);
    }
}
