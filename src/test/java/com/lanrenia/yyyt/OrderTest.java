/*
 * Drives the app through Robolectric as a doctor and as a patient, and checks order lists, order
 * details, payment, paying for someone else, rating, order history and copy-prescription requests.
 * Each check compares what the screens show with what Phone.call answers for the stored order. A
 * test that changes an order makes its own, with System.nanoTime appended to the reason so its row
 * can be told apart from the seeded rows. Helpers find rows by exact text through rowIn and texts,
 * answer alert dialogs through confirm, message and waitDialog, and read an order's paystate
 * through state. list and row need the order tab screen on top of the phone.
 */
package com.lanrenia.yyyt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrenia.yyyt.activity.ActivityMedicalRecordEdit;
import com.lanrenia.yyyt.activity.ActivityOrderList;
import com.lanrenia.yyyt.activity.ActivityOrderPay;
import com.lanrenia.yyyt.activity.ActivityChat;
import com.lanrenia.yyyt.activity.ActivityDoctorIndexNew;
import com.lanrenia.yyyt.activity.ActivityHerbMedicineEdit;
import com.lanrenia.yyyt.activity.ActivityOrderComment;
import com.lanrenia.yyyt.activity.ActivityOrderDetails;
import com.lanrenia.yyyt.activity.ActivityOrderHistory;
import com.lanrenia.yyyt.activity.ActivityShowQrCode;
import com.lanrenia.yyyt.activity.ActivitySubscribeList;
import com.lanrenia.yyyt.activity.patient.ActivitySubscribeAdd;
import com.lanrenia.yyyt.bean.HerbInfo;
import com.lanrenia.yyyt.view.EnhanceTabLayout;
import com.lanrenia.yyyt.view.LoadingDialog;
import com.lanrenia.yyyt.wxapi.WXPayEntryActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Orders, payment, comments and copy-prescription requests, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /** An unpaid order of the seed doctor for the seed patient record 1 and address 1; answers its id. */
    static String unpaidOrder(String reason) {
        return unpaidOrder(reason, "1", "1");
    }

    /**
     * Parses the answer's data field as the new order id. The pay-screen test passes empty patient
     * and address ids here, and then expects the pay screen to ask for a patient.
     */
    static String unpaidOrder(String reason, String patientId, String addressId) {
        return JSON.parseObject(orderCall("addOrder", reason, patientId, addressId)).getString("data");
    }

    /** Sends the test order's fields to addOrder or editOrder; the extra key-values (editOrder's id) go first. */
    static String orderCall(String action, String reason, String patientId, String addressId, String... extra) {
        // The extras go into a mutable copy first, because List.of alone gives an immutable list
        // and the fixed fields still have to be appended after them.
        List<String> keyValues = new ArrayList<>(List.of(extra));
        // Every call carries the same prescription: one herb (herbId 4, weight 15), count 3, money
        // 50, and the same frequency, take type and remark. Only the extras, reason, patientId and
        // addressId vary.
        keyValues.addAll(List.of("uid", "1", "herbs", "[{\"herbId\":\"4\",\"herbWeight\":\"15\",\"herbUses\":\"\"}]",
                "count", "3", "frequency", "一日两次", "taketype", "内服", "reason", reason, "money", "50",
                "remark", "忌生冷", "patientId", patientId, "addressId", addressId));
        // The answer string comes back unparsed, and unpaidOrder reads its data field.
        return Phone.call(action, keyValues.toArray(new String[0]));
    }

    /** The order list on the showing page of the order tabs. */
    static RecyclerView list(Phone phone) {
        // The order tabs are a ViewPager on the top screen, and the page showing is the adapter's
        // item at the current index.
        ViewPager vp = phone.top().findViewById(R.id.frag_order_vp);
        return ((FragmentPagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem()).getView().findViewById(R.id.frag_order_list_rv);
    }

    /** The row of the showing order list that shows the text, or null. */
    static View row(Phone phone, String text) {
        // Only the page that is showing is searched, so a row on another tab is found only after
        // tab switches to it.
        return rowIn(list(phone), text);
    }

    /**
     * Collects the text of every TextView under v, depth first. rowIn then needs one TextView
     * whose whole text equals the wanted text, so a longer label that contains it does not match.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static void confirm(Phone phone) {
        // Takes the most recent alert dialog, so a caller whose dialog opens late waits for it
        // first, as waitDialog does.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    static String message() {
        // String.valueOf turns a null message into the text null, so an assertEquals on it fails
        // with a readable value.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String state(String id) {
        // Reads paystate from the stored order, not from the screen. The tests expect 0 for
        // unpaid, -1 after cancelling, 2 after signing and 3 after rating.
        return JSON.parseObject(Phone.call("getOrderInfoById", "id", id)).getJSONObject("data").getString("paystate");
    }

    @Test
    public void ordersByStateWithTheirRowActions() {
        // nanoTime makes the reason unique, so the row found belongs to this run's order and not
        // to a seeded or earlier one.
        String reason = "列表取消" + System.nanoTime();
        String id = unpaidOrder(reason);
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_order_no_pay_lay);
        phone.waitForScreen(ActivityOrderList.class);
        phone.waitFor("unpaid row", () -> row(phone, reason) != null);
        View r = row(phone, reason);
        // An unpaid row must offer pay and edit as well as cancel.
        assertEquals(View.VISIBLE, r.findViewById(R.id.adapter_order_list_opt_pay_tv).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.adapter_order_list_opt_edit_tv).getVisibility());
        row(phone, reason).findViewById(R.id.adapter_order_list_opt_cancel_tv).performClick();
        confirm(phone);
        // Both parts are needed: the stored state turns to -1, and the unpaid tab reloads without
        // the row.
        phone.waitFor("cancelled and refreshed", () -> "-1".equals(state(id)) && row(phone, reason) == null);
        // Tab 0 is where the test expects the cancelled order to appear, with a delete action.
        tab(phone, 0);
        phone.waitFor("cancelled row", () -> row(phone, reason) != null);
        row(phone, reason).findViewById(R.id.adapter_order_list_opt_delete_tv).performClick();
        confirm(phone);
        // After deletion, the test takes an answer containing code 0 from getOrderInfoById for
        // this id as the expected result.
        phone.waitFor("deleted", () -> row(phone, reason) == null && Phone.call("getOrderInfoById", "id", id).contains("\"code\":0"));
        tab(phone, 3);
        // Tab 3 holds a seeded order with this reason, and its row offers a new order.
        phone.waitFor("signed order offers a new one", () -> row(phone, "心悸失眠，多梦易醒") != null);
        assertEquals(View.VISIBLE, row(phone, "心悸失眠，多梦易醒").findViewById(R.id.adapter_order_list_opt_new_tv).getVisibility());

        Phone patient = Phone.home(Phone.PATIENT_TEL);
        patient.click(R.id.main_bot_op_me_lay);
        patient.click(R.id.frag_me_order_trans_lay);
        // The patient's list opened from frag_me_order_trans_lay shows seeded order 4 by its
        // reason. Signing it moves paystate to 2 and drops it from that list.
        patient.waitFor("paid row", () -> row(patient, "湿疹瘙痒，外洗") != null);
        row(patient, "湿疹瘙痒，外洗").findViewById(R.id.adapter_order_list_opt_finish_tv).performClick();
        confirm(patient);
        patient.waitFor("signed and refreshed", () -> "2".equals(state("4")) && row(patient, "湿疹瘙痒，外洗") == null);
        // message() reads the latest alert dialog, which here is the one shown after signing.
        assertEquals("签收成功", message());
    }

    @Test
    public void orderDetailsShowTheOrderAndLetTheDoctorSaveItAndThePatientSign() {
        Phone doctor = Phone.home(Phone.DOCTOR_TEL);
        doctor.click(R.id.main_bot_op_order_lay);
        // Tab 2 of the doctor's order screen lists seeded paid order 1.
        tab(doctor, 2);
        doctor.waitFor("paid order 1", () -> row(doctor, "脾胃虚弱，食少便溏") != null);
        row(doctor, "脾胃虚弱，食少便溏").performClick();
        ActivityOrderDetails details = doctor.waitForScreen(ActivityOrderDetails.class);
        doctor.waitForText("脾胃虚弱，食少便溏");
        // describe() becomes the failure message, so a miss shows what the screen held.
        assertTrue(doctor.describe(), doctor.shows("李明   35岁   男") && doctor.shows("忌生冷油腻") && doctor.shows("浙江省杭州市西湖区文三路100号"));
        RecyclerView herbs = details.findViewById(R.id.acti_order_details_pres_herb_rv);
        // The details show three herbs until the more button is tapped, then four, and the
        // button's text changes to 收起.
        assertEquals(3, herbs.getAdapter().getItemCount());
        doctor.click(R.id.acti_order_details_pres_more_tv);
        assertEquals(4, herbs.getAdapter().getItemCount());
        assertTrue(doctor.shows("收起"));
        doctor.click(R.id.acti_order_details_pres_save_tv);
        String name = "订单方" + System.nanoTime();
        doctor.type(R.id.dialog_save_pres_name_ev, name);
        doctor.click(R.id.dialog_save_pres_ok_tv);
        waitDialog(doctor, "提交成功");
        // The saved prescription is looked up by its unique name through getPrescriptionByUid, for
        // uid 1, page 1 of 20, with an empty keyword.
        assertTrue(Phone.call("getPrescriptionByUid", "uid", "1", "p", "1", "psize", "20", "kw", "").contains(name));

        Phone patient = Phone.home(Phone.PATIENT_TEL);
        patient.click(R.id.main_bot_op_me_lay);
        patient.click(R.id.frag_me_order_trans_lay);
        patient.waitFor("paid order 2", () -> row(patient, "风寒感冒，恶寒发热") != null);
        row(patient, "风寒感冒，恶寒发热").performClick();
        ActivityOrderDetails mine = patient.waitForScreen(ActivityOrderDetails.class);
        patient.waitForText("风寒感冒，恶寒发热");
        int theme = mine.getResources().getColor(R.color.color_theme);
        // For a paid order, the patient's view colours the paid state label with the theme colour.
        assertEquals(theme, ((TextView) mine.findViewById(R.id.acti_order_details_state_payed_tv)).getCurrentTextColor());
        assertTrue(patient.shows("张仲华"));
        patient.click(R.id.acti_order_details_opt_finish_tv);
        confirm(patient);
        waitDialog(patient, "签收成功");
        // The stored state is already 2 before the success dialog is dismissed.
        assertEquals("2", state("2"));
        // Dismissing the success dialog makes the details reload, after which the sign action no
        // longer shows.
        confirm(patient);
        patient.waitFor("reloaded", () -> mine.findViewById(R.id.acti_order_details_opt_finish_tv).getVisibility() != View.VISIBLE);
    }

    /** Opens the pay screen of a new unpaid order from the doctor's unpaid list. */
    static Phone payScreen(String reason) {
        unpaidOrder(reason);
        return payScreenOf(reason);
    }

    /** The doctor's unpaid orders, once they show the order with that reason. */
    static Phone unpaidList(String reason) {
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.click(R.id.main_bot_op_me_lay);
        phone.click(R.id.frag_me_order_no_pay_lay);
        phone.waitFor("unpaid row", () -> row(phone, reason) != null);
        return phone;
    }

    static Phone payScreenOf(String reason) {
        Phone phone = unpaidList(reason);
        // The row's pay action opens ActivityOrderPay with the order id as the orderId extra,
        // which the tests read back from its intent.
        row(phone, reason).findViewById(R.id.adapter_order_list_opt_pay_tv).performClick();
        phone.waitForScreen(ActivityOrderPay.class);
        phone.waitForText(reason);
        return phone;
    }

    static void popup(Phone phone, int id) {
        // The application shadow tracks popups, so this finds the last one opened on any screen.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // The option is clicked inside the popup's own content view, not on the activity.
        pop.getContentView().findViewById(id).performClick();
        phone.settle();
    }

    @Test
    public void payingWithoutAPaymentAppLeavesTheOrderUnpaid() {
        String reason = "支付" + System.nanoTime();
        Phone phone = payScreen(reason);
        ActivityOrderPay pay = (ActivityOrderPay) phone.top();
        String id = pay.getIntent().getStringExtra("orderId");
        phone.click(R.id.acti_order_details_opt_pay_self_tv);
        popup(phone, R.id.lay_pop_pay_self_alipay_lay);
        // The test expects the Alipay choice to end in the failure toast here.
        phone.waitFor("alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        phone.waitForScreen(ActivityOrderPay.class);
        phone.click(R.id.acti_order_details_opt_pay_self_tv);
        popup(phone, R.id.lay_pop_pay_self_wx_lay);
        phone.waitFor("wechat started", () -> "启动微信".equals(ShadowToast.getTextOfLatestToast()));
        // The test opens the pay callback screen itself and feeds it a failed response with
        // ERR_COMM, as the WeChat answer would arrive.
        WXPayEntryActivity entry = phone.open(WXPayEntryActivity.class, new Intent());
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        entry.onResp(resp);
        phone.settle();
        phone.waitForScreen(ActivityOrderPay.class);
        // The failure dialog shows on the pay screen, and the order stays unpaid at 0.
        assertEquals("微信付款失败！", message());
        assertEquals("0", state(id));
    }

    @Test
    public void aPatientAndAddressPickedOnThePayScreenAreSavedWithTheOrderBeforePaying() {
        String name = "补选" + System.nanoTime();
        // A patient record and an address for uid 1, both carrying the unique name, so their rows
        // can be picked out of the choice lists.
        Phone.call("addMedical", "name", name, "sex", "0", "age", "28", "monthly", "0", "uid", "1");
        Phone.call("addAddress", "name", name, "tel", "13900000009", "prov", "浙江省", "city", "杭州市", "area", "西湖区",
                "address", "文二路1号", "uid", "1");
        // With empty patient and address ids, the first pay tap is refused with the request to
        // choose a patient.
        String id = unpaidOrder(name, "", "");
        Phone phone = payScreenOf(name);
        phone.click(R.id.acti_order_details_opt_pay_self_tv);
        assertEquals("请选择就诊人", ShadowToast.getTextOfLatestToast());
        phone.click(R.id.acti_order_details_patient_info_tv);
        // rowIn over the whole window finds the row on the choice screen that the info tap opened.
        phone.waitFor("patient row", () -> rowIn(phone, name) != null);
        rowIn(phone, name).performClick();
        phone.waitForScreen(ActivityOrderPay.class);
        phone.click(R.id.acti_order_details_address_main_lay);
        phone.waitFor("address row", () -> rowIn(phone, "13900000009") != null);
        rowIn(phone, "13900000009").performClick();
        phone.waitForScreen(ActivityOrderPay.class);
        phone.click(R.id.acti_order_details_opt_pay_self_tv);
        // The payment fails, but the picked patient and address are expected to be stored with the
        // order first.
        popup(phone, R.id.lay_pop_pay_self_alipay_lay);
        phone.waitFor("alipay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject o = JSON.parseObject(Phone.call("getOrderInfoById", "id", id)).getJSONObject("data");
        // Joining the four fields into one string lets a single assertEquals show every mismatch
        // at once.
        assertEquals(name + " 13900000009 " + name + " 0", o.getString("pat_name") + " " + o.getString("addresstel") + " "
                + o.getString("reason") + " " + o.getString("paystate"));
    }

    @Test
    public void orderDetailsReloadAfterAPayment() {
        String reason = "付后" + System.nanoTime();
        String id = unpaidOrder(reason);
        Phone phone = unpaidList(reason);
        row(phone, reason).performClick();
        phone.waitForScreen(ActivityOrderDetails.class);
        phone.waitForText(reason);
        // The order is changed behind the open details screen, so the new reason can only appear
        // if the screen fetches the order again.
        orderCall("editOrder", reason + "已付", "1", "1", "id", id);
        WXPayEntryActivity entry = phone.open(WXPayEntryActivity.class, new Intent());
        PayResp resp = new PayResp();
        // A success response to the pay callback should show a toast and return to the details
        // screen, reloaded.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        phone.waitForScreen(ActivityOrderDetails.class);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        phone.waitForText(reason + "已付");
    }

    @Test
    public void theDoctorLetsSomeoneElsePayByQrCodeOrWeChat() throws Exception {
        String reason = "代付" + System.nanoTime();
        Phone phone = payScreen(reason);
        String id = phone.top().getIntent().getStringExtra("orderId");
        phone.click(R.id.acti_order_details_opt_pay_tv);
        popup(phone, R.id.lay_pop_pay_other_code_lay);
        ActivityShowQrCode qr = phone.waitForScreen(ActivityShowQrCode.class);
        // The QR image is read back as pixels and decoded with ZXing to get the link it holds.
        Bitmap bmp = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.act_show_qr_code_iv)).getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
        // The link must end with the order path, where the order id appears both in the path and
        // as the orderid parameter.
        assertTrue(link, link.endsWith("/order/id/" + id + "?orderid=" + id));
        phone.click(R.id.act_show_qr_code_close_iv);
        phone.waitForScreen(ActivityOrderPay.class);
        phone.click(R.id.acti_order_details_opt_pay_tv);
        popup(phone, R.id.lay_pop_pay_other_wx_lay);
        // Choosing WeChat for someone else's payment shows a toast asking to install WeChat in
        // this environment.
        assertEquals("请先安装最新版微信APP", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePatientRatesASignedOrder() {
        Phone phone = Phone.home(Phone.PATIENT_TEL);
        phone.click(R.id.main_bot_op_me_lay);
        // frag_me_order_finish_lay opens the patient's list that holds seeded signed order 3.
        phone.click(R.id.frag_me_order_finish_lay);
        phone.waitFor("signed order 3", () -> row(phone, "心悸失眠，多梦易醒") != null);
        row(phone, "心悸失眠，多梦易醒").findViewById(R.id.adapter_order_list_opt_comment_tv).performClick();
        phone.waitForScreen(ActivityOrderComment.class);
        phone.waitForText("张仲华");
        phone.click(R.id.acti_order_comment_star_five_iv);
        phone.click(R.id.acti_order_comment_submit_tv);
        // A star alone is refused, because content is required before submitting.
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());
        phone.type(R.id.acti_order_comment_content_ev, "医术高明");
        phone.click(R.id.acti_order_comment_submit_tv);
        waitDialog(phone, "评价成功");
        JSONObject o = JSON.parseObject(Phone.call("getOrderInfoById", "id", "3")).getJSONObject("data");
        // After rating, the test expects paystate 3, star 5 and the typed comment on order 3.
        assertEquals("3 5 医术高明", o.getString("paystate") + " " + o.getString("star") + " " + o.getString("comment"));
        confirm(phone);
        // Confirming the dialog returns to the list, which must hide the comment action on that
        // row once it reloads.
        phone.waitFor("list refreshed", () -> phone.top() instanceof ActivityOrderList && row(phone, "心悸失眠，多梦易醒") != null
                && row(phone, "心悸失眠，多梦易醒").findViewById(R.id.adapter_order_list_opt_comment_tv).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theDoctorSeesAPatientsOrderHistoryFromTheChat() {
        // Seeds a chat message between patient uid 2 and doctor uid 1, so the doctor's patient
        // list has a chat row to open.
        Phone.call("addPatientChat", "p_uid", "2", "d_uid", "1", "p_who", "1", "p_ctx", "想复诊");
        Phone phone = Phone.home(Phone.DOCTOR_TEL);
        phone.waitFor("home options", () -> rowIn(phone, "我的患者") != null);
        rowIn(phone, "我的患者").performClick();
        phone.waitFor("chat row", () -> rowIn(phone, "李明") != null);
        rowIn(phone, "李明").performClick();
        phone.waitForScreen(ActivityChat.class);
        phone.click(R.id.acti_chat_history_iv);
        phone.waitForScreen(ActivityOrderHistory.class);
        // The history opened from the chat lists the patient's seeded order by its reason.
        phone.waitFor("history rows", () -> rowIn(phone, "脾胃虚弱，食少便溏") != null);
        assertTrue(phone.shows("李明"));
    }

    @Test
    public void aPatientAsksACopyPrescriptionAndTheDoctorTurnsItIntoAnOrder() {
        Phone patient = Phone.home(Phone.PATIENT_TEL);
        patient.click(R.id.header_frag_pat_index_normal_doc_lay);
        patient.waitFor("doctor row", () -> rowIn(patient, "张仲华") != null);
        rowIn(patient, "张仲华").performClick();
        patient.waitForScreen(ActivityDoctorIndexNew.class);
        patient.click(R.id.act_doctor_index_subscribe_tv);
        patient.waitForScreen(ActivitySubscribeAdd.class);
        patient.click(R.id.acti_subscribe_add_submit_tv);
        // Submitting checks the patient before the address, so each toast appears in turn as the
        // fields are filled.
        assertEquals("请选择就诊人", ShadowToast.getTextOfLatestToast());
        patient.click(R.id.acti_subscribe_add_patient_info_tv);
        patient.waitFor("patient row", () -> rowIn(patient, "李明") != null);
        rowIn(patient, "李明").performClick();
        patient.waitForScreen(ActivitySubscribeAdd.class);
        patient.click(R.id.acti_subscribe_add_submit_tv);
        assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
        patient.click(R.id.acti_subscribe_add_address_main_lay);
        patient.waitFor("address row", () -> rowIn(patient, "13800000002") != null);
        rowIn(patient, "13800000002").performClick();
        patient.waitForScreen(ActivitySubscribeAdd.class);
        // The tap goes straight to the view, and the next line checks at once, while the loading
        // dialog shown on submit is still up.
        patient.find(R.id.acti_subscribe_add_submit_tv).performClick();
        assertTrue("a second tap is held off", ShadowDialog.getLatestDialog() instanceof LoadingDialog && ShadowDialog.getLatestDialog().isShowing());
        waitDialog(patient, "提交成功");
        confirm(patient);
        // The count of requests for uid 1 is the number the doctor's home badge must show.
        int count = Integer.parseInt(JSON.parseObject(Phone.call("getOrderCountByUid", "uid", "1")).getString("data"));
        assertTrue(count > 0);

        Phone doctor = Phone.home(Phone.DOCTOR_TEL);
        doctor.waitFor("badge", () -> {
            View option = rowIn(doctor, "抄方申请");
            TextView tips = option == null ? null : option.findViewById(R.id.adapter_index_options_tips_tv);
            // The badge must be visible and show exactly that count.
            return tips != null && tips.getVisibility() == View.VISIBLE && String.valueOf(count).equals(tips.getText().toString());
        });
        rowIn(doctor, "抄方申请").performClick();
        doctor.waitForScreen(ActivitySubscribeList.class);
        doctor.waitFor("request row", () -> rowIn(doctor, "李明") != null);
        rowIn(doctor, "李明").performClick();
        doctor.waitForScreen(ActivityMedicalRecordEdit.class);
        doctor.waitForText("李明   35岁   男");
        doctor.click(R.id.acti_medical_record_pres_change_tv);
        Activity herbs = doctor.waitForScreen(ActivityHerbMedicineEdit.class);
        // Instead of driving the herb picker, the test hands back one chosen herb as the herbList
        // result extra and closes the picker.
        HerbInfo herb = new HerbInfo();
        herb.id = "3";
        herb.h_name = "黄芪";
        herb.h_price = "0.25";
        herb.unit = "g";
        herb.setHerbWeight("12");
        ArrayList<HerbInfo> chosen = new ArrayList<>();
        chosen.add(herb);
        herbs.setResult(Activity.RESULT_OK, new Intent().putExtra("herbList", chosen));
        herbs.finish();
        doctor.settle();
        doctor.click(R.id.acti_medical_record_times_tv);
        // The times choice opens a dialog list, and item 1 of it is picked.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv_with_cancel_lv);
        lv.performItemClick(null, 1, 1);
        String reason = "抄方" + System.nanoTime();
        doctor.type(R.id.acti_medical_record_reason_tv, reason);
        doctor.type(R.id.acti_medical_record_remark_tv, "按时服用");
        doctor.click(R.id.acti_medical_record_drink_type_inner_tv);
        doctor.click(R.id.acti_medical_record_submit_tv);
        waitDialog(doctor, "提交成功");
        confirm(doctor);
        // Submitting and confirming leads to the pay screen of the new order, which must be stored
        // unpaid.
        doctor.waitForScreen(ActivityOrderPay.class);
        doctor.waitForText(reason);
        assertEquals("0", JSON.parseObject(Phone.call("getOrderInfoById", "id", doctor.top().getIntent().getStringExtra("orderId")))
                .getJSONObject("data").getString("paystate"));
    }

    /** The row of a list under root (a RecyclerView, ListView or GridView child) that shows the text, or null; scrolls a list down as a person would. */
    static View rowIn(View root, String text) {
        // Hidden views and everything under them are skipped.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof RecyclerView || root instanceof AbsListView) {
            ViewGroup g = (ViewGroup) root;
            // Up to 30 passes, each scrolling a RecyclerView by half its height, cover about 15
            // list heights. Each pass checks only the rows laid out at that moment.
            for (int scroll = 0; scroll < 30; scroll++) {
                for (int i = 0; i < g.getChildCount(); i++) {
                    List<String> out = new ArrayList<>();
                    texts(g.getChildAt(i), out);
                    if (out.contains(text)) {
                        return g.getChildAt(i);
                    }
                }
                // Other lists, and a RecyclerView that cannot scroll further down, are checked
                // once as laid out.
                if (!(g instanceof RecyclerView) || !g.canScrollVertically(1)) {
                    break;
                }
                // The list is left where the search stopped, and a later call only scrolls further
                // down from there.
                g.scrollBy(0, g.getHeight() / 2);
            }
        }
        // Recurses into all children, a list's own rows included, and returns the first match
        // depth first, so views nested under a list that held no match are still searched.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = rowIn(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View rowIn(Phone phone, String text) {
        // Searches the whole window of the top screen, including choice lists shown on it.
        return rowIn(phone.top().getWindow().getDecorView(), text);
    }

    /** Waits for a showing message dialog with that text. */
    static void waitDialog(Phone phone, String text) {
        // Waits until the latest alert dialog is showing and its message equals the text exactly.
        phone.waitFor("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && text.equals(message()));
    }

    /** Taps a tab of the order tabs. */
    static void tab(Phone phone, int index) {
        EnhanceTabLayout tabs = phone.top().findViewById(R.id.enhance_tab_layout);
        // Selecting the tab changes the page shown, and phone.settle follows so that page's list
        // can load before rows are read.
        tabs.getTabLayout().getTabAt(index).select();
        phone.settle();
    }
}
