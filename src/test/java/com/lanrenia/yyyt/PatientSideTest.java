/*
 * Exercises the patient side of the app against a live server: the home screen's banner, doctor
 * entries and article feed, the article tab, the Me tab's entries and order tabs, the
 * followed-doctor list with paging and unfollow, doctor search, and web pages. Each test seeds its
 * own data with Phone.call, starts the app through start or launch, and compares screens and
 * WebView URLs with what was seeded. The followed-doctor test uses a fresh patient from
 * newPatient, so its follow list starts empty and its page counts are exact. sTel is shared by all
 * tests and is only incremented, so every number registered in one run is different.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lanrenia.yyyt.activity.ActivityFeedBack;
import com.lanrenia.yyyt.activity.ActivityDoctorIndexNew;
import com.lanrenia.yyyt.activity.ActivityLogin;
import com.lanrenia.yyyt.activity.ActivityOrderList;
import com.lanrenia.yyyt.activity.ActivityPatientList;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressList;
import com.lanrenia.yyyt.activity.ActivityRegister;
import com.lanrenia.yyyt.activity.ActivitySearch;
import com.lanrenia.yyyt.activity.ActivitySearchResult;
import com.lanrenia.yyyt.activity.ActivitySetting;
import com.lanrenia.yyyt.activity.ActivityShowWeb;
import com.lanrenia.yyyt.activity.ActivityUserInfo;
import com.lanrenia.yyyt.activity.MainActivity;
import com.lanrenia.yyyt.activity.patient.ActivityDoctorList;
import com.lanrenia.yyyt.activity.patient.ActivityMyComment;
import com.lanrenia.yyyt.activity.patient.Activity_fu_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The patient side: home, the 讲堂 tab, Me, the doctor lists, doctor search and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class PatientSideTest {

    /**
     * Path under the server root that every web page asserted here is loaded from.
     */
    private static final String WEB = "/index.php/Home/Web/";
    /**
     * Seed for generated phone numbers, from 0 to 999999. Seven digits hold it plus every
     * increment, so each number stays eleven digits.
     */
    private static int sTel = (int) (System.nanoTime() % 1000000);

    /** A new patient of this class (its own follow state); returns its uid. */
    private static String newPatient() {
        // For example, if sTel was 41, it becomes 42 and the number is 13960000042.
        String tel = "1396" + String.format("%07d", ++sTel);
        String body = Phone.call("regist", "tel", tel, "pass", Phone.PASS, "type", "1", "invite", "");
        // Leaves the new patient logged in, so a following start(null) opens the app as this
        // patient.
        Phone.loggedIn(tel, Phone.PASS);
        return JSON.parseObject(body).getJSONObject("data").getString("uid");
    }

    /** Logs in, starts the app and waits for the patient's main screen. */
    private static Phone start(String tel) {
        if (tel != null) {
            Phone.loggedIn(tel, Phone.PASS);
        }
        Phone phone = new Phone().launch();
        phone.waitForScreen(MainActivity.class);
        return phone;
    }

    /** The shown view with that id (two tabs of one screen hold the same ids). */
    private static View shown(View v, int id) {
        // A hidden view hides its whole subtree, so it returns null at once. A visible view with
        // the id is returned before its children are searched; otherwise the children are searched
        // depth-first and the first hit wins.
        if (v.getVisibility() != View.VISIBLE || v.getId() == id) {
            return v.getVisibility() == View.VISIBLE ? v : null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row or button that shows that text once it shows. */
    private static void tap(Phone phone, String shown) {
        phone.waitForText(shown);
        phone.tap(shown);
    }


    private static String loadedUrl(Activity web, int id) {
        return shadowOf((WebView) web.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void homeShowsBannerArticlesAndOpensDoctorLists() {
        String title = "讲堂首页" + System.nanoTime();
        // The server answers the new article's id in "data", and the article page URL asserted
        // below is built from it.
        String aid = JSON.parseObject(Phone.call("addArticle", "uid", "1", "title", title, "content", "少食生冷", "pics", ""))
                .getString("data");
        Phone phone = start(Phone.PATIENT_TEL);
        ViewPager pages = (ViewPager) ((ViewGroup) phone.find(R.id.frag_index_banner)).getChildAt(0);
        // The banner's ViewPager is the first child of the banner container. Waiting for at least
        // two pages shows the banner data has arrived.
        phone.waitFor("banner", () -> pages.getAdapter() != null && pages.getAdapter().getCount() >= 2);
        tap(phone, "找医生");
        phone.waitForScreen(ActivityDoctorList.class);
        // The doctor entry opens the doctor list with its doctors tab marked; the following entry
        // opens the same screen with the follow tab marked.
        assertTrue(phone.find(R.id.acti_doctor_list_nav_doc_dv).getVisibility() == View.VISIBLE);
        phone.waitForText("张仲华");
        phone.back();
        tap(phone, "我的关注");
        phone.waitForScreen(ActivityDoctorList.class);
        assertTrue(phone.find(R.id.acti_doctor_list_nav_focus_dv).getVisibility() == View.VISIBLE);
        phone.back();
        ListView feed = (ListView) phone.find(R.id.frag_pat_index_lv);
        phone.waitFor(title, () -> {
            // Selection is reapplied on every poll, because the feed may load after the first try
            // and reset its position.
            feed.setSelection(1); // the first article, under the banner and the doctor entries
            return Phone.frame() && phone.shows(title);
        });
        assertTrue(phone.describe(), phone.shows("张仲华") && phone.shows("少食生冷"));
        tap(phone, title);
        ActivityShowWeb web = phone.waitForScreen(ActivityShowWeb.class);
        assertEquals(Phone.server() + WEB + "article/id/" + aid, loadedUrl(web, R.id.acti_base_web_wv));
        assertTrue(phone.shows(title));
    }

    @Test
    public void newsTabListsArticlesAndOpensOne() {
        String title = "讲堂文章" + System.nanoTime();
        String aid = JSON.parseObject(Phone.call("addArticle", "uid", "1", "title", title, "content", "早睡早起", "pics", ""))
                .getString("data");
        Phone phone = start(Phone.PATIENT_TEL);
        phone.click(R.id.main_bot_op_order_lay);
        assertTrue(phone.shows("讲堂"));
        tap(phone, title);
        ActivityShowWeb web = phone.waitForScreen(ActivityShowWeb.class);
        assertEquals(Phone.server() + WEB + "article/id/" + aid, loadedUrl(web, R.id.acti_base_web_wv));
    }

    @Test
    public void meShowsTheUserAndOpensEachEntry() {
        String unpaid = "未付款" + System.nanoTime();
        // An unpaid order with a unique reason, so the comment list can be shown not to include
        // it.
        Phone.call("addOrder", "uid", "1", "herbs", "[{\"herbId\":\"1\",\"herbWeight\":\"6\",\"herbUses\":\"\"}]",
                "count", "1", "frequency", "一日一次", "taketype", "内服", "reason", unpaid, "money", "50", "remark", "",
                "patientId", "1", "addressId", "1");
        Phone phone = start(Phone.PATIENT_TEL);
        phone.click(R.id.main_bot_op_me_lay);
        phone.waitForText("李明");
        // Each entry text paired with the screen it must open; back returns to the Me tab before
        // the next tap.
        Object[][] entries = {{"李明", ActivityUserInfo.class}, {"就诊人", ActivityPatientList.class},
                {"收货地址", ActivityReceiveAddressList.class}, {"设置", ActivitySetting.class},
                {"意见反馈", ActivityFeedBack.class}};
        for (Object[] e : entries) {
            tap(phone, (String) e[0]);
            phone.waitForScreen((Class<? extends Activity>) e[1]);
            phone.back();
        }
        String[] orders = {"全部订单 >", "待付款", "待收货", "已完成"};
        for (int i = 0; i < orders.length; i++) {
            tap(phone, orders[i]);
            ActivityOrderList list = phone.waitForScreen(ActivityOrderList.class);
            // The order entries open the same screen on pager tabs 0 to 3 in this array's order,
            // so an entry's index is the tab it must select.
            assertEquals(orders[i], i, ((ViewPager) list.findViewById(R.id.frag_order_vp)).getCurrentItem());
            phone.back();
        }
        tap(phone, "我的评价");
        phone.waitForScreen(ActivityMyComment.class);
        RecyclerView rv = (RecyclerView) phone.find(R.id.frag_order_list_rv);
        phone.waitFor("signed orders", () -> rv.getAdapter().getItemCount() > 0 && Phone.frame());
        assertFalse(phone.shows(unpaid)); // the newest order of this patient, unpaid, is not listed
        // A one-element array holds the scroll position because the lambda can capture only
        // effectively final locals.
        int[] at = {0};
        phone.waitFor("the signed order", () -> {
            // Each poll scrolls one row further and wraps around by the item count; with 3 rows it
            // visits 0, 1, 2, 0, until the known signed order's text shows.
            rv.scrollToPosition(at[0]++ % rv.getAdapter().getItemCount());
            return Phone.frame() && phone.shows("心悸失眠，多梦易醒");
        });
    }

    @Test
    public void doctorListsPageAndUnfollowRemovesTheRow() {
        String uid = newPatient();
        // Ten rows make a page, so twelve follows make two pages.
        for (int i = 0; i < 11; i++) { // 11 more doctors followed before the seeded one: two pages of 10
            String doc = JSON.parseObject(Phone.call("regist", "tel", "1397" + String.format("%07d", ++sTel), "pass", Phone.PASS,
                    "type", "2", "invite", "")).getJSONObject("data").getString("uid");
            Phone.call("followDoctor", "uid", uid, "doc_uid", doc);
        }
        // The seeded doctor is followed last and is expected as the first row, so the list shows
        // the newest follow first.
        Phone.call("followDoctor", "uid", uid, "doc_uid", "1");
        Phone phone = start(null);
        tap(phone, "我的关注");
        phone.waitForScreen(ActivityDoctorList.class);
        // The screen's two tabs hold the same ids, so shown picks the visible follow list's
        // RecyclerView.
        RecyclerView rv = (RecyclerView) shown(phone.top().getWindow().getDecorView(), R.id.frag_doctor_list_rv);
        phone.waitFor("second page", () -> {
            // Every poll scrolls to the current last row to trigger the next page, until all 12
            // follows are loaded.
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            return Phone.frame() && rv.getAdapter().getItemCount() == 12;
        });
        rv.scrollToPosition(0);
        phone.waitFor("first row", () -> Phone.frame() && rv.getLayoutManager().findViewByPosition(0) != null);
        View row = rv.getLayoutManager().findViewByPosition(0);
        assertNotNull(Phone.withText(row, "张仲华"));
        row.findViewById(R.id.adapter_doctor_list_delete_iv).performClick();
        phone.waitFor("row removed", () -> rv.getAdapter().getItemCount() == 11 && !phone.shows("张仲华"));
        // Checks the server as well, so the unfollow is proven to have been stored and not only
        // removed from the adapter.
        assertFalse(Phone.call("getFollowListByUid", "uid", uid).contains("张仲华"));

        phone.click(R.id.acti_doctor_list_nav_doc_lay);
        tap(phone, "张仲华");
        ActivityDoctorIndexNew doctor = phone.waitForScreen(ActivityDoctorIndexNew.class);
        // The doctor page is opened with the seeded doctor's uid, "1", as its doctorId extra.
        assertEquals("1", doctor.getIntent().getStringExtra("doctorId"));
    }

    @Test
    public void searchListsMatchingDoctorsAndSearchesAgain() {
        Phone phone = start(Phone.PATIENT_TEL);
        tap(phone, "找医生");
        phone.waitForScreen(ActivityDoctorList.class);
        phone.click(R.id.acti_doctor_search_tv);
        phone.waitForScreen(ActivitySearch.class);
        phone.type(R.id.acti_search_search_ev, "仁心");
        phone.click(R.id.acti_search_search_tv);
        phone.waitForScreen(ActivitySearchResult.class);
        phone.waitForText("张仲华");

        // Tapping the shown key goes back to the search screen with the previous key still in the
        // field.
        phone.click(R.id.acti_search_key_tv);
        phone.waitForScreen(ActivitySearch.class);
        assertEquals("仁心", ((TextView) phone.find(R.id.acti_search_search_ev)).getText().toString());
        phone.type(R.id.acti_search_search_ev, "城东");
        phone.click(R.id.acti_search_search_tv);
        phone.waitForScreen(ActivitySearchResult.class);
        phone.waitFor("empty result", () -> !phone.shows("张仲华")
                && phone.find(R.id.view_list_null_lay).getVisibility() == View.VISIBLE);
        assertTrue(phone.shows("城东"));
    }

    @Test
    public void webPagesLoadFromTheConfiguredServer() {
        Phone phone = new Phone().launch();
        // With no login in place, a fresh launch stops at the login screen, which leads to
        // registration and its agreement page.
        phone.waitForScreen(ActivityLogin.class);
        phone.click(R.id.acti_login_register_tv);
        phone.waitForScreen(ActivityRegister.class);
        phone.click(R.id.agreement);
        Activity_fu_WebView agreement = phone.waitForScreen(Activity_fu_WebView.class);
        assertEquals(Phone.server() + WEB + "xieyi", loadedUrl(agreement, R.id.webview));

        Phone.loggedIn(Phone.PATIENT_TEL, Phone.PASS);
        phone = start(null);
        ViewPager pages = (ViewPager) ((ViewGroup) phone.find(R.id.frag_index_banner)).getChildAt(0);
        phone.waitFor("banner", () -> pages.getAdapter() != null && pages.getAdapter().getCount() >= 2);
        // Clicks the banner page now on screen; only the server prefix of its URL is checked.
        pages.getChildAt(pages.getCurrentItem()).performClick();
        phone.settle();
        ActivityShowWeb web = phone.waitForScreen(ActivityShowWeb.class);
        assertTrue(loadedUrl(web, R.id.acti_base_web_wv), loadedUrl(web, R.id.acti_base_web_wv).startsWith(Phone.server() + WEB));
    }
}
