/*
 * Drives the login, SMS login, register and password-change screens through Phone and the static
 * steps of AccountTest. It feeds bad input in the order each screen checks it and asserts the
 * toast or dialog each failure gives. Local refusals are read as the latest toast right after a
 * click, while server refusals are awaited as dialogs because they arrive after a request. After
 * each failure the tests check, through SharePreUtils or a direct server login, that nothing was
 * saved or changed.
 */
package com.lanrenia.yyyt;

import static com.lanrenia.yyyt.AccountTest.askCode;
import static com.lanrenia.yyyt.AccountTest.loginScreen;
import static com.lanrenia.yyyt.AccountTest.newPatient;
import static com.lanrenia.yyyt.AccountTest.serverLogsIn;
import static com.lanrenia.yyyt.AccountTest.typeLogin;
import static com.lanrenia.yyyt.AccountTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrenia.yyyt.activity.ActivityLogin;
import com.lanrenia.yyyt.activity.ActivityPassChange;
import com.lanrenia.yyyt.activity.ActivityRegister;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.MainActivity;
import com.lanrenia.yyyt.util.SharePreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The checks and error paths of the account jobs, in the order the screens make them. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Use this only for checks the screen makes before any request: the toast must already be the
     * latest one right after the click, with no waiting.
     */
    private static void clickShows(Phone phone, int id, String toast) {
        phone.click(id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startSkipsTheLoginForASavedUserAndFallsBackToLoginWhenTheAutoLoginFails() {
        // Saved user info together with a wrong saved password still opens MainActivity, so a
        // saved user skips the password login.
        Phone.loggedIn(Phone.PATIENT_TEL, Phone.PASS);
        SharePreUtils.saveLoginInfo(Phone.PATIENT_TEL, "wrong-pass");
        new Phone().launch().waitForScreen(MainActivity.class);

        // With the user info cleared, the same wrong password makes the start try to log in, fail,
        // and land on login with no user id saved.
        SharePreUtils.clearUserInfo();
        SharePreUtils.saveLoginInfo(Phone.PATIENT_TEL, "wrong-pass");
        new Phone().launch().waitForScreen(ActivityLogin.class);
        assertEquals("", SharePreUtils.getUserId());
    }

    @Test
    public void passwordLoginChecksTheNumberThenThePasswordThenTheServer() {
        Phone phone = loginScreen();
        // A blank number is refused before the password is looked at.
        typeLogin(phone, " ", "");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        // The reused toast holds no screen, so a closed one is not kept alive by it.
        assertFalse(ReflectionHelpers.getField(ShadowToast.getLatestToast(), "mContext") instanceof android.app.Activity);
        // A one-space password is refused like an empty one.
        typeLogin(phone, Phone.PATIENT_TEL, " ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // Both fields pass the local checks, so this refusal comes from the server as a dialog and
        // the login screen stays on top.
        typeLogin(phone, Phone.PATIENT_TEL, "wrong-pass");
        waitForDialog(phone, "账号或密码错误");
        assertTrue(phone.top() instanceof ActivityLogin);
        assertEquals("", SharePreUtils.getUserId());
    }

    @Test
    public void smsLoginChecksTheCodeAndTheNumberItWasSentTo() {
        Phone phone = loginScreen();
        phone.click(R.id.acti_login_type_yzm_tv);
        phone.type(R.id.acti_login_number_ev, Phone.PATIENT_TEL);
        clickShows(phone, R.id.acti_login_submit_tv, "请输入短信验证码");
        phone.type(R.id.acti_login_code_ev, "1234");
        clickShows(phone, R.id.acti_login_submit_tv, "验证码有误"); // no code asked for yet

        String unregistered = AccountTest.newTel();
        // The screen accepts the code only with the exact code and the number it was sent to. A
        // wrong code or a different number is refused locally, and only then does the server
        // refuse a number that has no account.
        String code = askCode(phone, R.id.acti_login_number_ev, unregistered, R.id.acti_login_get_code_tv);
        phone.type(R.id.acti_login_code_ev, code + "0");
        clickShows(phone, R.id.acti_login_submit_tv, "验证码有误");
        phone.type(R.id.acti_login_code_ev, code);
        phone.type(R.id.acti_login_number_ev, Phone.PATIENT_TEL);
        clickShows(phone, R.id.acti_login_submit_tv, "验证码有误"); // the code of another number
        phone.type(R.id.acti_login_number_ev, unregistered);
        phone.click(R.id.acti_login_submit_tv);
        waitForDialog(phone, "账号未注册或验证码错误");
        assertEquals("", SharePreUtils.getUserId());
    }

    @Test
    public void registerChecksTheNumberTheCodeAndThePasswordLengthThenSignsUpADoctor() {
        String tel = AccountTest.newTel();
        Phone phone = loginScreen();
        phone.click(R.id.acti_login_register_tv);
        phone.waitForScreen(ActivityRegister.class);
        phone.type(R.id.acti_register_number_ev, "1380000000");
        // Ten digits fail the number check before any request is sent.
        clickShows(phone, R.id.acti_register_get_code_tv, "请输入正确的手机号");
        phone.type(R.id.acti_register_number_ev, Phone.DOCTOR_TEL);
        phone.click(R.id.acti_register_get_code_tv);
        // The refusal for an already registered number comes from the server, so it is awaited
        // instead of read at once.
        phone.waitFor("registered toast", () -> "该手机号已被注册".equals(ShadowToast.getTextOfLatestToast()));

        String code = askCode(phone, R.id.acti_register_number_ev, tel, R.id.acti_register_get_code_tv);
        // A code was asked for but not typed, and this check comes before the password-length
        // check.
        clickShows(phone, R.id.acti_register_submit_tv, "请输入短信验证码");
        phone.type(R.id.acti_register_code_ev, code);
        // Passwords of 5 and 17 characters fail while 16 passes the length rule, which then lets
        // the code check run.
        phone.type(R.id.acti_register_pass_ev, "12345");
        clickShows(phone, R.id.acti_register_submit_tv, "密码为6~16位字符");
        phone.type(R.id.acti_register_pass_ev, "12345678901234567");
        clickShows(phone, R.id.acti_register_submit_tv, "密码为6~16位字符");
        phone.type(R.id.acti_register_pass_ev, "1234567890123456");
        phone.type(R.id.acti_register_code_ev, code + "0");
        clickShows(phone, R.id.acti_register_submit_tv, "验证码有误");
        // The refused code did not create the account.
        assertFalse(serverLogsIn(tel, "1234567890123456"));

        phone.type(R.id.acti_register_code_ev, code); // a doctor, the tab chosen at first
        phone.click(R.id.acti_register_submit_tv);
        // The first profile screen is kept so the wait below can tell it apart from the one
        // MainActivity opens.
        ActivityUserInfo first = phone.waitForScreen(ActivityUserInfo.class);
        phone.back(); // MainActivity, which sends a doctor with no title to the profile again
        phone.waitFor("MainActivity's profile screen", () -> phone.top() instanceof ActivityUserInfo && phone.top() != first);
        // "2" is the user type a doctor sign-up saves; the patient tests in AccountTest expect
        // "1".
        assertEquals("2", SharePreUtils.getUserType());
        assertTrue(serverLogsIn(tel, "1234567890123456"));
    }

    @Test
    public void passwordChangeChecksItsThreeFieldsThenShowsTheServerMessage() {
        String tel = newPatient();
        Phone phone = AccountTest.settingsOfNewPatient(tel);
        phone.click(R.id.acti_setting_pass_lay);
        phone.waitForScreen(ActivityPassChange.class);
        // Each click fails on the next field in turn: the old password, then the new password,
        // then a repeat that must match.
        clickShows(phone, R.id.acit_pass_change_submit_tv, "请输入原密码");
        phone.type(R.id.acit_pass_change_old_pass_ev, "wrong-pass");
        clickShows(phone, R.id.acit_pass_change_submit_tv, "请输入新密码");
        phone.type(R.id.acit_pass_change_new_pass_ev, "654321");
        phone.type(R.id.acit_pass_change_re_pass_ev, "654320");
        clickShows(phone, R.id.acit_pass_change_submit_tv, "两次输入的新密码不一致");
        phone.type(R.id.acit_pass_change_re_pass_ev, "654321");
        phone.click(R.id.acit_pass_change_submit_tv);
        // Only the server catches a wrong old password, and the account still logs in with PASS
        // afterwards.
        waitForDialog(phone, "原密码错误");
        assertTrue(serverLogsIn(tel, Phone.PASS));
    }
}
