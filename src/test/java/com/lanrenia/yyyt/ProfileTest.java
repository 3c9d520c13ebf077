/*
 * End-to-end Robolectric tests walk the Me-tab jobs of the app against the server at
 * Phone.server(). A doctor fills in and reloads the profile, submits verification and changes the
 * consultation fee; the version check and update download run; feedback is sent with photos; and
 * the main screen switches tabs, skips a second profile fetch and exits. Each test logs a user in
 * through Phone, launches, taps views by id and waits for screens, toasts or dialogs; saved values
 * are then read back from the server with Phone.call. Static helpers here (newUser, user, image,
 * toast, shown) are also used by ProfileRulesTest.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrenia.yyyt.activity.ActivityAbout;
import com.lanrenia.yyyt.activity.ActivityAuthentication;
import com.lanrenia.yyyt.activity.ActivityAuthenticationState;
import com.lanrenia.yyyt.activity.ActivityChooseDepartment;
import com.lanrenia.yyyt.activity.ActivityFeedBack;
import com.lanrenia.yyyt.activity.ActivityServiceSetting;
import com.lanrenia.yyyt.activity.ActivitySetting;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.MainActivity;
import com.lanrenia.yyyt.activity.patient.ActivityDoctorList;
import com.lanrenia.yyyt.fragment.patitent.FragmentPatNews;
import com.lanrenia.yyyt.fragment.tab.FragmentMe;
import com.lanrenia.yyyt.fragment.tab.FragmentOrder;
import com.lanrenia.yyyt.update.UpdateService;
import com.lanrenia.yyyt.util.FileUtils;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The profile jobs: profile, verification, fee, version, feedback and about, main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Counter for generated phone numbers; static, so it keeps counting across tests in one run
     * and each newUser call tries numbers not tried earlier in that run.
     */
    private static int sTel;
    private final Phone phone = new Phone();

    /** Registers a new user ("2" doctor, "1" patient) with a tel of this class, logged in; gives its uid. */
    static String newUser(String type) {
        while (true) { // a tel of this class the server has not seen
            // %06d pads the counter to six digits, so the first try is 13955000001. A reply code
            // other than 1 moves on to the next number; on success the new account is logged in
            // and its uid is read from the data object.
            String tel = String.format("13955%06d", ++sTel);
            JSONObject answer = JSON.parseObject(Phone.call("regist", "tel", tel, "pass", Phone.PASS, "type", type, "invite", ""));
            if (answer.getIntValue("code") == 1) {
                Phone.loggedIn(tel, Phone.PASS);
                return answer.getJSONObject("data").getString("uid");
            }
        }
    }

    /**
     * Reads a user's server record by uid and returns its data object; tests use it to check what
     * the app saved.
     */
    static JSONObject user(String uid) {
        return JSON.parseObject(Phone.call("getUtelByUid", "uid", uid)).getJSONObject("data");
    }

    /**
     * Writes name.png into the app's cache directory, holding the text "picture " plus the name
     * rather than image data, so different names give different file contents.
     */
    static File image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("picture " + name).getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Text of the most recent toast shown so far in the test.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view, then the album entry of the picture dialog, then picks the files. */
    void pickPhotos(View tapped, File... files) {
        tapped.performClick();
        phone.click(R.id.dialog_picture_select_album_tv);
        phone.pick(files);
    }

    /**
     * True when the latest dialog is null or some other kind, or is a loading dialog no longer
     * showing; null is covered because instanceof is false for it.
     */
    void waitIdle() {
        phone.waitFor("no loading", () -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Presses the positive button of the latest alert dialog; one must exist.
     */
    static void okDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns null instead of throwing when there is no alert dialog or the latest one is closed,
     * so wait predicates can compare it with a literal.
     */
    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
    }

    /**
     * Collects ListViews depth-first in view-tree order into out and returns it; a ListView's own
     * children are not searched. That order is what keeps indexes 0, 1 and 2 of the city picker's
     * columns stable.
     */
    static List<ListView> lists(View v, List<ListView> out) {
        if (v instanceof ListView) {
            out.add((ListView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                lists(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps a row of the bottom list dialog (sex, title). */
    void chooseRow(int position) {
        // Clicks by position with a null view and the position as id, then settles so the choice
        // reaches the form.
        ListView lv = (ListView) phone.find(R.id.dialog_lv_with_cancel_lv);
        lv.performItemClick(null, position, position);
        phone.settle();
    }

    /** In ActivityChooseDepartment: taps these cells, then 确定. */
    void chooseCells(int... cells) {
        // Waits until the grid adapter has cells. Each cell's view is then built through the
        // adapter and clicked directly, so a click only takes effect through a listener the
        // adapter attaches in getView; the title bar's right button confirms.
        GridView gv = phone.waitForScreen(ActivityChooseDepartment.class).findViewById(R.id.acti_choose_department_gv);
        phone.waitFor("cells", () -> gv.getAdapter().getCount() > 0);
        for (int cell : cells) {
            gv.getAdapter().getView(cell, null, gv).performClick();
        }
        phone.click(R.id.title_bar_right_tv);
    }

    /**
     * Same submit button id as the verification form; returns the toast it raises.
     */
    String submitUserInfo() {
        phone.click(R.id.acti_auther_doctor_submit_tv);
        return toast();
    }

    @Test
    public void doctorEditsTheProfileAndFindsItOnReopening() throws Exception {
        String uid = newUser("2");
        phone.launch();
        // a doctor with no title is sent to the profile from the main screen
        ActivityUserInfo info = phone.waitForScreen(ActivityUserInfo.class);
        waitIdle();
        assertEquals("请选择所在城市", submitUserInfo());

        phone.click(R.id.acti_auther_doctor_city_tv);
        // The picker counts as ready only once its dialog shows three ListView columns.
        phone.waitFor("city picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && lists(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).size() == 3);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<ListView> columns = lists(picker.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("北京市", columns.get(0).getAdapter().getItem(0));
        // Index 3 of the first column must be 浙江省; choosing it refills the other columns, and then
        // row 1 of the third column is chosen.
        int zhejiang = 3;
        assertEquals("浙江省", columns.get(0).getAdapter().getItem(zhejiang));
        columns.get(0).performItemClick(null, zhejiang, zhejiang);
        columns.get(2).performItemClick(null, 1, 1);
        // Built after the clicks, so it reads the refilled columns: the province, the first entry
        // of column 1 as left by default and the chosen row of column 2, joined by hyphens as the
        // city field shows them.
        String city = "浙江省-" + columns.get(1).getAdapter().getItem(0) + "-" + columns.get(2).getAdapter().getItem(1);
        ArrayList<View> submit = new ArrayList<>();
        // The confirm button is found by its text inside the dialog window.
        picker.getWindow().getDecorView().findViewsWithText(submit, "确定", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();
        phone.settle();
        assertEquals(city, ((TextView) phone.find(R.id.acti_auther_doctor_city_tv)).getText().toString());

        // From here each submit must name the next missing field, in the order the form checks
        // them.
        assertEquals("请输入姓名", submitUserInfo());
        phone.type(R.id.acti_user_info_name_ev, "赵医生");
        phone.click(R.id.acti_auther_doctor_sex_tv);
        // Row 1 of the sex list, which is saved as usex 0 and shown again as 女 on reopening.
        chooseRow(1);
        assertEquals("请输入正确的年龄", submitUserInfo());
        phone.type(R.id.acti_user_info_age_ev, "45");
        assertEquals("请输入所属医疗机构", submitUserInfo());
        phone.type(R.id.acti_auther_doctor_hospital_ev, "杏林堂");
        assertEquals("请选择职称", submitUserInfo());
        phone.click(R.id.acti_auther_doctor_position_tv);
        // Waits until the title list shows 副主任医师; row 1 is that title, as the saved utitle below
        // confirms.
        phone.waitFor("titles", () -> phone.shows("副主任医师"));
        chooseRow(1);
        assertEquals("请上传个人照片", submitUserInfo());
        pickPhotos(phone.find(R.id.acti_auther_doctor_head_icon_lay), image("face"));
        waitIdle();
        assertEquals("请选择所在科室", submitUserInfo());
        phone.click(R.id.acti_auther_doctor_department_tv);
        // Cells 0 and 2 of the department grid are saved as 内科、妇科.
        chooseCells(0, 2);
        phone.waitForScreen(ActivityUserInfo.class);
        assertEquals("请选择擅长疾病", submitUserInfo());
        phone.click(R.id.acti_auther_doctor_good_at_tv);
        // Cell 1 of the disease grid is saved as 失眠.
        chooseCells(1);
        phone.waitForScreen(ActivityUserInfo.class);
        assertEquals("请输入个人简介", submitUserInfo());
        phone.type(R.id.acti_auther_doctor_remark_ev, "擅长针灸");
        phone.click(R.id.acti_auther_doctor_submit_tv);
        // Success comes as an alert dialog, not a toast, and its OK button returns to the main
        // screen.
        phone.waitFor("saved", () -> "提交成功".equals(dialogMessage()));
        okDialog();
        phone.waitForScreen(MainActivity.class);

        JSONObject saved = user(uid);
        assertEquals("赵医生", saved.getString("name"));
        assertEquals(city, saved.getString("ucountry"));
        assertEquals("0", saved.getString("usex"));
        assertEquals("45", saved.getString("uage"));
        assertEquals("杏林堂", saved.getString("jigou"));
        assertEquals("副主任医师", saved.getString("utitle"));
        assertEquals("内科、妇科", saved.getString("uoffice"));
        assertEquals("失眠", saved.getString("ugoodat"));
        assertEquals("擅长针灸", saved.getString("uctx"));
        // The photo path is server-relative; the assertion message shows the actual value if the
        // check fails.
        assertTrue(saved.getString("faceimg"), saved.getString("faceimg").startsWith("/Uploads/"));
        // The profile screen finished itself after saving.
        assertTrue(info.isFinishing());

        // reopened from the Me tab: the saved values come back
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_user_name_tv);
        phone.waitForScreen(ActivityUserInfo.class);
        phone.waitForText("赵医生");
        for (String shown : new String[]{city, "女", "45", "杏林堂", "副主任医师", "内科、妇科", "失眠", "擅长针灸"}) {
            assertTrue(shown + " in " + phone.describe(), phone.shows(shown));
        }
    }

    @Test
    public void doctorSubmitsVerificationAndSeesItsState() throws Exception {
        String uid = newUser("2");
        // Title and institution are set on the server so that the main screen opens rather than
        // the profile form.
        Phone.call("updateUserById", "tel", SharePreUtils.getUserTel(), "utitle", "主治医师", "jigou", "杏林堂");
        phone.launch();
        phone.waitForScreen(MainActivity.class);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_setting_iv);
        phone.waitForScreen(ActivitySetting.class);
        phone.click(R.id.acti_setting_auth_lay);
        phone.waitForScreen(ActivityAuthentication.class);
        phone.type(R.id.acti_auther_name_ev, "赵医生");
        // An eighteen-character number ending in X is accepted and later shown on the state
        // screen.
        phone.type(R.id.acti_auther_idcart_ev, "11010119800101123X");
        int[] photos = {R.id.acti_auther_idcart_fg_iv, R.id.acti_auther_idcart_bg_iv,
                R.id.acti_auther_doctor_seniority_iv, R.id.acti_auther_doctor_practice_iv};
        // waitIdle lets each upload's loading dialog close before the next photo is picked.
        for (int i = 0; i < photos.length; i++) {
            pickPhotos(phone.find(photos[i]).findViewById(R.id.auth_image_iv), image("auth" + i));
            waitIdle();
        }
        phone.click(R.id.acti_auther_doctor_submit_tv);
        phone.waitForScreen(ActivityAuthenticationState.class);
        phone.waitForText("审核进行中请耐心等待...");
        assertTrue(phone.shows("11010119800101123X"));
        JSONObject sent = user(uid);
        assertEquals("赵医生", sent.getString("name"));
        // cardimg holds both ID card sides joined by a semicolon, so two parts are expected.
        assertEquals(2, sent.getString("cardimg").split(";").length);
        assertTrue(sent.getString("certificate").startsWith("/Uploads/"));
        assertTrue(sent.getString("cert_photo").startsWith("/Uploads/"));

        // Seeded accounts: the refused doctor and the approved DOCTOR_TEL. Each is logged in and
        // viewed on a fresh Phone, and the state screen offers 重新认证 in both cases.
        for (String[] c : new String[][]{{"13800000003", "审核未通过，点击此处重新提交..."}, {Phone.DOCTOR_TEL, "审核已通过..."}}) {
            Phone.loggedIn(c[0], Phone.PASS);
            Phone other = new Phone().launch();
            other.waitForScreen(MainActivity.class);
            other.click(R.id.main_bot_op_me_lay);
            other.click(R.id.frag_me_setting_iv);
            other.click(R.id.acti_setting_auth_lay);
            other.waitForScreen(ActivityAuthenticationState.class);
            other.waitForText(c[1]);
            assertTrue(other.shows("重新认证"));
        }
    }

    @Test
    public void doctorChangesTheConsultationFee() {
        Phone.loggedIn(Phone.DOCTOR_TEL, Phone.PASS);
        // The finally block puts the fee back to 50 on the server, so every run starts from the
        // 50.0元/次 checked below even when an assertion fails.
        try {
            phone.launch();
            phone.waitForScreen(MainActivity.class);
            phone.click(R.id.main_bot_op_me_lay);
            phone.click(R.id.frag_me_service_lay);
            phone.waitForScreen(ActivityServiceSetting.class);
            assertTrue(phone.describe(), phone.shows("50.0元/次"));
            phone.click(R.id.acti_service_setting_service_money_lay);
            // OK with the field still empty raises the amount toast; the dialog stays open for the
            // typing that follows.
            phone.click(R.id.dialog_change_service_money_ok_tv);
            assertEquals("请输入正确的金额", toast());
            phone.type(R.id.dialog_change_service_money_ev, "80");
            phone.click(R.id.dialog_change_service_money_ok_tv);
            phone.waitForText("80.0元/次");
            // uid 1's record holds the raw 80 while the screen shows 80.0元/次; the stored
            // preference is waited for because it may update after the screen does.
            assertEquals("80", user("1").getString("clinic_fee"));
            phone.waitFor("fee in prefs", () -> "80".equals(SharePreUtils.getUserDefService()));
        } finally {
            Phone.call("updateUserById", "tel", Phone.DOCTOR_TEL, "clinic_fee", "50");
        }
    }

    /** The app's versionCode as the package manager gives it (the manifest says 1). */
    static void appVersion(int code) {
        // Writes straight into Robolectric's package info for this app, so later version lookups
        // in the same test see the new code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = code;
    }

    @Test
    public void versionIsCheckedInSettingsAndANewOneDownloads() throws Exception {
        Phone.loggedIn(Phone.PATIENT_TEL, Phone.PASS);
        phone.launch();
        phone.waitForScreen(MainActivity.class);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_service_lay);
        phone.waitForScreen(ActivitySetting.class);
        phone.click(R.id.acti_setting_check_version_lay);
        // With the installed version as the manifest gives it, the server offers nothing newer, so
        // only a toast appears.
        phone.waitFor("latest", () -> "已是最新版本".equals(toast()));

        // the server's version 1 is newer than an installed 0
        appVersion(0);
        phone.click(R.id.acti_setting_check_version_lay);
        phone.waitForText("新版本1.0发布了");
        assertTrue(phone.shows("首个版本"));
        phone.click(R.id.dialog_version_positiveButton);
        // The positive button starts UpdateService; Robolectric only records started services, so
        // the test takes that intent and runs the service itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        File apk = new File(FileUtils.getDownloadPath(RuntimeEnvironment.getApplication()), "update.apk");
        Intent install = null;
        // Polls for up to ten seconds, idling the main looper every 20 ms so posted work runs,
        // until the download starts an activity; that intent must carry the package-archive type.
        for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded update.apk must match the server's file in byte length.
        try (InputStream in = new URL(Phone.server() + "/Uploads/app/yyyt.apk").openStream()) {
            assertEquals(in.readAllBytes().length, apk.length());
        }
    }

    @Test
    public void mainScreenChecksTheVersionOncePerStart() throws Exception {
        // Set before launch, so the check the main screen makes on start finds the server version
        // newer.
        appVersion(0);
        Phone.loggedIn(Phone.PATIENT_TEL, Phone.PASS);
        phone.launch();
        phone.waitForScreen(MainActivity.class);
        phone.waitForText("新版本1.0发布了");
        phone.click(R.id.dialog_version_negativeButton);
        // Declining leaves the version-check flag set in preferences.
        assertTrue(SharePreUtils.getVersionCheckState());
        // must-update (version_must 0 >= installed 0): declining closes the main screen
        assertTrue(phone.top() == null || phone.top().isFinishing());
    }

    @Test
    public void feedbackSendsUpToNinePhotosAndAboutOpens() throws Exception {
        Phone.loggedIn(Phone.PATIENT_TEL, Phone.PASS);
        phone.launch();
        phone.waitForScreen(MainActivity.class);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_feed_back_lay);
        ActivityFeedBack feedBack = phone.waitForScreen(ActivityFeedBack.class);
        phone.click(R.id.acti_feed_back_submit_tv);
        assertEquals("请输入内容", toast());
        RecyclerView photos = feedBack.findViewById(R.id.acti_feed_back_add_rv);
        // Ten pictures are picked in one go; afterwards the photo adapter holds nine items.
        File[] ten = new File[10];
        for (int i = 0; i < ten.length; i++) {
            ten[i] = image("fb" + i);
        }
        // Tapping child 0 of the photo list opens the picture dialog.
        photos.getChildAt(0).performClick();
        phone.click(R.id.dialog_picture_select_album_tv);
        phone.pick(ten);
        assertEquals(9, photos.getAdapter().getItemCount());
        phone.type(R.id.acti_feed_back_content_ev, "希望增加夜间问诊");
        phone.type(R.id.acti_feed_back_phone_ev, "13955999999");
        phone.click(R.id.acti_feed_back_submit_tv);
        // As with the profile, success comes as an alert dialog whose OK button returns to the
        // main screen.
        phone.waitFor("sent", () -> "提交成功".equals(dialogMessage()));
        okDialog();
        phone.waitForScreen(MainActivity.class);

        // The service row of the Me tab leads to settings, where the about row is.
        phone.click(R.id.frag_me_service_lay);
        phone.click(R.id.acti_setting_about_lay);
        ActivityAbout about = phone.waitForScreen(ActivityAbout.class);
        // The about page is checked by the URL its WebView last loaded, which must carry uid=2,
        // and by fetching that URL and finding 关于我们 in the page.
        String url = shadowOf((WebView) about.findViewById(R.id.acti_base_web_wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(Phone.server() + "/index.php/Home/Web/about?uid=2"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("关于我们"));
        }
    }

    /**
     * First fragment in the manager's list that is not hidden, taken as the tab on screen; null if
     * every one is hidden.
     */
    static Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void mainScreenSwitchesTabsRefreshesOnceAndExitsOnSecondBack() {
        Phone.loggedIn(Phone.DOCTOR_TEL, Phone.PASS);
        MainActivity doctor = (MainActivity) phone.launch().waitForScreen(MainActivity.class);
        phone.click(R.id.main_bot_op_order_lay);
        assertTrue(shown(doctor) instanceof FragmentOrder);
        phone.click(R.id.main_bot_op_me_lay);
        assertTrue(shown(doctor) instanceof FragmentMe);

        // With the doctor part done, a new patient is registered and logged in, and its name is
        // set on the server before the restart below.
        String uid = newUser("1");
        Phone.call("updateUserById", "tel", SharePreUtils.getUserTel(), "name", "第一次");
        RuntimeEnvironment.getApplication().onCreate(); // a new start of the app
        Phone patientPhone = new Phone().launch();
        MainActivity patient = patientPhone.waitForScreen(MainActivity.class);
        // Waits until the main screen's fetch of the user's own profile has stored the name in
        // preferences.
        patientPhone.waitFor("own profile", () -> "第一次".equals(SharePreUtils.getUserName()));
        assertTrue(patientPhone.shows("讲堂"));
        patientPhone.click(R.id.main_bot_op_order_lay);
        assertTrue(shown(patient) instanceof FragmentPatNews);
        patientPhone.click(R.id.main_bot_op_index_lay);
        // back on the main screen after another screen: no second fetch of the own profile
        Phone.call("updateUserById", "tel", user(uid).getString("tel"), "name", "第二次");
        patient.findViewById(R.id.header_frag_pat_index_normal_doc_lay).performClick();
        patientPhone.waitForScreen(ActivityDoctorList.class).onBackPressed();
        patientPhone.waitForScreen(MainActivity.class);
        assertEquals("第一次", SharePreUtils.getUserName());

        // The first back press only warns and keeps the activity; the second one finishes it.
        patient.onBackPressed();
        assertEquals("再按一次退出", toast());
        assertFalse(patient.isFinishing());
        patient.onBackPressed();
        assertTrue(patient.isFinishing());
    }
}
