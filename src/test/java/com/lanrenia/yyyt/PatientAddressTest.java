/*
 * Drives the doctor's Me tab through Robolectric against a live server: patient records and
 * receiving addresses are each added, found by search, edited and deleted, and both edit forms are
 * checked for the order in which they reject missing fields. Each test starts from the seeded
 * verified doctor via doctorOnMe, steps through screens with the Phone helper, and reads back what
 * the server stored through rows. Names carry the per-run RUN prefix, so searches and server
 * lookups match only rows this run created. The search, message and pickArea helpers wrap the
 * search bar, the latest alert dialog and the three-column area picker so the tests can poll for
 * them.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.lanrenia.yyyt.activity.ActivityPatientEdit;
import com.lanrenia.yyyt.activity.ActivityPatientList;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressEdit;
import com.lanrenia.yyyt.activity.ActivityReceiveAddressList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The doctor's patients and receiving addresses (Me tab), as a verified doctor uses them. */
@RunWith(RobolectricTestRunner.class)
public class PatientAddressTest {

    /** A name part unique to this run, so the shared server's other rows never match a search. */
    private static final String RUN = "R" + Long.toString(System.nanoTime() % 100000000L, 36);

    /** The seeded verified doctor at home, on the Me tab. */
    static Phone doctorOnMe() {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.click(R.id.main_bot_op_me_lay);
        return phone;
    }

    /**
     * Opens the search bar, types the key and submits. It then polls until the latest dialog, the
     * loading dialog the search shows, is no longer showing, so the list that follows holds only
     * matching rows.
     */
    static void search(Phone phone, String key) {
        phone.click(R.id.lay_search_view_key_tv);
        phone.type(R.id.lay_search_view_key_ev, key);
        phone.click(R.id.lay_search_view_search_tv);
        phone.waitFor("the search", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns null while no alert dialog is up or the latest one is hidden, so waitFor predicates
     * comparing against an expected message stay false until the right dialog actually shows.
     */
    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    static String text(Phone phone, int id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    /** The rows a list action of the server answers. */
    static JSONArray rows(String action, String... keyValues) {
        // Calls a server action directly, bypassing the UI, and returns the "data" array of its
        // JSON answer, so tests can check what was stored independently of what the list shows.
        return JSON.parseObject(Phone.call(action, keyValues)).getJSONArray("data");
    }

    @Test
    public void doctorAddsPagesSearchesEditsAndDeletesPatients() {
        // Twenty older patients share this prefix, so the search below fills exactly one page of
        // 20 and the newly added patient lands on a second page.
        String name = RUN + "患者";
        for (int i = 0; i < 20; i++) {
            Phone.call("addMedical", "uid", "1", "name", name + "旧" + i, "sex", "1", "age", "30", "monthly", "0");
        }
        Phone phone = doctorOnMe();
        phone.click(R.id.frag_me_patient_lay);
        phone.waitForScreen(ActivityPatientList.class);

        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityPatientEdit.class);
        phone.type(R.id.acti_patient_edit_name_ev, name + "新");
        phone.click(R.id.acti_patient_edit_sex_woman_lay);
        phone.type(R.id.acti_patient_edit_age_ev, "8");
        phone.type(R.id.acti_patient_edit_month_ev, "3");
        phone.click(R.id.acti_patient_edit_submit_tv);
        phone.waitFor("added", () -> "添加成功".equals(message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityPatientList.class);
        // row waits for a row showing the new name, which proves the list reloaded after the add.
        phone.row(R.id.acti_patient_list_rv, name + "新"); // the list has reloaded

        search(phone, name);
        phone.row(R.id.acti_patient_list_rv, name + "新");
        RecyclerView rv = (RecyclerView) phone.find(R.id.acti_patient_list_rv);
        // With 21 matches, only the first page of 20 is loaded at first.
        assertEquals(20, rv.getAdapter().getItemCount());
        rv.scrollToPosition(19);
        // Scrolling to the last loaded row, index 19, triggers the next page, which holds the
        // remaining one match, so the count becomes 21.
        phone.waitFor("page 2", () -> Phone.frame() && rv.getAdapter().getItemCount() == 21);

        // Scrolls back so the new patient's row is attached again before it is clicked.
        rv.scrollToPosition(0);
        phone.row(R.id.acti_patient_list_rv, name + "新").performClick();
        phone.settle();
        // The edit form fills in asynchronously; the age field showing 8, the value saved on add,
        // marks the details as loaded.
        phone.waitFor("details", () -> "8".equals(text(phone, R.id.acti_patient_edit_age_ev)));
        phone.type(R.id.acti_patient_edit_age_ev, "9");
        phone.click(R.id.acti_patient_edit_submit_tv);
        phone.waitFor("edited", () -> "修改成功".equals(message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityPatientList.class);
        phone.row(R.id.acti_patient_list_rv, "9岁");
        JSONObject stored = rows("searchAllMedical", "uid", "1", "kw", name + "新").getJSONObject(0);
        // Per this assertion, the woman option is stored as sex 0, and the stored age and months
        // are the edited 9 and the original 3.
        assertEquals("0/9/3", stored.getString("sex") + "/" + stored.getString("age") + "/" + stored.getString("monthly"));

        phone.row(R.id.acti_patient_list_rv, name + "新").findViewById(R.id.adapter_patient_list_opt_delete_tv).performClick();
        phone.settle();
        assertEquals("删除该信息？", message());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // Polls the server until the search for the name comes back empty, so the deletion is
        // confirmed on the server and not only in the UI.
        phone.waitFor("deleted", () -> rows("searchAllMedical", "uid", "1", "kw", name + "新").isEmpty());
        phone.waitFor("row gone", () -> !phone.shows(name + "新"));
    }

    /** Picks province, city and area by position in the options picker, then 确定. */
    static void pickArea(Phone phone, int... positions) {
        // The picker counts as ready only once exactly three ListView columns exist, one each for
        // province, city and area. positions must therefore hold at least three entries.
        phone.waitFor("area picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && columns(ShadowDialog.getLatestDialog()).size() == 3);
        Dialog picker = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) {
            ((ListView) columns(picker).get(i)).performItemClick(null, positions[i], positions[i]);
        }
        ArrayList<View> ok = new ArrayList<>();
        // The confirm button is found by its visible text, and the first match is clicked.
        picker.getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        phone.settle();
    }

    private static ArrayList<View> columns(Dialog dialog) {
        ArrayList<View> lists = new ArrayList<>();
        collectLists(dialog.getWindow().getDecorView(), lists);
        return lists;
    }

    /**
     * Depth-first walk that collects ListViews in layout order, which gives the columns as
     * province, city, area. It never descends into a ListView, so lists nested inside one are not
     * collected.
     */
    private static void collectLists(View v, ArrayList<View> out) {
        if (v instanceof ListView) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void doctorAddsSearchesEditsAndDeletesReceivingAddresses() {
        String name = RUN + "收件";
        Phone phone = doctorOnMe();
        phone.click(R.id.frag_me_address_lay);
        phone.waitForScreen(ActivityReceiveAddressList.class);

        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityReceiveAddressEdit.class);
        phone.type(R.id.acti_receive_address_edit_name_ev, name);
        phone.type(R.id.acti_receive_address_edit_phone_ev, "13912345678");
        phone.click(R.id.acti_receive_address_edit_area_tv);
        // The area text asserted next is the result of these picker positions, so any change to
        // the seeded area data changes it.
        pickArea(phone, 3, 0, 2);
        assertEquals("浙江省杭州市西湖区", text(phone, R.id.acti_receive_address_edit_area_tv));
        phone.type(R.id.acti_receive_address_edit_address_ev, "文一路1号");
        phone.click(R.id.acti_receive_address_edit_submit_tv);
        phone.waitFor("added", () -> "添加成功".equals(message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityReceiveAddressList.class);

        search(phone, name);
        phone.row(R.id.acti_receive_address_list_rv, "浙江省杭州市西湖区文一路1号").performClick();
        phone.waitForScreen(ActivityReceiveAddressEdit.class);
        phone.waitFor("details", () -> "浙江省杭州市西湖区".equals(text(phone, R.id.acti_receive_address_edit_area_tv)));
        phone.click(R.id.acti_receive_address_edit_area_tv);
        // Keeps the province and picks another city and its first area; the stored tel, prov, city
        // and area fields are checked against that choice below.
        pickArea(phone, 3, 1, 0);
        phone.click(R.id.acti_receive_address_edit_submit_tv);
        phone.waitFor("edited", () -> "修改成功".equals(message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityReceiveAddressList.class);
        View row = phone.row(R.id.acti_receive_address_list_rv, "浙江省宁波市海曙区文一路1号");
        JSONObject stored = rows("searchAllAddress", "uid", "1", "kw", name).getJSONObject(0);
        assertEquals("13912345678 浙江省 宁波市 海曙区", stored.getString("tel") + " " + stored.getString("prov") + " "
                + stored.getString("city") + " " + stored.getString("area"));

        row.findViewById(R.id.adapter_receive_address_list_opt_delete_tv).performClick();
        phone.settle();
        assertEquals("删除该地址？", message());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitFor("deleted", () -> rows("searchAllAddress", "uid", "1", "kw", name).isEmpty());
        // The search was narrowed to this run's unique name, so once its only match is deleted the
        // list should be empty.
        phone.waitFor("row gone", () -> ((RecyclerView) phone.find(R.id.acti_receive_address_list_rv)).getAdapter().getItemCount() == 0);
    }

    /**
     * Clicks submit and expects the latest toast to be the given refusal, showing the form stopped
     * at that field.
     */
    static void refused(Phone phone, int submit, String toast) {
        phone.click(submit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void patientAndAddressFormsCheckTheirFieldsInOrder() {
        Phone phone = doctorOnMe();
        phone.click(R.id.frag_me_patient_lay);
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityPatientEdit.class);
        int save = R.id.acti_patient_edit_submit_tv;
        // Each refusal is checked, then its field is filled, so the sequence proves the patient
        // form validates name, then age, then months.
        refused(phone, save, "请输入姓名");
        phone.type(R.id.acti_patient_edit_name_ev, "张三");
        refused(phone, save, "请输入岁数");
        phone.type(R.id.acti_patient_edit_age_ev, "3");
        refused(phone, save, "请输入月份");
        // Two backs leave the edit form and then the patient list, returning to the Me tab for the
        // address entry.
        phone.back();
        phone.back();

        phone.click(R.id.frag_me_address_lay);
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityReceiveAddressEdit.class);
        save = R.id.acti_receive_address_edit_submit_tv;
        refused(phone, save, "请输入姓名");
        phone.type(R.id.acti_receive_address_edit_name_ev, "张三");
        // A ten-digit number not starting with 1 is refused as a wrong phone number, after the
        // name check passes.
        phone.type(R.id.acti_receive_address_edit_phone_ev, "2391234567");
        refused(phone, save, "请输入正确的手机号");
        phone.type(R.id.acti_receive_address_edit_phone_ev, "13912345678");
        refused(phone, save, "请选择所在区域");
        phone.click(R.id.acti_receive_address_edit_area_tv);
        // Any area will do here; once an area is chosen, only the detailed address is still
        // missing.
        pickArea(phone, 0, 0, 0);
        refused(phone, save, "请输入详细地址");
    }
}
