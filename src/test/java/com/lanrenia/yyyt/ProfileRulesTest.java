/*
 * Robolectric tests drive the app through a Phone helper and check two doctor-side rules. First,
 * the verification form's submit button reports one missing or bad field at a time through a
 * toast, in a fixed order. Second, a doctor whose verification is not approved gets a prompt
 * instead of the order tab when tapping it. Both tests start from a fresh doctor account made by
 * ProfileTest.newUser and read the app's answers from toasts, alert dialogs and the shown
 * fragment.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.lanrenia.yyyt.activity.ActivityAuthentication;
import com.lanrenia.yyyt.activity.ActivityAuthenticationState;
import com.lanrenia.yyyt.activity.MainActivity;
import com.lanrenia.yyyt.fragment.tab.FragmentIndex;
import com.lanrenia.yyyt.util.SharePreUtils;
import com.lanrenia.yyyt.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules under the profile jobs: verification checks in order, and what an unverified doctor may open. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    /**
     * Not final because the second test swaps in a new Phone after each simulated restart of the
     * app.
     */
    private Phone phone = new Phone();

    /**
     * Registers and logs in a new doctor, then sets a title and an institution on the server
     * before launch, so the main screen opens instead of the profile form a doctor without a title
     * is sent to; returns the MainActivity that comes up.
     */
    MainActivity startAsNewDoctor() {
        ProfileTest.newUser("2");
        Phone.call("updateUserById", "tel", SharePreUtils.getUserTel(), "utitle", "主治医师", "jigou", "杏林堂");
        return phone.launch().waitForScreen(MainActivity.class);
    }

    /**
     * Taps submit and returns the latest toast text, which is how the form reports the first check
     * that fails.
     */
    String submit() {
        phone.click(R.id.acti_auther_doctor_submit_tv);
        return ProfileTest.toast();
    }

    @Test
    public void verificationChecksComeInOrder() throws Exception {
        startAsNewDoctor();
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_setting_iv);
        phone.click(R.id.acti_setting_auth_lay);
        phone.waitForScreen(ActivityAuthentication.class);
        assertEquals("请输入姓名", submit());
        phone.type(R.id.acti_auther_name_ev, "赵医生");
        assertEquals("请输入身份证号", submit());
        phone.type(R.id.acti_auther_idcart_ev, "1101011980");
        // A ten-character number is refused; the eighteen-character one typed next passes, so the
        // next submit asks for the first photo.
        assertEquals("请输入正确的身份证号", submit());
        phone.type(R.id.acti_auther_idcart_ev, "110101198001011234");
        String[] asks = {"请上传身份证正面", "请上传身份证背面", "请上传医师资格证", "请上传医师执业证"};
        int[] views = {R.id.acti_auther_idcart_fg_iv, R.id.acti_auther_idcart_bg_iv,
                R.id.acti_auther_doctor_seniority_iv, R.id.acti_auther_doctor_practice_iv};
        // Each pass expects the prompt for photo i, then uploads a picture into block i, so after
        // the last pass every check is met; the wait lets the upload's loading dialog close before
        // the next submit reads a toast.
        for (int i = 0; i < asks.length; i++) {
            assertEquals(asks[i], submit());
            // The tap goes to the inner image view of the photo block, not to the block itself.
            phone.find(views[i]).findViewById(R.id.auth_image_iv).performClick();
            phone.click(R.id.dialog_picture_select_album_tv);
            phone.pick(ProfileTest.image("rule" + i));
            phone.waitFor("upload", () -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog)
                    || !ShadowDialog.getLatestDialog().isShowing());
        }
        phone.click(R.id.acti_auther_doctor_submit_tv);
        phone.waitForScreen(ActivityAuthenticationState.class);
    }

    @Test
    public void aDoctorNotYetVerifiedIsSentToVerificationFromTheOrderTab() {
        MainActivity main = startAsNewDoctor();
        // First pass is the fresh, never-verified doctor; second pass is the seeded doctor whose
        // verification was refused. In both, the index tab stays shown under the prompt, and the
        // positive button opens the form for 去认证 or the state screen otherwise.
        for (String[] c : new String[][]{{"您还未认证，认证通过后才能使用此功能", "去认证"},
                {"您的认证还未通过审核，通过后才能使用此功能", "查看认证"}}) {
            phone.click(R.id.main_bot_op_order_lay);
            AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[0], shadowOf(tips).getMessage().toString());
            assertEquals(c[1], tips.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertTrue(ProfileTest.shown(main) instanceof FragmentIndex);
            tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Class<?> next = c[1].equals("去认证") ? ActivityAuthentication.class : ActivityAuthenticationState.class;
            phone.waitFor(c[1], () -> next.isInstance(phone.top()));
            // then a doctor whose verification was refused (seed uid 3), at a new start of the app
            Phone.loggedIn("13800000003", Phone.PASS);
            // Re-running the application's onCreate simulates a new start of the app before a
            // fresh Phone launches it for the second pass.
            RuntimeEnvironment.getApplication().onCreate();
            phone = new Phone().launch();
            main = phone.waitForScreen(MainActivity.class);
        }
    }
}
