/*
 * Robolectric tests that drive the app through Phone as the seeded doctor: common prescriptions,
 * the herb editor, the e-prescription screen, and orders adjusted or written again. Each test taps
 * through screens with the static helpers here (letter keyboard, herb rows, the usage popup, the
 * app's own yes/no dialog, chooser lists). It then reads what the server stored, through
 * Phone.call and PatientAddressTest.rows, and compares that with what was entered. Server uid "1"
 * is the doctor whose lists these tests seed and query. Names carry the RUN prefix so that
 * searches match only rows made in this run.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrenia.yyyt.activity.ActivityHerbMedicineEdit;
import com.lanrenia.yyyt.activity.ActivityMedicalRecordEdit;
import com.lanrenia.yyyt.activity.ActivityPrescriptionEdit;
import com.lanrenia.yyyt.activity.ActivityPrescriptionList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Common prescriptions, the herb editor, the e-prescription and orders written again, by the seeded doctor. */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionTest {

    /**
     * The run tag is "X" plus nanoTime modulo 10^8 written in base 36; for example a remainder of
     * 35 gives "Xz". Names built from it differ from the seed data and from earlier runs against a
     * server reused through -Dyyyt.server, so keyword searches find only this run's rows.
     */
    private static final String RUN = "X" + Long.toString(System.nanoTime() % 100000000L, 36);
    /**
     * Three keyboard rows in QWERTY order. A letter's index in its string is its position in the
     * matching GridView, so the letter's row and position must line up with KEY_ROWS.
     */
    private static final String[] KEYS = {"QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
    /**
     * Grid ids in the same order as KEYS; index 0 is the top letter row.
     */
    private static final int[] KEY_ROWS = {R.id.lay_choose_medicine_key_one_gv, R.id.lay_choose_medicine_key_two_gv,
            R.id.lay_choose_medicine_key_three_gv};

    /** Opens the letter keyboard from the search field, types the initials and picks the herb from the results. */
    static void addHerb(Phone phone, int searchField, String initials, String herb) {
        // The click goes through Phone.click, which settles the looper so the keyboard is showing
        // before any key is pressed.
        phone.click(searchField);
        for (char c : initials.toCharArray()) {
            // Picks the first row whose string holds the letter and otherwise falls back to the
            // third. For example, 'D' is not in "QWERTYUIOP", is at index 2 of "ASDFGHJKL", and so
            // becomes a click at position 2 of the second grid; 'G' becomes position 4 of that
            // same grid.
            int row = KEYS[0].indexOf(c) >= 0 ? 0 : KEYS[1].indexOf(c) >= 0 ? 1 : 2;
            ((GridView) phone.find(KEY_ROWS[row])).performItemClick(null, KEYS[row].indexOf(c), 0);
        }
        // row polls for up to twenty seconds until a results row shows the herb, which covers a
        // search answered asynchronously by the server. The settle afterwards lets the click's
        // effects, such as a toast or a new list row, take place.
        phone.row(R.id.lay_choose_medicine_all_rv, herb).performClick();
        phone.settle();
    }

    /** Taps a herb row's part (or the row itself with View.NO_ID). */
    static void tapHerb(Phone phone, int list, String herb, int part) {
        // Waits until the row shows in the list, so a row that is added or refreshed
        // asynchronously is found before its part is tapped.
        View row = phone.row(list, herb);
        (part == View.NO_ID ? row : row.findViewById(part)).performClick();
        phone.settle();
    }

    /** Chooses a herb's usage (and boil time) in the usage popup, then 完成. */
    static void usage(Phone phone, String... chips) {
        // Takes the newest popup the application has seen. The assert fails the test if the row
        // tap did not leave a popup showing, so a popup that was already dismissed is never used.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        for (String chip : chips) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches views whose text contains the chip text, ignoring case;
            // only the first match is clicked. If nothing matches, get(0) throws instead of
            // silently skipping the chip.
            pop.getContentView().findViewsWithText(found, chip, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        // The chips only take effect once this ok view is clicked, so it must come after every
        // chip click.
        pop.getContentView().findViewById(R.id.pop_medicine_use_ok_tv).performClick();
        phone.settle();
    }

    /**
     * Keyword search over uid 1's common prescriptions. It returns the first row, or null when
     * none matches; the tests use this null to tell that a deletion reached the server.
     */
    static JSONObject prescription(String name) {
        JSONArray rows = PatientAddressTest.rows("getPrescriptionByUid", "uid", "1", "kw", name);
        return rows.isEmpty() ? null : rows.getJSONObject(0);
    }

    /** name:num:usage of each herb of a stored prescription or order. */
    static String herbs(JSONArray list, String nameKey) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            JSONObject h = list.getJSONObject(i);
            out.append(i == 0 ? "" : ",").append(h.getString(nameKey)).append(':').append(h.getString("num")).append(':').append(h.getString("usage"));
        }
        return out.toString();
    }

    @Test
    public void doctorWritesSearchesEditsAndDeletesCommonPrescriptions() {
        String name = RUN + "方";
        // From here on the doctor writes a new common prescription with two herbs, raises one
        // herb's count and sets its usage, then saves and checks the stored rows.
        Phone phone = PatientAddressTest.doctorOnMe();
        phone.click(R.id.frag_me_prescription_lay);
        phone.waitForScreen(ActivityPrescriptionList.class);
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityPrescriptionEdit.class);
        phone.type(R.id.acti_pres_edit_name_ev, name);
        phone.type(R.id.acti_pres_edit_effect_ev, "补气血");
        addHerb(phone, R.id.acti_pres_edit_search_name_ev, "DG", "当归");
        addHerb(phone, R.id.acti_pres_edit_search_name_ev, "GC", "甘草");
        // A freshly picked herb starts at count 1, so one add makes 当归 2. The assertion below
        // expects 甘草 to stay at 1.
        tapHerb(phone, R.id.acti_pres_edit_content_rv, "当归", R.id.adapter_herb_edit_count_add_tv);
        // Tapping the row body rather than one of its parts opens the usage popup that usage()
        // answers.
        tapHerb(phone, R.id.acti_pres_edit_content_rv, "当归", View.NO_ID);
        usage(phone, "先煎", "10分钟");
        // Waiting for the chips' combined text on the row proves that the popup applied the usage
        // before the save.
        phone.row(R.id.acti_pres_edit_content_rv, "先煎 10分钟");
        phone.click(R.id.title_bar_right_tv);
        phone.waitFor("added", () -> "添加成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityPrescriptionList.class);
        // The stored order puts 甘草 first even though it was added second. The two usage chips are
        // stored joined by one space.
        assertEquals("甘草:1:,当归:2:先煎 10分钟", herbs(prescription(name).getJSONArray("prelist"), "name"));

        // The search narrows the list to this run's prescription, so the row is found even when
        // the server holds many prescriptions.
        PatientAddressTest.search(phone, name);
        phone.row(R.id.acti_pres_list_rv, name).performClick();
        phone.waitForScreen(ActivityPrescriptionEdit.class);
        // Removes 甘草 with the row's delete part; the stored list below must then hold only 当归,
        // with its count and usage unchanged.
        tapHerb(phone, R.id.acti_pres_edit_content_rv, "甘草", R.id.adapter_herb_edit_delete_tv);
        phone.type(R.id.acti_pres_edit_effect_ev, "养血");
        phone.click(R.id.title_bar_right_tv);
        phone.waitFor("edited", () -> "修改成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(ActivityPrescriptionList.class);
        JSONObject stored = prescription(name);
        // pctx holds the effect text typed into the effect field, so the edited "养血" must replace
        // "补气血".
        assertEquals("养血 当归:2:先煎 10分钟", stored.getString("pctx") + " " + herbs(stored.getJSONArray("prelist"), "name"));

        PatientAddressTest.search(phone, name);
        // The delete part asks for confirmation first; nothing is removed until the positive
        // button is answered.
        phone.row(R.id.acti_pres_list_rv, name).findViewById(R.id.adapter_pres_list_opt_delete_tv).performClick();
        phone.settle();
        assertEquals("删除该处方？", PatientAddressTest.message());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitFor("deleted", () -> prescription(name) == null);
        // The list still shows only the searched name, so an empty adapter means the deleted row
        // was dropped from the screen as well as from the server.
        phone.waitFor("row gone", () -> ((RecyclerView) phone.find(R.id.acti_pres_list_rv)).getAdapter().getItemCount() == 0);
    }

    /** The seeded verified doctor on the e-prescription screen, opened from the home grid. */
    static Phone doctorWriting() {
        Phone.loggedIn(Phone.DOCTOR_TEL, Phone.PASS);
        Phone phone = new Phone().launch();
        phone.waitForScreen(com.lanrenia.yyyt.activity.MainActivity.class);
        // row works on the home GridView's cells too: it returns the cell whose texts include
        // "电子处方".
        phone.row(R.id.frag_index_options_gv, "电子处方").performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        return phone;
    }

    /** Answers the app's own yes/no dialog (dialog_save_restore_info) with the ok or cancel side. */
    static void choose(Phone phone, String title, boolean ok) {
        // Waiting for the title first covers a dialog that appears after an asynchronous step.
        // Phone.click then looks in the showing dialog before the screen, which is how the
        // dialog's ok or cancel view is reached.
        phone.waitForText(title);
        phone.click(ok ? R.id.dialog_save_restore_ok_tv : R.id.dialog_save_restore_cancel_tv);
    }

    @Test
    public void herbEditorAddsWeighsLoadsClearsSavesAndKeepsItsDraft() {
        String pres = RUN + "底方";
        // Seeds a common prescription straight through the server, with two herb ids: weight 12
        // with no usage, and weight 6 with 包煎. The editor later loads it by its RUN-tagged name.
        Phone.call("addPrescription", "uid", "1", "pname", pres, "pctx", "",
                "midstext", "[{\"herbId\":\"3\",\"herbWeight\":\"12\",\"herbUses\":\"\"},{\"herbId\":\"10\",\"herbWeight\":\"6\",\"herbUses\":\"包煎\"}]");
        Phone phone = doctorWriting();
        phone.click(R.id.acti_medical_record_pres_change_tv);
        phone.waitForScreen(ActivityHerbMedicineEdit.class);
        addHerb(phone, R.id.acti_herb_edit_name_ev, "BZ", "白术");
        // Picking a herb that is already listed is refused with a toast instead of adding a second
        // row.
        addHerb(phone, R.id.acti_herb_edit_name_ev, "BZ", "白术");
        assertEquals("该药材已经添加过了", ShadowToast.getTextOfLatestToast());
        phone.click(R.id.lay_choose_medicine_hidden_lay);
        // Count trace: 1 after picking, 2 after add, 1 after one reduce. The next reduce is
        // refused with "数量不能为0", so the count stays at 1.
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "白术", R.id.adapter_herb_edit_count_add_tv);
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "白术", R.id.adapter_herb_edit_count_reduce_tv);
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "白术", R.id.adapter_herb_edit_count_reduce_tv);
        assertEquals("数量不能为0", ShadowToast.getTextOfLatestToast());
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "白术", View.NO_ID);
        usage(phone, "包煎");
        phone.row(R.id.acti_herb_edit_content_rv, "包煎");
        // Clearing asks for confirmation first; only after the positive answer is the adapter
        // empty.
        phone.click(R.id.acti_herb_edit_clear_tv);
        assertEquals("清空药方内容？", PatientAddressTest.message());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, ((RecyclerView) phone.find(R.id.acti_herb_edit_content_rv)).getAdapter().getItemCount());

        // Choosing a common prescription opens the list and returns to the editor with that
        // prescription's herbs loaded.
        phone.click(R.id.acti_herb_edit_choose_tv);
        phone.waitForScreen(ActivityPrescriptionList.class);
        PatientAddressTest.search(phone, pres);
        phone.row(R.id.acti_pres_list_rv, pres).performClick();
        phone.settle();
        phone.waitForScreen(ActivityHerbMedicineEdit.class);
        phone.row(R.id.acti_herb_edit_content_rv, "黄芪");
        // After 陈皮 is deleted, one herb remains, and the record screen must total 1 herb at 12 g
        // once the editor saves.
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "陈皮", R.id.adapter_herb_edit_delete_tv);
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.waitForText("共1味药材 总重12g");

        phone.click(R.id.acti_medical_record_pres_change_tv);
        phone.waitForScreen(ActivityHerbMedicineEdit.class);
        // Leaving the editor with an unsaved herb asks whether to keep the herbs; answering yes
        // returns to the record screen.
        addHerb(phone, R.id.acti_herb_edit_name_ev, "DG", "当归");
        phone.back();
        choose(phone, "是否保存药材内容？", true);
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.click(R.id.acti_medical_record_pres_change_tv);
        phone.waitForScreen(ActivityHerbMedicineEdit.class);
        // Before the continue question is answered, the editor shows only the record screen's one
        // herb. Answering yes then adds the draft's 当归 next to 黄芪.
        assertEquals(1, ((RecyclerView) phone.find(R.id.acti_herb_edit_content_rv)).getAdapter().getItemCount());
        choose(phone, "是否继续上次药材内容", true);
        phone.row(R.id.acti_herb_edit_content_rv, "当归");
        phone.row(R.id.acti_herb_edit_content_rv, "黄芪");
    }

    /** Picks a row of a chooser list (patients or addresses), found by searching its name. */
    static void pick(Phone phone, Class<? extends android.app.Activity> list, int rv, String name) {
        // Each chooser is searched by a RUN-tagged name so that exactly the seeded row is tapped;
        // the tap returns to the record screen.
        phone.waitForScreen(list);
        PatientAddressTest.search(phone, name);
        phone.row(rv, name).performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
    }

    /**
     * Reads one stored order; the tests compare its fields as strings.
     */
    static JSONObject order(String id) {
        return com.alibaba.fastjson.JSON.parseObject(Phone.call("getOrderInfoById", "id", id)).getJSONObject("data");
    }

    @Test
    public void doctorWritesAnEPrescriptionKeepsItsDraftAndSendsItToPayment() {
        // Seeds a patient and an address under uid 1. Their RUN-tagged names let the choosers
        // below find them.
        String patient = RUN + "病人", receiver = RUN + "收件", pres = RUN + "常用";
        Phone.call("addMedical", "uid", "1", "name", patient, "sex", "1", "age", "40", "monthly", "0");
        Phone.call("addAddress", "uid", "1", "name", receiver, "tel", "13900001111", "prov", "四川省", "city", "成都市",
                "area", "武侯区", "address", "人民南路2号");
        Phone phone = doctorWriting();
        phone.click(R.id.acti_medical_record_pres_change_tv);
        phone.waitForScreen(ActivityHerbMedicineEdit.class);
        addHerb(phone, R.id.acti_herb_edit_name_ev, "GC", "甘草");
        tapHerb(phone, R.id.acti_herb_edit_content_rv, "甘草", R.id.adapter_herb_edit_count_add_tv);
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        // The dose starts at 0, so two adds give the num 2 that the stored order must show.
        phone.click(R.id.acti_medical_record_count_add_tv);
        phone.click(R.id.acti_medical_record_count_add_tv);
        assertTrue(phone.describe(), phone.shows("共1味药材 总重2g") && phone.shows("¥0.48"));
        // Opens the frequency list. Item position 1 is the choice that later shows as "一日两次" and
        // is stored in times.
        phone.click(R.id.acti_medical_record_times_tv);
        ((android.widget.ListView) phone.find(R.id.dialog_lv_with_cancel_lv)).performItemClick(null, 1, 1);
        phone.settle();
        phone.click(R.id.acti_medical_record_drink_type_outer_tv);
        phone.type(R.id.acti_medical_record_reason_tv, RUN + "气虚");
        phone.type(R.id.acti_medical_record_remark_tv, "忌生冷");
        phone.click(R.id.acti_medical_record_patient_info_tv);
        pick(phone, com.lanrenia.yyyt.activity.ActivityPatientList.class, R.id.acti_patient_list_rv, patient);
        phone.click(R.id.acti_medical_record_address_main_lay);
        pick(phone, com.lanrenia.yyyt.activity.ActivityReceiveAddressList.class, R.id.acti_receive_address_list_rv, receiver);
        // The patient line is name, three spaces, age with 岁, and sex; here sex "1" shows as 男.
        assertTrue(phone.describe(), phone.shows(patient + "   40岁   男") && phone.shows("四川省成都市武侯区人民南路2号"));

        // Turns on saving as a common prescription and names it. On submit the named prescription
        // is stored as well, as checked at the end.
        phone.click(R.id.acti_medical_record_save_pres_tv);
        phone.type(R.id.acti_medical_record_save_pres_ev, pres);
        phone.back();
        // Backing out of a filled record asks whether to keep a draft; answering yes returns to
        // the main screen.
        choose(phone, "是否保存处方内容？", true);
        phone.waitForScreen(com.lanrenia.yyyt.activity.MainActivity.class);
        phone.row(R.id.frag_index_options_gv, "电子处方").performClick();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        // Resuming the draft must restore every field, including the frequency, diagnosis, price,
        // patient, address and prescription name.
        choose(phone, "是否继续上次处方", true);
        assertTrue(phone.describe(), phone.shows("一日两次") && phone.shows(RUN + "气虚") && phone.shows("¥0.48")
                && phone.shows(patient + "   40岁   男") && phone.shows("四川省成都市武侯区人民南路2号") && phone.shows(pres));
        phone.click(R.id.acti_medical_record_submit_tv);
        phone.waitFor("submitted", () -> "提交成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        com.lanrenia.yyyt.activity.ActivityOrderPay pay = phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderPay.class);
        JSONObject o = order(pay.getIntent().getStringExtra("orderId"));
        // One string compares the payment state, dose, frequency, way of taking, diagnosis, money,
        // remark, patient, receiver and herbs of the stored order.
        assertEquals("0 2 一日两次 外用 " + RUN + "气虚 50.00 忌生冷 " + patient + " " + receiver + " 甘草:2:",
                o.getString("paystate") + " " + o.getString("num") + " " + o.getString("times") + " " + o.getString("ways") + " "
                        + o.getString("reason") + " " + o.getString("money") + " " + o.getString("remark") + " "
                        + o.getString("pat_name") + " " + o.getString("addressname") + " " + herbs(o.getJSONArray("herbs"), "name"));
        // The common prescription saved on submit holds the same herb at the same weight as the
        // order.
        assertEquals("甘草:2:", herbs(prescription(pres).getJSONArray("prelist"), "name"));
    }

    /**
     * Unwraps the data field of a server answer; for the add* actions the tests use it as the new
     * row's id.
     */
    static String data(String body) {
        return com.alibaba.fastjson.JSON.parseObject(body).getString("data");
    }

    /** A patient and an address of the doctor's own, and an unpaid order for them with one herb; answers the order id. */
    static String unpaidOrder(String reason) {
        // Sex "0" and age 30 are what the edit screen later shows as "30岁   女".
        String patient = data(Phone.call("addMedical", "uid", "1", "name", reason + "人", "sex", "0", "age", "30", "monthly", "2"));
        String address = data(Phone.call("addAddress", "uid", "1", "name", reason + "收", "tel", "13900002222", "prov", "北京市",
                "city", "北京市", "area", "海淀区", "address", "中关村1号"));
        // The order has count 3 and one herb of weight 6. The adjusting test then expects num 4
        // after one add, and 甘草 at 6.
        return data(Phone.call("addOrder", "uid", "1", "herbs", "[{\"herbId\":\"1\",\"herbWeight\":\"6\",\"herbUses\":\"\"}]",
                "count", "3", "frequency", "一日一次", "taketype", "内服", "reason", reason, "money", "50", "remark", "静养",
                "patientId", patient, "addressId", address));
    }

    @Test
    public void doctorAdjustsAnUnpaidOrderWritesAgainFromAFinishedOneAndIsRefusedOnesNoLongerUnpaid() {
        String reason = RUN + "调方", gone = RUN + "已取消";
        String adjusted = unpaidOrder(reason), cancelled = unpaidOrder(gone);
        Phone phone = PatientAddressTest.doctorOnMe();
        phone.click(R.id.frag_me_order_no_pay_lay);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderList.class);
        // The row is captured while the order is still unpaid. The order is then cancelled on the
        // server behind the list's back, so tapping edit on the stale row must be refused by the
        // server.
        View stale = phone.row(R.id.frag_order_list_rv, gone);
        Phone.call("cancleOrder", "id", cancelled);
        stale.findViewById(R.id.adapter_order_list_opt_edit_tv).performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.waitFor("refusal", () -> "订单不是未付款订单，不允许调方".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderList.class);

        phone.row(R.id.frag_order_list_rv, reason).findViewById(R.id.adapter_order_list_opt_edit_tv).performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.waitForText(reason + "人   30岁   女");
        phone.click(R.id.acti_medical_record_count_add_tv);
        phone.click(R.id.acti_medical_record_submit_tv);
        phone.waitFor("submitted", () -> "提交成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderList.class);
        // One add on an order of dose 3 gives num 4, and the order's patient and address stay as
        // they were.
        JSONObject o = order(adjusted);
        assertEquals("0 4 " + reason + "人 " + reason + "收 甘草:6:", o.getString("paystate") + " " + o.getString("num") + " "
                + o.getString("pat_name") + " " + o.getString("addressname") + " " + herbs(o.getJSONArray("herbs"), "name"));

        // Back to the me screen, then into the finished orders, where the seeded finished order is
        // found by its diagnosis text.
        phone.back();
        phone.click(R.id.frag_me_order_finish_lay);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderList.class);
        phone.row(R.id.frag_order_list_rv, "心悸失眠，多梦易醒").findViewById(R.id.adapter_order_list_opt_new_tv).performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.waitForText("共1味药材 总重12g");
        phone.type(R.id.acti_medical_record_reason_tv, RUN + "再开");
        phone.click(R.id.acti_medical_record_submit_tv);
        phone.waitFor("submitted", () -> "提交成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderPay.class);
        // Takes the first unpaid row of uid 1 as the order just written. The expected reason "再开"
        // checks that the right row was taken.
        JSONObject again = PatientAddressTest.rows("getOrderListByUid", "uid", "1", "paystate", "0").getJSONObject(0);
        assertEquals(RUN + "再开 0 7 1", again.getString("reason") + " " + again.getString("paystate") + " "
                + again.getString("num") + " " + again.getString("pat_id"));
        // Writing again copies the finished order's herbs: 黄芪 at 12 with no usage.
        assertEquals("黄芪:12:", herbs(order(again.getString("id")).getJSONArray("herbs"), "name"));
    }

    @Test
    public void aDraftLeftFromAnAdjustedOrderKeepsItsPatientAndAddress() {
        String reason = RUN + "草稿";
        // The order is read before the draft is made, so its patient and address ids can be
        // compared with the order the draft submits.
        JSONObject loaded = order(unpaidOrder(reason));
        Phone phone = PatientAddressTest.doctorOnMe();
        phone.click(R.id.frag_me_order_no_pay_lay);
        phone.row(R.id.frag_order_list_rv, reason).findViewById(R.id.adapter_order_list_opt_edit_tv).performClick();
        phone.settle();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        phone.waitForText(reason + "人   30岁   女");
        phone.back();
        choose(phone, "是否保存处方内容？", true);
        phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderList.class);
        // Back from the order list to the main screen, then to the index tab to open a fresh
        // e-prescription.
        phone.back();
        phone.click(R.id.main_bot_op_index_lay);
        phone.row(R.id.frag_index_options_gv, "电子处方").performClick();
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        choose(phone, "是否继续上次处方", true);
        phone.type(R.id.acti_medical_record_reason_tv, RUN + "续写");
        phone.click(R.id.acti_medical_record_submit_tv);
        phone.waitFor("submitted", () -> "提交成功".equals(PatientAddressTest.message()));
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        JSONObject o = order(phone.waitForScreen(com.lanrenia.yyyt.activity.ActivityOrderPay.class).getIntent().getStringExtra("orderId"));
        // Only the reason was changed, so the new order must keep the loaded order's patient and
        // address ids.
        assertEquals(RUN + "续写 " + loaded.getString("pat_id") + " " + loaded.getString("addressid"),
                o.getString("reason") + " " + o.getString("pat_id") + " " + o.getString("addressid"));
    }

    /**
     * Checks that submitting is refused with the given toast. No screen is awaited, because a
     * refusal keeps the record screen open.
     */
    static void refused(Phone phone, String toast) {
        phone.click(R.id.acti_medical_record_submit_tv);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ePrescriptionChecksItsFieldsInOrder() {
        Phone phone = doctorWriting();
        // Each step fixes one field and expects the next message, so the order of the checks is
        // part of what is tested: prescription, dose, frequency, diagnosis, fee, advice, then
        // name.
        refused(phone, "请选择处方");
        phone.click(R.id.acti_medical_record_pres_change_tv);
        addHerb(phone, R.id.acti_herb_edit_name_ev, "HQ", "黄芪");
        phone.click(R.id.title_bar_right_tv);
        phone.waitForScreen(ActivityMedicalRecordEdit.class);
        refused(phone, "请选择剂量");
        phone.click(R.id.acti_medical_record_count_add_tv);
        refused(phone, "请选择用量");
        // Item position 0 is enough to satisfy the frequency check.
        phone.click(R.id.acti_medical_record_times_tv);
        ((android.widget.ListView) phone.find(R.id.dialog_lv_with_cancel_lv)).performItemClick(null, 0, 0);
        phone.settle();
        refused(phone, "请输入诊断信息");
        phone.type(R.id.acti_medical_record_reason_tv, "脾虚");
        // A fee of one space is still refused, as if no fee had been typed.
        phone.type(R.id.acti_medical_record_money_tv, " ");
        refused(phone, "请输入诊费");
        phone.type(R.id.acti_medical_record_money_tv, "30");
        refused(phone, "请输入医嘱信息");
        phone.type(R.id.acti_medical_record_remark_tv, "少食");
        // Turning on saving as a common prescription makes the prescription name required, which
        // becomes the last refusal.
        phone.click(R.id.acti_medical_record_save_pres_iv);
        refused(phone, "请输入处方名称");
    }
}
