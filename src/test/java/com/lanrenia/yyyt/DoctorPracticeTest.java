/*
 * Walks the doctor's screens end to end against the server. Every test starts from Phone.home,
 * directly or through ownPage or withdrawScreen, moves around by tapping visible text or view ids,
 * and checks results both on screen and through Phone.call. Static helpers read view text, the
 * last loaded web URL, the latest dialog's message and the data field of server replies; confirm
 * waits for a dialog and presses OK. Tests that change server state either compute the expected
 * values from a reading taken first or undo the change: the calendar test removes its address in
 * finally, and the follow test toggles twice. close ends one user's screens before another user
 * starts the app.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrenia.yyyt.activity.*;
import com.lanrenia.yyyt.bean.ChatContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The doctor's practice: home, Me, clinic timetable and calendar, wallet, chat, doctor page, articles, image viewer. */
@RunWith(RobolectricTestRunner.class)
public class DoctorPracticeTest {

    /**
     * EditText is a TextView, so this reads typed values as well as labels.
     */
    static String text(Phone phone, int id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    static String loadedUrl(Phone phone) {
        // Robolectric's WebView shadow records the last URL the screen asked it to load, so the
        // page address can be checked without loading a page.
        return shadowOf((WebView) phone.find(R.id.acti_base_web_wv)).getLastLoadedUrl();
    }

    static String data(String body) {
        // Returns the reply's data field as a string, which is JSON text when the field holds an
        // object.
        return JSON.parseObject(body).getString("data");
    }

    static String dialogMessage() {
        // Reads the message of the alert dialog shown last, whether it is still showing or not.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void doctorHomeBannerGridAndBadge() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        ViewPager banner = (ViewPager) ((ViewGroup) phone.find(R.id.frag_index_banner)).getChildAt(0);
        // The banner holds a ViewPager as its first child. The wait needs both pages in the
        // adapter and a laid-out child before a page can be clicked.
        phone.waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2 && banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        phone.settle();
        phone.waitForScreen(ActivityShowWeb.class);
        assertTrue(phone.describe(), phone.shows("中医百科"));
        assertEquals(Phone.server() + "/index.php/Home/Web/baike", loadedUrl(phone));
        phone.back();

        // titles and screens run in parallel: tapping titles[i] on the home grid must open
        // screens[i].
        String[] titles = {"我的医馆", "电子处方", "我的钱包", "我的患者", "常用处方", "坐诊信息", "抄方申请", "中医百科", "我的荣誉"};
        Class<? extends Activity>[] screens = new Class[]{ActivityDoctorIndexNew.class, ActivityMedicalRecordEdit.class, ActivityMyWalletNew.class,
                ActivityChatList.class, ActivityPrescriptionList.class, ActivityZuozhen.class, ActivitySubscribeList.class,
                ActivityShowWeb.class, ActivityMyHonor.class};
        for (int i = 0; i < titles.length; i++) {
            // Each round waits for MainActivity first, because the previous back may still be
            // closing a screen.
            phone.waitForScreen(MainActivity.class);
            phone.tap(titles[i]);
            phone.waitForScreen(screens[i]);
            if (i == titles.length - 1) {
                // An order for uid 1 is added before the last return home, so the server count
                // read below is above zero, which the last assert checks.
                Phone.call("addOrder", "paystate", "100", "uid", "1", "patientId", "1", "addressId", "1");
            }
            phone.back();
            if (i == 1) {
                // The prescription editor at index 1 asks before it closes; the test taps the
                // leave-without-saving choice.
                phone.tap("不保存退出");
            }
        }
        phone.waitForScreen(MainActivity.class);
        String count = data(Phone.call("getOrderCountByUid", "uid", "1"));
        GridView grid = (GridView) phone.find(R.id.frag_index_options_gv);
        phone.waitFor("badge " + count, () -> {
            // Grid child 6's badge must be visible and show the server's order count for uid 1.
            TextView badge = grid.getChildAt(6).findViewById(R.id.adapter_index_options_tips_tv);
            return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
        });
        assertTrue(Integer.parseInt(count) > 0);
    }

    @Test
    public void doctorMeHeaderRowsAndOrderTabs() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        // The server profile of uid 1, compared with the header the Me tab fills in.
        JSONObject me = JSON.parseObject(Phone.call("getUtelByUid", "uid", "1")).getJSONObject("data");
        phone.click(R.id.main_bot_op_me_lay);
        phone.waitFor("header", () -> me.getString("name").equals(text(phone, R.id.frag_me_user_name_tv)));
        assertEquals(me.getString("jigou"), text(phone, R.id.frag_me_user_hospital_tv));
        assertEquals(me.getString("utitle"), text(phone, R.id.frag_me_user_zhicheng_tv));
        // The first nine rows open screens[i], and the last four all open the order list.
        int[] rows = {R.id.frag_me_user_iv, R.id.frag_me_wallet_lay, R.id.frag_me_prescription_lay, R.id.frag_me_location_lay,
                R.id.frag_me_honor_lay, R.id.frag_me_patient_lay, R.id.frag_me_address_lay, R.id.frag_me_service_lay,
                R.id.frag_me_setting_iv, R.id.frag_me_order_all_tv, R.id.frag_me_order_no_pay_lay,
                R.id.frag_me_order_trans_lay, R.id.frag_me_order_finish_lay};
        Class<? extends Activity>[] screens = new Class[]{ActivityUserInfo.class, ActivityMyWalletNew.class,
                ActivityPrescriptionList.class, ActivityZuozhen.class, ActivityMyHonor.class, ActivityPatientList.class,
                ActivityReceiveAddressList.class, ActivityServiceSetting.class, ActivitySetting.class};
        for (int i = 0; i < rows.length; i++) {
            phone.waitForScreen(MainActivity.class);
            phone.click(rows[i]);
            if (i < screens.length) {
                phone.waitForScreen(screens[i]);
            } else {
                phone.waitForScreen(ActivityOrderList.class);
                // Order rows select pager tab i - 9: the all-orders row at i = 9 gives tab 0, and
                // the last row at i = 12 gives tab 3.
                assertEquals(i - screens.length, ((ViewPager) phone.find(R.id.frag_order_vp)).getCurrentItem());
            }
            phone.back();
        }
    }

    @Test
    public void anUnverifiedDoctorGetsTheVerificationDialogSaveForTheEncyclopedia() {
        // Builds a new 11-digit number from the clock: 139 followed by the last eight digits of
        // the current millisecond count, so each run registers a fresh doctor.
        String tel = "139" + String.format("%08d", System.currentTimeMillis() % 100000000);
        Phone.call("regist", "tel", tel, "pass", Phone.PASS, "type", "2", "invite", "");
        // Name, title and institution are filled in, so MainActivity does not send this doctor to
        // the profile screen as it does a doctor with no title.
        Phone.call("updateUserById", "tel", tel, "name", "新医生", "utitle", "医师", "jigou", "新医馆");
        Phone phone = Phone.home(tel);
        // The encyclopedia opens without the verification check.
        phone.tap("中医百科");
        phone.waitForScreen(ActivityShowWeb.class);
        phone.back();
        // Each gated entry shows the same dialog and leaves MainActivity on top; after the loop,
        // the dialog's OK button leads to verification.
        for (String entry : new String[]{"我的医馆", "我的钱包", "我的荣誉"}) {
            phone.tap(entry);
            assertEquals("您还未认证，认证通过后才能使用此功能", dialogMessage());
            assertTrue(phone.top() instanceof MainActivity);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.waitForScreen(ActivityAuthentication.class);
        phone.back();
        // The bottom order tab and the Me tab's wallet row carry the same check.
        phone.click(R.id.main_bot_op_order_lay);
        assertEquals("您还未认证，认证通过后才能使用此功能", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_wallet_lay);
        assertEquals("您还未认证，认证通过后才能使用此功能", dialogMessage());
        assertTrue(phone.top() instanceof MainActivity);
    }

    /** The texts the clinic timetable shows in one slot (week-major: Monday AM, PM, night, Tuesday...). */
    static List<String> slot(Phone phone, int position) {
        List<String> out = new ArrayList<>();
        View cell = ((GridView) phone.find(R.id.acti_zuozhen_content_gv)).getChildAt(position);
        // Only visible texts are collected, so an unset slot yields just its placeholder and a set
        // slot its time and place name.
        for (int id : new int[]{R.id.adapter_zuozhen_item_null_tv, R.id.adapter_zuozhen_item_time_tv, R.id.adapter_zuozhen_item_name_tv}) {
            TextView tv = cell.findViewById(id);
            if (tv.getVisibility() == View.VISIBLE) {
                out.add(tv.getText().toString());
            }
        }
        return out;
    }

    static void openSlot(Phone phone, int position) {
        // Waiting for the timetable first lets a previous step finish returning to it before the
        // click.
        phone.waitForScreen(ActivityZuozhen.class);
        ((GridView) phone.find(R.id.acti_zuozhen_content_gv)).getChildAt(position).performClick();
        phone.settle();
        phone.waitForScreen(ActivityZuozhenAddressList.class);
    }

    static void confirm(Phone phone, String message) {
        // Waits for a showing dialog with exactly this message, then presses OK and settles so the
        // screen acts on the press.
        phone.waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && message.equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    @Test
    public void clinicTimetableAssignEditClearAndDeleteAddress() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.tap("坐诊信息");
        // Position 7 is Wednesday afternoon in week-major order: 0 to 2 are Monday, 3 to 5
        // Tuesday, and 6 Wednesday morning.
        openSlot(phone, 7);
        phone.tap("添加");
        phone.waitForScreen(ActivityZuozhenAddressEdit.class);
        phone.type(R.id.acti_zuozhen_address_edit_name_ev, "城西门诊");
        phone.type(R.id.acti_zuozhen_address_edit_phone_ev, "057188886666");
        phone.type(R.id.acti_zuozhen_address_edit_address_ev, "文一路1号");
        phone.click(R.id.acti_zuozhen_address_edit_time_tv);
        // The time field opens a popup whose confirm button keeps the preset times, which for this
        // afternoon slot are 14:30~18:00.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.butt_sure).performClick();
        assertEquals("14:30~18:00", text(phone, R.id.acti_zuozhen_address_edit_time_tv));
        phone.click(R.id.acti_zuozhen_address_edit_submit_tv);
        confirm(phone, "添加成功");
        phone.waitForScreen(ActivityZuozhenAddressList.class);
        phone.waitForText("城西门诊");
        // Tapping an address in the list assigns it to the slot and returns to the timetable.
        phone.tap("城西门诊");
        phone.waitForScreen(ActivityZuozhen.class);
        phone.waitFor("the slot", () -> slot(phone, 7).equals(List.of("14:30~18:00", "城西门诊")));

        openSlot(phone, 7);
        phone.waitForText("城西门诊");
        phone.tap("修改");
        phone.waitForScreen(ActivityZuozhenAddressEdit.class);
        assertEquals("文一路1号", text(phone, R.id.acti_zuozhen_address_edit_address_ev));
        phone.type(R.id.acti_zuozhen_address_edit_name_ev, "城西总院");
        phone.click(R.id.acti_zuozhen_address_edit_submit_tv);
        confirm(phone, "修改成功");
        phone.waitForText("城西总院");
        // After its confirm dialog, this clears the slot so only the placeholder remains.
        phone.tap("设为不坐诊");
        confirm(phone, "暂无坐诊？");
        phone.waitForScreen(ActivityZuozhen.class);
        phone.waitFor("the slot cleared", () -> slot(phone, 7).equals(List.of("未设置")));

        openSlot(phone, 7);
        phone.waitForText("城西总院");
        phone.tap("城西总院");
        phone.waitForScreen(ActivityZuozhen.class);
        phone.waitFor("the slot", () -> slot(phone, 7).equals(List.of("14:30~18:00", "城西总院")));
        // The address is deleted through another slot's list (slot 0). Deleting it removes its
        // visits too, so slot 7 also goes back to unset.
        openSlot(phone, 0);
        phone.waitForText("城西总院");
        phone.tap("删除");
        confirm(phone, "删除该地址，会把相应的坐诊信息一并删除，确定删除该地址？");
        phone.waitFor("the address gone", () -> !phone.shows("城西总院"));
        phone.back();
        phone.waitForScreen(ActivityZuozhen.class);
        phone.waitFor("the slot cleared", () -> slot(phone, 7).equals(List.of("未设置")));
    }

    /** The doctor's own page, from the home grid. */
    static Phone ownPage() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.tap("我的医馆");
        phone.waitForScreen(ActivityDoctorIndexNew.class);
        // The page's fields arrive from the server after the screen opens, so an empty name means
        // the page has not loaded yet.
        phone.waitFor("the doctor", () -> !text(phone, R.id.act_doctor_index_name_tv).isEmpty());
        return phone;
    }

    @Test
    public void clinicCalendarMarksVisitDaysAndShowsTheirVisits() {
        // Adds an address and two visits for uid 1 directly on the server, so the calendar has a
        // marked day to show; the finally block removes the address again.
        String vid = data(Phone.call("addVisitAddressByUid", "uid", "1", "vname", "日历门诊", "vtel", "057100001111",
                "vaddress", "湖墅路8号", "timeslot", "08:30~12:00"));
        // Two rows share one week value and differ in vtime, which is why the marked day lists two
        // visits below.
        Phone.call("addVisitByUid", "uid", "1", "week", "2", "vtime", "2", "v_addre_id", vid);
        Phone.call("addVisitByUid", "uid", "1", "week", "2", "vtime", "0", "v_addre_id", vid);
        try {
            Phone phone = ownPage();
            assertTrue(phone.describe(), phone.shows("湖墅路8号"));
            phone.tap("更多");
            ActivityZuozhenMore more = phone.waitForScreen(ActivityZuozhenMore.class);
            // Finds the first Tuesday of the current month by stepping a day at a time from the
            // 1st. If the 1st is a Thursday, this stops on the 6th.
            Calendar day = Calendar.getInstance();
            day.set(Calendar.DAY_OF_MONTH, 1);
            while (day.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY) {
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            TextView tuesday = dayCell(more, day);
            // A day with visits shows its number with a mark on a second line, while the next day,
            // with no visits, shows only its number.
            phone.waitFor("the marks", () -> tuesday.getText().toString().equals(day.get(Calendar.DAY_OF_MONTH) + "\n诊"));
            day.add(Calendar.DAY_OF_MONTH, 1);
            TextView wednesday = dayCell(more, day);
            assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), wednesday.getText().toString());
            tuesday.performClick();
            phone.settle();
            RecyclerView visits = (RecyclerView) phone.find(R.id.recyclerView);
            // Clicking a day fills the list below the calendar with that day's visits: two for
            // Tuesday and none for Wednesday.
            assertEquals(2, visits.getAdapter().getItemCount());
            assertTrue(phone.shows("湖墅路8号"));
            wednesday.performClick();
            phone.settle();
            assertEquals(0, visits.getAdapter().getItemCount());
            phone.click(R.id.acti_zuozhen_more_share_iv);
            // Sharing needs the WeChat app, which the test device does not have, so only the toast
            // is checked.
            assertEquals("请先安装最新版微信APP", ShadowToast.getTextOfLatestToast());
        } finally {
            // Runs whether or not the checks passed, so the added address does not stay on the
            // server.
            Phone.call("devisit", "vid", vid);
        }
    }

    static TextView dayCell(Activity screen, Calendar day) {
        ArrayList<View> found = new ArrayList<>();
        // Day cells carry their date in yyyyMMdd form as content description, and the first match
        // is taken.
        screen.findViewById(R.id.calendarView).findViewsWithText(found,
                new SimpleDateFormat("yyyyMMdd").format(day.getTime()), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (TextView) found.get(0);
    }

    @Test
    public void doctorPageShowsInfoAndArticlesAndOffersPublishing() {
        Phone phone = ownPage();
        JSONObject me = JSON.parseObject(Phone.call("getUtelByUid", "uid", "1")).getJSONObject("data");
        assertEquals(me.getString("name"), text(phone, R.id.act_doctor_index_name_tv));
        assertEquals(me.getString("utitle"), text(phone, R.id.act_doctor_index_position_tv));
        assertEquals(me.getString("jigou"), text(phone, R.id.act_doctor_index_hospital_tv));
        assertEquals(me.getString("ugoodat"), text(phone, R.id.act_doctor_index_desc_goodat_tv));
        phone.tap("最新文章");
        phone.waitForText("春季养肝小常识");
        phone.tap("春季养肝小常识");
        phone.waitForScreen(ActivityShowWeb.class);
        assertTrue(phone.shows("春季养肝小常识"));
        // Opening an article loads the server's article page for that article's id.
        assertEquals(Phone.server() + "/index.php/Home/Web/article/id/1", loadedUrl(phone));
        phone.back();
        phone.waitForScreen(ActivityDoctorIndexNew.class);
        phone.tap("发表文章");
        phone.waitForScreen(ActivitySendArticle.class);
    }

    @Test
    public void aPatientFollowsAndUnfollowsADoctor() {
        // The follow state is read from the server first, so the test works from whatever state
        // earlier runs left.
        boolean following = data(Phone.call("checkFollow", "uid", "2", "doc_uid", "1")).equals("已关注");
        Phone phone = Phone.home(Phone.PATIENT_TEL);
        phone.click(R.id.header_frag_pat_index_normal_doc_lay);
        phone.waitForText("张仲华");
        phone.tap("张仲华");
        phone.waitForScreen(ActivityDoctorIndexNew.class);
        phone.waitForText(following ? "已关注" : "关注");
        // The first click flips the state and the second flips it back, so the account ends as it
        // began. Each time the label and the server must agree.
        for (boolean now : new boolean[]{!following, following}) {
            phone.click(R.id.title_bar_right_tv);
            phone.waitForText(now ? "已关注" : "关注");
            assertEquals(now, data(Phone.call("checkFollow", "uid", "2", "doc_uid", "1")).equals("已关注"));
        }
    }

    static JSONObject wallet() {
        // Balance fields of uid 1 (rest, today and total) as the server returns them.
        return JSON.parseObject(Phone.call("getUserMoney", "uid", "1")).getJSONObject("data");
    }

    static Phone withdrawScreen() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.tap("我的钱包");
        phone.waitForScreen(ActivityMyWalletNew.class);
        return phone;
    }

    @Test
    public void walletShowsMoneyAndRecordsAndAWithdrawalRefreshesThem() {
        JSONObject before = wallet();
        Phone phone = withdrawScreen();
        // The balance is compared as the server's own string, with no number formatting by the
        // test.
        phone.waitFor("the balance", () -> text(phone, R.id.acti_my_wallet_yue_tv).equals(before.getString("rest")));
        assertEquals(before.getString("today"), text(phone, R.id.acti_my_wallet_today_tv));
        assertEquals(before.getString("total"), text(phone, R.id.acti_my_wallet_total_tv));
        phone.waitForText("诊费收入");
        phone.click(R.id.acti_my_wallet_withdraw_tv);
        phone.waitForScreen(ActivityWithdraw.class);
        // The amount hint names the current balance as the withdrawal limit.
        phone.waitFor("the limit", () -> ("可提现" + before.getString("rest") + "元").equals(
                String.valueOf(((TextView) phone.find(R.id.acti_withdraw_money_ev)).getHint())));
        // Chooses the bank option, which needs a name, an account number and a bank name.
        phone.click(R.id.acti_withdraw_plat_bank_lay);
        phone.type(R.id.acti_withdraw_name_ev, "张仲华");
        phone.type(R.id.acti_withdraw_number_ev, "6222000011112222");
        phone.type(R.id.acti_withdraw_bank_name_ev, "招商银行");
        phone.type(R.id.acti_withdraw_money_ev, "100");
        phone.click(R.id.acti_withdraw_submit_tv);
        confirm(phone, "提交成功");
        phone.waitForScreen(ActivityMyWalletNew.class);
        // Expected balance after withdrawing 100, kept to two decimals: a rest of 860.00 would
        // give 760.00.
        String rest = new BigDecimal(before.getString("rest")).subtract(new BigDecimal(100)).setScale(2).toPlainString();
        phone.waitFor("the new balance", () -> text(phone, R.id.acti_my_wallet_yue_tv).equals(rest));
        assertEquals(rest, wallet().getString("rest"));
        // The records tab lists the withdrawal with its bank name and account number and -100.00.
        phone.click(R.id.acti_my_wallet_withdraw_lay);
        phone.waitForText("招商银行 6222000011112222");
        assertTrue(phone.shows("-100.00"));
    }

    @Test
    public void withdrawalChecksInOrder() {
        String rest = wallet().getString("rest");
        Phone phone = withdrawScreen();
        phone.click(R.id.acti_my_wallet_withdraw_tv);
        phone.waitForScreen(ActivityWithdraw.class);
        phone.waitFor("the limit", () -> String.valueOf(((TextView) phone.find(R.id.acti_withdraw_money_ev)).getHint()).contains(rest));
        // The all-amount button copies the full balance into the amount field.
        phone.click(R.id.acti_withdraw_all_tv);
        assertEquals(rest, text(phone, R.id.acti_withdraw_money_ev));
        phone.click(R.id.acti_withdraw_plat_bank_lay);
        // Each row holds name, account, bank, expected toast and an optional amount. The fields
        // are refilled each round, so every row fails on the next rule in order: name, account,
        // bank, an amount above the balance (100000), then an amount below 100 (99.5).
        String[][] steps = {{"", "", "", "请输入姓名"}, {"张仲华", "", "", "请输入账号"},
                {"张仲华", "6222", "", "请输入开户行"}, {"张仲华", "6222", "工商银行", "可提现金额为" + rest + "元", "100000"},
                {"张仲华", "6222", "工商银行", "提现金额不能小于100", "99.5"}};
        for (String[] step : steps) {
            phone.type(R.id.acti_withdraw_name_ev, step[0]);
            phone.type(R.id.acti_withdraw_number_ev, step[1]);
            phone.type(R.id.acti_withdraw_bank_name_ev, step[2]);
            // Rows without a fifth value leave the amount field as it is, which for the first
            // three rows is the full balance.
            if (step.length > 4) {
                phone.type(R.id.acti_withdraw_money_ev, step[4]);
            }
            phone.click(R.id.acti_withdraw_submit_tv);
            assertEquals(step[3], ShadowToast.getTextOfLatestToast());
        }
        // With Alipay chosen an empty bank name passes, so the amount of 50 reaches the minimum
        // check.
        phone.click(R.id.acti_withdraw_plat_alipay_lay);
        phone.type(R.id.acti_withdraw_bank_name_ev, "");
        phone.type(R.id.acti_withdraw_money_ev, "50");
        phone.click(R.id.acti_withdraw_submit_tv);
        assertEquals("提现金额不能小于100", ShadowToast.getTextOfLatestToast());
        // No step reached a successful submit, so the balance is unchanged.
        assertEquals(rest, wallet().getString("rest"));
    }

    /** Ends every screen of that phone (the user leaves the app), so another user can start it. */
    static void close(Phone phone) {
        // Finishes the top screen and settles, repeating until no screen is left.
        while (phone.top() != null) {
            phone.top().finish();
            phone.settle();
        }
    }

    static File[] pictures(int count) throws IOException {
        File[] files = new File[count];
        for (int i = 0; i < count; i++) {
            // Each file holds a few bytes whose last byte is its index, so no two files have the
            // same content.
            files[i] = File.createTempFile("pic" + i, ".png");
            Files.write(files[i].toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', (byte) i});
        }
        return files;
    }

    @Test
    public void chatPatientConsultsAndDoctorAnswersWithTextAndPicture() throws Exception {
        // 21 older messages between uid 2 and doctor 1 make the history longer than one page of
        // 20.
        for (int i = 1; i <= 21; i++) {
            Phone.call("addPatientChat", "p_uid", "2", "d_uid", "1", "p_who", "1", "p_ctx", "旧消息" + i);
        }
        Phone patient = Phone.home(Phone.PATIENT_TEL);
        patient.click(R.id.header_frag_pat_index_normal_doc_lay);
        patient.waitForText("张仲华");
        patient.tap("张仲华");
        patient.waitForScreen(ActivityDoctorIndexNew.class);
        patient.waitFor("the doctor's page", () -> "张仲华".equals(text(patient, R.id.act_doctor_index_name_tv)));
        patient.tap("在线咨询");
        patient.waitForScreen(ActivityChat.class);
        assertTrue(text(patient, R.id.acti_chat_tips_tv).startsWith("您正在咨询张仲华"));
        // Sending with an empty field only gives a toast.
        patient.click(R.id.acti_chat_send_tv);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        patient.type(R.id.acti_chat_send_ev, "医生您好，我最近失眠");
        patient.click(R.id.acti_chat_send_tv);
        patient.waitFor("sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        patient.waitForText("医生您好，我最近失眠");
        // Ends the patient's screens so the doctor can start the app within the same test.
        close(patient);

        Phone doctor = Phone.home(Phone.DOCTOR_TEL);
        doctor.tap("我的患者");
        doctor.waitForScreen(ActivityChatList.class);
        doctor.waitForText("医生您好，我最近失眠");
        // A key that matches no patient hides the new message, and the patient's name brings it
        // back.
        for (String key : new String[]{"没有这个人", "李明"}) {
            doctor.click(R.id.lay_search_view_key_tv);
            doctor.type(R.id.lay_search_view_key_ev, key);
            doctor.click(R.id.lay_search_view_search_tv);
            doctor.waitFor("search " + key, () -> doctor.shows("医生您好，我最近失眠") == key.equals("李明"));
        }
        doctor.tap("医生您好，我最近失眠");
        doctor.waitForScreen(ActivityChat.class);
        assertEquals("the doctor of the chat is the user", "1", doctor.top().getIntent().getStringExtra("doctorId"));
        assertTrue(doctor.shows("李明"));
        ListView messages = (ListView) doctor.find(R.id.acti_chat_content_lv);
        // The chat opens on the newest 20 messages, so the message just sent is there but the
        // older ones are not.
        doctor.waitFor("a page", () -> messages.getCount() == 20);
        doctor.waitForText("医生您好，我最近失眠");
        // Selecting a row near the top loads the page before, which puts 旧消息1 at position 0.
        messages.setSelection(1);
        doctor.waitFor("the page before", () -> messages.getCount() > 20);
        assertEquals("旧消息1", ((ChatContent) messages.getItemAtPosition(0)).getP_ctx());
        doctor.type(R.id.acti_chat_send_ev, "请早睡，少饮茶");
        doctor.click(R.id.acti_chat_send_tv);
        // An emptied input field marks the text send as done.
        doctor.waitFor("sent", () -> text(doctor, R.id.acti_chat_send_ev).isEmpty());
        doctor.waitForText("请早睡，少饮茶");
        doctor.click(R.id.acti_chat_send_iv);
        doctor.tap("相册");
        // The picture button's album choice opens the picker, which the phone answers with one
        // file.
        doctor.pick(pictures(1));
        // The last message must carry a picture path, and its row must show the right-side picture
        // view.
        doctor.waitFor("the picture", () -> {
            Object last = messages.getItemAtPosition(messages.getCount() - 1);
            return !((ChatContent) last).getP_pic().isEmpty();
        });
        View row = messages.getChildAt(messages.getChildCount() - 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.adapter_chat_msg_right_pic_iv).getVisibility());
    }

    /** Taps the picture grid's cell at that position (the last one adds pictures). */
    static void cell(Phone phone, int position) {
        RecyclerView grid = (RecyclerView) phone.find(R.id.acti_send_circle_add_rv);
        // Only a cell that is laid out has a holder at that adapter position.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        phone.settle();
    }

    static void addPictures(Phone phone, int position, int count) throws IOException {
        cell(phone, position);
        phone.tap("相册");
        // Picks the given files through the album choice, then settles so the grid updates.
        phone.pick(pictures(count));
        phone.settle();
    }

    @Test
    public void publishAnArticleWithUpToNinePictures() throws Exception {
        Phone phone = ownPage();
        phone.tap("发表文章");
        phone.waitForScreen(ActivitySendArticle.class);
        RecyclerView grid = (RecyclerView) phone.find(R.id.acti_send_circle_add_rv);
        // Four pictures plus the trailing add cell make five items, and deleting position 1 leaves
        // four.
        addPictures(phone, 0, 4);
        assertEquals(5, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.adapter_image_selector_result_delete_tv).performClick();
        phone.settle();
        assertEquals(4, grid.getAdapter().getItemCount());
        // Position 3 is now the add cell. Three kept pictures plus eight picked would be eleven,
        // yet the grid holds nine items and the article nine pictures, so pictures stop at nine
        // and no add cell is left.
        addPictures(phone, 3, 8);
        assertEquals(9, grid.getAdapter().getItemCount());
        // A unique text lets the newest-article lookup and the patient's list find this post.
        String content = "秋季润燥" + System.nanoTime();
        phone.type(R.id.acti_send_circle_content_ev, content);
        phone.click(R.id.acti_send_circle_send_tv);
        confirm(phone, "提交成功");
        phone.waitForScreen(ActivityDoctorIndexNew.class);
        JSONObject article = JSON.parseObject(Phone.call("getTopNewsList", "p", "1", "psize", "10"))
                .getJSONArray("data").getJSONObject(0);
        assertEquals(content, article.getString("content"));
        // The article's pics field holds the picture paths joined by semicolons.
        assertEquals(9, article.getString("pics").split(";").length);
        phone.back();
        phone.waitForScreen(MainActivity.class);
        phone.tap("我的医馆");
        phone.waitForScreen(ActivityDoctorIndexNew.class);
        phone.tap("最新文章");
        phone.waitForText(content);
        close(phone);
        Phone patient = Phone.home(Phone.PATIENT_TEL);
        // The patient's middle tab lists the new article as well.
        patient.click(R.id.main_bot_op_order_lay);
        patient.waitForText(content);
    }

    @Test
    public void imageViewerPagesAndClosesOnTap() throws Exception {
        Phone phone = ownPage();
        phone.tap("发表文章");
        phone.waitForScreen(ActivitySendArticle.class);
        // Opening cell 1 of three pictures starts the viewer on the second picture: the counter
        // reads index + 1 over the count.
        addPictures(phone, 0, 3);
        cell(phone, 1);
        phone.waitForScreen(MultiImgShowActivity.class);
        assertEquals("2/3", text(phone, R.id.showimg_text));
        ViewPager pager = (ViewPager) phone.find(R.id.show_img_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Changing the page without animation updates the counter at once, to 3/3.
        pager.setCurrentItem(2, false);
        assertEquals("3/3", text(phone, R.id.showimg_text));
        View page = pager.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a single tap on the page, which
        // closes the viewer.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        phone.settle();
        phone.waitForScreen(ActivitySendArticle.class);
    }

    @Test
    public void clinicAddressChecksInOrderAndTheSlotsDefaultTimes() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.tap("坐诊信息");
        openSlot(phone, 2);
        phone.tap("添加");
        phone.waitForScreen(ActivityZuozhenAddressEdit.class);
        // Fields are checked in order: a blank name, a 7-digit phone (8 digits pass), then a blank
        // address.
        String[][] steps = {{" ", "", "", "请输入姓名"}, {"夜诊", "1234567", "", "请输入正确的联系电话"},
                {"夜诊", "12345678", " ", "请输入详细地址"}};
        for (String[] step : steps) {
            phone.type(R.id.acti_zuozhen_address_edit_name_ev, step[0]);
            phone.type(R.id.acti_zuozhen_address_edit_phone_ev, step[1]);
            phone.type(R.id.acti_zuozhen_address_edit_address_ev, step[2]);
            phone.click(R.id.acti_zuozhen_address_edit_submit_tv);
            assertEquals(step[3], ShadowToast.getTextOfLatestToast());
        }
        phone.click(R.id.acti_zuozhen_address_edit_time_tv);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.butt_sure).performClick();
        // Slot 2 is Monday night, so the preset is the evening range.
        assertEquals("19:00~22:00", text(phone, R.id.acti_zuozhen_address_edit_time_tv));
        // Text typed into the time field seeds the picker, so 07:05~09:40 opens the end picker on
        // 9:40.
        phone.type(R.id.acti_zuozhen_address_edit_time_tv, "07:05~09:40");
        phone.click(R.id.acti_zuozhen_address_edit_time_tv);
        TimePicker end = pop.getContentView().findViewById(R.id.t_pm);
        assertEquals(9, end.getHour());
        assertEquals(40, end.getMinute());
    }
}
