/*
 * Holds fixed int constants, one per named string entry, with no methods or instance state; other
 * code only reads them as static fields. Values rise in declaration order and are grouped by name
 * prefix, with gaps between some groups. Because each field is a compile-time constant, javac
 * copies its value into every class that reads it. A changed value therefore only takes effect in
 * those readers after they are recompiled.
 */
package net.melsafen.jhub.inappsdk;

/**
 * The dollar sign is an ordinary identifier character, so this is a top-level final class named
 * R$string. It declares no constructor, so Java supplies a public no-argument one, though an
 * instance would carry no state.
 */
public final class R$string {
    /**
     * The CH_SDK_ group runs on consecutive values from 2131820544 to 2131820594, so its 51 names
     * each map to a distinct int. Two names sharing a value would be indistinguishable to any code
     * that compares these ints.
     */
    public static final int CH_SDK_Subscription_Day = 2131820544;
    public static final int CH_SDK_Subscription_Month = 2131820545;
    public static final int CH_SDK_Subscription_Month_DayPay = 2131820546;
    public static final int CH_SDK_Subscription_Week = 2131820547;
    public static final int CH_SDK_Subscription_Year = 2131820548;
    public static final int CH_SDK_accept_your_purchase = 2131820549;
    public static final int CH_SDK_and = 2131820550;
    public static final int CH_SDK_billing_unavailable = 2131820551;
    public static final int CH_SDK_buy = 2131820552;
    public static final int CH_SDK_buy_by_IPG = 2131820553;
    public static final int CH_SDK_buy_by_mtn = 2131820554;
    public static final int CH_SDK_buy_done = 2131820555;
    public static final int CH_SDK_cancel = 2131820556;
    public static final int CH_SDK_complete_payment = 2131820557;
    public static final int CH_SDK_continue = 2131820558;
    public static final int CH_SDK_developer_error = 2131820559;
    public static final int CH_SDK_error = 2131820560;
    public static final int CH_SDK_error_number = 2131820561;
    public static final int CH_SDK_failed_connect = 2131820562;
    public static final int CH_SDK_failed_download_401 = 2131820563;
    public static final int CH_SDK_failed_empty_result = 2131820564;
    public static final int CH_SDK_failed_service = 2131820565;
    public static final int CH_SDK_failed_ssl_handshake = 2131820566;
    public static final int CH_SDK_failed_ssl_handshake_time = 2131820567;
    public static final int CH_SDK_failed_temp_down = 2131820568;
    public static final int CH_SDK_invalid_buy_id = 2131820569;
    public static final int CH_SDK_invalid_mobile_no = 2131820570;
    public static final int CH_SDK_invalid_uuid = 2131820571;
    public static final int CH_SDK_irancell_authentication = 2131820572;
    public static final int CH_SDK_is_mandatory = 2131820573;
    public static final int CH_SDK_label_enter_irancell_number = 2131820574;
    public static final int CH_SDK_label_irancell_number = 2131820575;
    public static final int CH_SDK_marketId = 2131820576;
    public static final int CH_SDK_mobile_no = 2131820577;
    public static final int CH_SDK_mtn_verify_code = 2131820578;
    public static final int CH_SDK_must_be_4_letters_at_least = 2131820579;
    public static final int CH_SDK_ok = 2131820580;
    public static final int CH_SDK_permission = 2131820581;
    public static final int CH_SDK_permission_detail = 2131820582;
    public static final int CH_SDK_please_enter_irancell_verify = 2131820583;
    public static final int CH_SDK_price = 2131820584;
    public static final int CH_SDK_renewable = 2131820585;
    public static final int CH_SDK_send_irancell_verify_for = 2131820586;
    public static final int CH_SDK_setting = 2131820587;
    public static final int CH_SDK_sim = 2131820588;
    public static final int CH_SDK_subscription = 2131820589;
    public static final int CH_SDK_success = 2131820590;
    public static final int CH_SDK_t = 2131820591;
    public static final int CH_SDK_username = 2131820592;
    public static final int CH_SDK_will_be_pay_by_mtn = 2131820593;
    public static final int CH_SDK_with = 2131820594;
    /**
     * The abc_ values continue straight on from the last CH_SDK_ value: 2131820594 plus one gives
     * 2131820595 here.
     */
    public static final int abc_action_bar_home_description = 2131820595;
    public static final int abc_action_bar_up_description = 2131820596;
    public static final int abc_action_menu_overflow_description = 2131820597;
    public static final int abc_action_mode_done = 2131820598;
    public static final int abc_activity_chooser_view_see_all = 2131820599;
    public static final int abc_activitychooserview_choose_application = 2131820600;
    public static final int abc_capital_off = 2131820601;
    public static final int abc_capital_on = 2131820602;
    /**
     * The sequence jumps from 2131820602 to 2131820613, leaving ten values between them unassigned
     * in this class. Code must not assume abc_ values are contiguous or derive one from another by
     * adding an offset.
     */
    public static final int abc_search_hint = 2131820613;
    public static final int abc_searchview_description_clear = 2131820614;
    public static final int abc_searchview_description_query = 2131820615;
    public static final int abc_searchview_description_search = 2131820616;
    public static final int abc_searchview_description_submit = 2131820617;
    public static final int abc_searchview_description_voice = 2131820618;
    public static final int abc_shareactionprovider_share_with = 2131820619;
    public static final int abc_shareactionprovider_share_with_application = 2131820620;
    public static final int abc_toolbar_collapse_description = 2131820621;
    /**
     * The common_ entries start after a further gap, at 2131820681, and skip 2131820687 between
     * the install title and the notification ticker. Their values are therefore not contiguous
     * either.
     */
    public static final int common_google_play_services_enable_button = 2131820681;
    public static final int common_google_play_services_enable_text = 2131820682;
    public static final int common_google_play_services_enable_title = 2131820683;
    public static final int common_google_play_services_install_button = 2131820684;
    public static final int common_google_play_services_install_text = 2131820685;
    public static final int common_google_play_services_install_title = 2131820686;
    public static final int common_google_play_services_notification_ticker = 2131820688;
    public static final int common_google_play_services_unknown_issue = 2131820689;
    public static final int common_google_play_services_unsupported_text = 2131820690;
    public static final int common_google_play_services_update_button = 2131820691;
    public static final int common_google_play_services_update_text = 2131820692;
    public static final int common_google_play_services_update_title = 2131820693;
    public static final int common_google_play_services_updating_text = 2131820694;
    public static final int common_google_play_services_wear_update_text = 2131820695;
    public static final int common_open_on_phone = 2131820696;
    public static final int common_signin_button_text = 2131820697;
    public static final int common_signin_button_text_long = 2131820698;
    /**
     * The last three constants sit far apart, at 2131820737, 2131820829 and 2131820844, each
     * larger than the one before, keeping the ascending order seen throughout the class.
     */
    public static final int fcm_fallback_notification_channel_label = 2131820737;
    public static final int search_menu_title = 2131820829;
    public static final int status_bar_notification_info_overflow = 2131820844;
}
