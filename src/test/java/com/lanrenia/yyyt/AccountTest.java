/*
 * Holds the working path of each account job plus static helpers that AccountRulesTest reuses.
 * Some helpers call the server directly through Phone.call to create a patient, look up a uid or
 * try a login, which sets up or checks state outside the UI. The others are UI steps on a Phone
 * that type, click and then wait for a toast, a dialog or a screen. Tests that create accounts
 * take a fresh number from newTel so they do not collide with accounts made earlier. Each test
 * then checks both what the screens show and what SharePreUtils or the server holds.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lanrenia.yyyt.activity.ActivityFindPass;
import com.lanrenia.yyyt.activity.ActivityLogin;
import com.lanrenia.yyyt.activity.ActivityPassChange;
import com.lanrenia.yyyt.activity.ActivityRegister;
import com.lanrenia.yyyt.activity.ActivitySetting;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.MainActivity;
import com.lanrenia.yyyt.activity.patient.Activity_fu_WebView;
import com.lanrenia.yyyt.util.SharePreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The account jobs, each from the app's start: start, log in, register, passwords, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A tel no test has used yet in this run (the count is kept JVM-wide, across test sandboxes). */
    static synchronized String newTel() {
        // The first call in a JVM gives n = 1 and the number 13711000001, because %04d pads n to
        // four digits after the fixed seven.
        int n = Integer.getInteger("account.tels", 0) + 1;
        System.setProperty("account.tels", String.valueOf(n));
        return String.format("1371100%04d", n);
    }

    /** A new patient on the server with password Phone.PASS; returns its tel. */
    static String newPatient() {
        String tel = newTel();
        // Registers directly on the server with type 1, the type a patient login saves, and an
        // empty invite field.
        Phone.call("regist", "tel", tel, "pass", Phone.PASS, "type", "1", "invite", "");
        return tel;
    }

    static String uidOf(String tel) {
        // Reads data.uid from the server lookup; this is the same id that SharePreUtils.getUserId
        // holds after that user logs in.
        return JSON.parseObject(Phone.call("getUserInfoByTel", "tel", tel)).getJSONObject("data").getString("uid");
    }

    static boolean serverLogsIn(String tel, String pass) {
        // A reply code of 1 means the login was accepted. fastjson's getIntValue gives 0 for a
        // missing field, so a reply without a code counts as refused.
        return JSON.parseObject(Phone.call("login", "tel", tel, "pass", pass, "mobile", "Android")).getIntValue("code") == 1;
    }

    /** Starts the app with nothing saved and waits for the login screen. */
    static Phone loginScreen() {
        Phone phone = new Phone().launch();
        phone.waitForScreen(ActivityLogin.class);
        return phone;
    }

    static void waitForToast(Phone phone, String text) {
        // Polls through Phone.waitFor until the latest toast has exactly this text.
        phone.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitForDialog(Phone phone, String message) {
        // All three conditions are needed, because there may be no dialog yet or an earlier closed
        // one may still be the latest. String.valueOf turns a null message into text, so the
        // comparison never throws.
        phone.waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    static void confirmDialog(Phone phone) {
        // Presses OK on the latest dialog, then settles the phone so the screen acts on the press
        // before the next step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    /** Asks for an SMS code on the top screen and returns the code that came back to it. */
    static String askCode(Phone phone, int numberId, String tel, int getCodeId) {
        phone.type(numberId, tel);
        phone.click(getCodeId);
        // The success toast shows the reply has arrived, so the screen's private mCode field now
        // holds the code it received. Reading that field by reflection means no SMS is needed.
        waitForToast(phone, "发送成功");
        return ReflectionHelpers.getField(phone.top(), "mCode");
    }

    static void typeLogin(Phone phone, String tel, String pass) {
        phone.type(R.id.acti_login_number_ev, tel);
        phone.type(R.id.acti_login_pass_ev, pass);
        phone.click(R.id.acti_login_submit_tv);
    }

    static String middleTab(Phone phone) {
        // The middle bottom tab differs by user type: the doctor test expects 订单 and the patient
        // tests expect 讲堂.
        return ((TextView) phone.find(R.id.main_bot_op_order_tv)).getText().toString();
    }

    /** Logged in as a new patient, from the start to the settings screen through the Me tab. */
    static Phone settingsOfNewPatient(String tel) {
        // Phone.loggedIn is called before launch, so the start goes straight to MainActivity.
        Phone.loggedIn(tel, Phone.PASS);
        Phone phone = new Phone().launch();
        phone.waitForScreen(MainActivity.class);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_service_lay);
        phone.waitForScreen(ActivitySetting.class);
        assertFalse(phone.shows("身份认证")); // the doctors' rows
        assertFalse(phone.shows("意见反馈"));
        return phone;
    }

    @Test
    public void startLogsInWithTheSavedPhoneAndPassword() {
        String tel = newPatient();
        // Only the number and password are saved here, so the start itself must log in with them
        // to learn the uid.
        SharePreUtils.saveLoginInfo(tel, Phone.PASS);
        Phone phone = new Phone().launch();
        phone.waitForScreen(MainActivity.class);
        assertEquals(uidOf(tel), SharePreUtils.getUserId());
        assertEquals("讲堂", middleTab(phone));
    }

    @Test
    public void logInWithPhoneAndPasswordAsDoctorAndAsPatient() {
        Phone phone = loginScreen();
        typeLogin(phone, Phone.DOCTOR_TEL, Phone.PASS);
        phone.waitForScreen(MainActivity.class);
        assertEquals("订单", middleTab(phone));
        // The uid, money and service values asserted here are the ones the server holds for the
        // doctor account.
        assertEquals("1", SharePreUtils.getUserId());
        assertEquals(Phone.DOCTOR_TEL, SharePreUtils.getLoginNum());
        assertEquals("860.00", SharePreUtils.getUserMoney());
        assertEquals("50", SharePreUtils.getUserDefService());
        assertFalse(SharePreUtils.isUserNotAuthAccess());

        // Clearing the doctor's saved user makes the next launch stop at the login screen again.
        SharePreUtils.clearUserInfo();
        phone = loginScreen();
        typeLogin(phone, Phone.PATIENT_TEL, Phone.PASS);
        phone.waitForScreen(MainActivity.class);
        assertEquals("讲堂", middleTab(phone));
        assertEquals("2", SharePreUtils.getUserId());
        assertEquals("1", SharePreUtils.getUserType());
    }

    @Test
    public void logInWithAnSmsCode() {
        String tel = newPatient();
        Phone phone = loginScreen();
        phone.click(R.id.acti_login_type_yzm_tv);
        assertFalse(phone.shows("密码")); // no password row left
        String code = askCode(phone, R.id.acti_login_number_ev, tel, R.id.acti_login_get_code_tv);
        TextView getCode = (TextView) phone.find(R.id.acti_login_get_code_tv);
        // During the countdown the button is disabled and its label ends with the seconds-left
        // suffix.
        assertFalse(getCode.isEnabled());
        assertTrue(getCode.getText().toString(), getCode.getText().toString().endsWith("S重新发送"));
        // Advancing the main looper clock by 61 seconds lets the countdown run out, which
        // re-enables the button and restores its label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(getCode.isEnabled());
        assertEquals("获取验证码", getCode.getText().toString());

        phone.type(R.id.acti_login_code_ev, code);
        phone.click(R.id.acti_login_submit_tv);
        phone.waitForScreen(MainActivity.class);
        assertEquals(uidOf(tel), SharePreUtils.getUserId());
    }

    @Test
    public void registerFromTheLoginScreen() {
        String tel = newTel();
        Phone phone = loginScreen();
        phone.click(R.id.acti_login_register_tv);
        phone.waitForScreen(ActivityRegister.class);
        // The agreement link opens the web screen on the server's agreement page, and back returns
        // to the register form.
        phone.click(R.id.agreement);
        Activity_fu_WebView agreement = phone.waitForScreen(Activity_fu_WebView.class);
        WebView web = agreement.findViewById(R.id.webview);
        assertEquals(Phone.server() + "/index.php/Home/Web/xieyi", shadowOf(web).getLastLoadedUrl());
        phone.back();

        phone.waitForScreen(ActivityRegister.class);
        // Picks the normal-user tab instead of the doctor tab chosen by default, so the new
        // account is a patient.
        phone.click(R.id.acti_register_type_normal_tv);
        String code = askCode(phone, R.id.acti_register_number_ev, tel, R.id.acti_register_get_code_tv);
        phone.type(R.id.acti_register_code_ev, code);
        phone.type(R.id.acti_register_pass_ev, "abc123");
        phone.click(R.id.acti_register_submit_tv);
        phone.waitForScreen(ActivityUserInfo.class);
        assertEquals(uidOf(tel), SharePreUtils.getUserId());
        // Back from the profile reaches MainActivity with the patient tab and stays there.
        phone.back();
        phone.waitForScreen(MainActivity.class);
        assertEquals("讲堂", middleTab(phone));
        assertTrue(serverLogsIn(tel, "abc123"));
    }

    @Test
    public void resetAPasswordBySms() {
        String tel = newPatient();
        Phone phone = loginScreen();
        ActivityFindPass.launch(phone.top(), 0x3e8 + 1); // ActivityLogin.REQUEST_CODE_FIND; nothing starts it
        // settle runs the start request made from the login screen before the wait for the new
        // screen.
        phone.settle();
        phone.waitForScreen(ActivityFindPass.class);
        String code = askCode(phone, R.id.acit_pass_find_phone_ev, tel, R.id.acti_pass_find_get_code_tv);
        phone.type(R.id.acit_pass_find_code_ev, code);
        phone.type(R.id.acit_pass_find_pass_ev, "654321");
        phone.click(R.id.acit_pass_find_submit_tv);
        waitForDialog(phone, "密码修改成功");
        confirmDialog(phone);
        // Confirming the dialog returns to login with the number already filled in.
        phone.waitForScreen(ActivityLogin.class);
        assertEquals(tel, ((TextView) phone.find(R.id.acti_login_number_ev)).getText().toString());
        assertTrue(serverLogsIn(tel, "654321"));
    }

    @Test
    public void changeThePasswordInSettings() {
        String tel = newPatient();
        Phone phone = settingsOfNewPatient(tel);
        phone.click(R.id.acti_setting_pass_lay);
        phone.waitForScreen(ActivityPassChange.class);
        phone.type(R.id.acit_pass_change_old_pass_ev, Phone.PASS);
        phone.type(R.id.acit_pass_change_new_pass_ev, "654321");
        phone.type(R.id.acit_pass_change_re_pass_ev, "654321");
        phone.click(R.id.acit_pass_change_submit_tv);
        waitForDialog(phone, "密码修改成功");
        confirmDialog(phone);
        // Confirming the dialog closes the change screen back to settings, and from then on the
        // server accepts only the new password.
        phone.waitForScreen(ActivitySetting.class);
        assertTrue(serverLogsIn(tel, "654321"));
        assertFalse(serverLogsIn(tel, Phone.PASS));
    }

    @Test
    public void logOutFromSettings() {
        String tel = newPatient();
        Phone phone = settingsOfNewPatient(tel);
        phone.click(R.id.acti_setting_logout_tv);
        waitForDialog(phone, "退出当前账号？");
        confirmDialog(phone);
        phone.waitForScreen(ActivityLogin.class);
        // Logout clears the user id and the saved password but keeps the saved number.
        assertEquals("", SharePreUtils.getUserId());
        assertEquals("", SharePreUtils.getLoginPass());
        assertEquals(tel, SharePreUtils.getLoginNum());
    }
}
