/*
 * Holds integer identifiers as compile-time constants, split by resource type into one nested
 * class for arrays and one for strings, with no methods and no state beyond these constants. Each
 * value follows the packed Android resource id layout 0xPPTTEEEE: the top byte 0x7f is the
 * application package, the next byte is the type (0x03 for the one array, 0x10 for every string
 * here), and the low 16 bits are the entry index within that type. Because static final int fields
 * are constants, javac copies their values into every class that reads them, so a changed value
 * only reaches a caller once that caller is recompiled. The numbers only resolve to the intended
 * resource while they match the resource table built alongside this code.
 */
package unnamed;

/**
 * Declared final so it cannot be subclassed; callers reach the ids through the nested type
 * classes, so this outer class serves only as a namespace.
 */
public final class AppResources {
    // type array
    public static final class ArrayRes {
        // compiled string array
        public static final int t9lookup = 0x7f030004;
    }

    // type string
    public static final class StringRes {

        // Name                                   Value
        // ----                                   -----
        public static final int common_google_play_services_enable_button = 0x7f1001e2;
        /**
         * The opening run covers entries 0x1e2 to 0x1f3 with no gap, so each value is the one
         * above it plus one; for example 0x7f1001e2 splits into package 0x7f, type 0x10 and entry
         * 0x01e2, which is 482 in decimal.
         */
        public static final int common_google_play_services_enable_text = 0x7f1001e3;
        public static final int common_google_play_services_enable_title = 0x7f1001e4;
        public static final int common_google_play_services_install_button = 0x7f1001e5;
        public static final int common_google_play_services_install_text = 0x7f1001e6;
        public static final int common_google_play_services_install_title = 0x7f1001e7;
        public static final int common_google_play_services_notification_channel_name = 0x7f1001e8;
        public static final int common_google_play_services_notification_ticker = 0x7f1001e9;
        public static final int common_google_play_services_unknown_issue = 0x7f1001ea;
        public static final int common_google_play_services_unsupported_text = 0x7f1001eb;
        public static final int common_google_play_services_update_button = 0x7f1001ec;
        public static final int common_google_play_services_update_text = 0x7f1001ed;
        public static final int common_google_play_services_update_title = 0x7f1001ee;
        public static final int common_google_play_services_updating_text = 0x7f1001ef;
        public static final int common_google_play_services_wear_update_text = 0x7f1001f0;
        public static final int common_open_on_phone = 0x7f1001f1;
        public static final int common_signin_button_text = 0x7f1001f2;
        public static final int common_signin_button_text_long = 0x7f1001f3;
        /**
         * Declaration order means nothing to Java or to a resource lookup: this entry, 0xa0 or
         * 160, sits far below the run just above it, so a new field may go anywhere as long as its
         * number matches the resource table.
         */
        public static final int app_name = 0x7f1000a0;
        /**
         * Entry 0x4dc, or 1244, is the largest index among the strings in this class; the smallest
         * is 0x000, held by the field declared last.
         */
        public static final int status_bar_notification_info_overflow = 0x7f1004dc;
        /**
         * In the shown values, entry indices rise with the alphabetical order of the names within
         * a type: call 0x9c, mms 0x9d, sms 0x9e, which is why the mms field declared two lines
         * below holds the value between these two.
         */
        public static final int app_msg_blocked_call = 0x7f10009c;
        public static final int app_msg_blocked_sms = 0x7f10009e;
        public static final int app_msg_blocked_mms = 0x7f10009d;
        public static final int app_msg_missed_call = 0x7f10009f;
        public static final int msg_multimedia_message = 0x7f1003c3;
        /**
         * The five header ids here run 0x279 to 0x27d in name order (date, is_not_seen, name,
         * number, reason), not in the order they are declared.
         */
        public static final int export_cch_header_name = 0x7f10027b;
        public static final int export_cch_header_date = 0x7f100279;
        public static final int export_cch_header_number = 0x7f10027c;
        public static final int export_cch_header_reason = 0x7f10027d;
        public static final int export_cch_header_is_not_seen = 0x7f10027a;
        public static final int export_call = 0x7f100275;
        public static final int export_message = 0x7f10028a;
        public static final int export_header_calltype = 0x7f100281;
        public static final int export_header_favorite_number = 0x7f100282;
        public static final int export_header_name = 0x7f100284;
        public static final int export_header_type = 0x7f100288;
        public static final int export_header_message_text = 0x7f100283;
        public static final int export_header_phonenumbers = 0x7f100286;
        public static final int export_header_reason = 0x7f100287;
        public static final int export_header_when = 0x7f100289;
        /**
         * Entry 0x285 lies just below the plural form at 0x286 because the shorter name sorts
         * first, even though this line comes after that field.
         */
        public static final int export_header_phonenumber = 0x7f100285;
        /**
         * A lone entry at 0x2f2 with no adjacent value anywhere in this class, so its number
         * cannot be checked against a nearby run and has to be taken from the generated table.
         */
        public static final int ignore = 0x7f1002f2;
        /**
         * Every a_ prefixed id in this class falls in the low entries 0x000 to 0x05b, in line with
         * their early place in name order; a_action_acted, declared at the very end, holds 0x000.
         */
        public static final int a_label_missed_call_overlay_report = 0x7f100029;
        public static final int a_category_setting_dynamics = 0x7f10001a;
        public static final int a_action_setting_dynamics_messaging_app = 0x7f10000f;
        public static final int a_action_setting_dynamics_phone_app = 0x7f100010;
        public static final int a_label_setting_dynamics_free = 0x7f100030;
        public static final int a_label_setting_dynamics_premium_not_enh = 0x7f100033;
        public static final int a_label_setting_dynamics_premium_enh = 0x7f100032;
        /**
         * The four blocking ids sort as conflict_priority, l1, l2, similar_numbers and so hold
         * 0x0b, 0x0c, 0x0d and 0x0e, although l2 is declared first.
         */
        public static final int a_action_setting_dynamics_blocking_l2 = 0x7f10000d;
        public static final int a_action_setting_dynamics_total = 0x7f100011;
        public static final int a_label_setting_dynamics_missed_call_notification = 0x7f100031;
        public static final int a_action_setting_dynamics_blocking_l1 = 0x7f10000c;
        public static final int a_action_setting_dynamics_blocking_conflict_priority = 0x7f10000b;
        public static final int a_action_setting_dynamics_blocking_similar_numbers = 0x7f10000e;
        public static final int a_label_setting_dynamics_blocked_call_notification = 0x7f10002f;
        public static final int a_language_system = 0x7f100037;
        public static final int a_action_missed_call_overlay_corrected_not_spam = 0x7f100006;
        public static final int a_action_missed_call_overlay_corrected_spam = 0x7f100007;
        public static final int a_label_missed_call_overlay_save_to_contacts = 0x7f10002a;
        public static final int a_action_missed_call_overlay_action_taken = 0x7f100005;
        public static final int a_label_missed_call_overlay_sms = 0x7f10002b;
        public static final int a_label_missed_call_overlay_block_unknown = 0x7f100025;
        public static final int a_label_missed_call_overlay_unblock_unknown = 0x7f10002e;
        public static final int a_label_missed_call_overlay_block = 0x7f100022;
        public static final int a_label_missed_call_overlay_block_private = 0x7f100024;
        public static final int a_label_missed_call_overlay_block_alphanumeric = 0x7f100023;
        public static final int a_label_missed_call_overlay_allow = 0x7f100021;
        public static final int a_label_missed_call_overlay_unblock_alphanumeric = 0x7f10002c;
        public static final int a_label_missed_call_overlay_call = 0x7f100026;
        /**
         * Entry 0x19 falls between the two other a_category ids, 0x18 for cch and 0x1a for
         * setting_dynamics, matching their name order rather than their declaration order.
         */
        public static final int a_category_missed_call_overlay = 0x7f100019;
        public static final int a_label_missed_call_overlay_premium = 0x7f100028;
        public static final int a_action_missed_call_overlay_displayed_blocked = 0x7f100008;
        public static final int a_action_missed_call_overlay_displayed_missed = 0x7f100009;
        public static final int a_category_cch = 0x7f100018;
        public static final int a_action_cch_setting_dynamics = 0x7f100003;
        public static final int a_action_cch_device_activation = 0x7f100001;
        public static final int a_action_cch_device_dynamics = 0x7f100002;
        public static final int a_phone_app = 0x7f100044;
        public static final int a_sms = 0x7f100055;
        public static final int a_negative = 0x7f100042;
        public static final int a_positive = 0x7f100045;
        public static final int a_promt_to_change_blockmode = 0x7f100046;
        public static final int a_tos_accepted = 0x7f100057;
        /**
         * These three ids, 0x4c4 to 0x4c6, continue the stat_event run 0x4bb to 0x4c3 declared
         * near the end of the list, so the twelve stat_event fields together cover 0x4bb to 0x4c6
         * with no gap.
         */
        public static final int stat_event_purchase = 0x7f1004c5;
        public static final int stat_event_tos_accepted = 0x7f1004c6;
        public static final int stat_event_number_dialed = 0x7f1004c4;
        public static final int call_blocked = 0x7f1000f0;
        public static final int a_label_sync_finished = 0x7f100034;
        public static final int a_label_sync_started = 0x7f100035;
        public static final int a_action_received = 0x7f10000a;
        public static final int a_action_shown = 0x7f100012;
        public static final int a_action_synchronization = 0x7f100013;
        public static final int a_automatic = 0x7f100014;
        public static final int a_blocking = 0x7f100015;
        /**
         * Disable sorts before enable, giving 0x1b and 0x1c.
         */
        public static final int a_dialer_mode_disable = 0x7f10001b;
        public static final int a_dialer_mode_enable = 0x7f10001c;
        public static final int a_fresh_start = 0x7f10001d;
        public static final int a_label_missed_call_overlay_free = 0x7f100027;
        public static final int a_label_missed_call_overlay_unblock_private = 0x7f10002d;
        public static final int a_language = 0x7f100036;
        public static final int a_language_to = 0x7f100038;
        public static final int a_leave_review_N_blocked_calls = 0x7f100039;
        public static final int a_leave_review_N_placed_calls = 0x7f10003a;
        public static final int a_leave_review_N_sms = 0x7f10003b;
        /**
         * The five a_lookup ids run 0x3c to 0x40 without a gap: the bare name first, then action,
         * failure, nodata and ok.
         */
        public static final int a_lookup = 0x7f10003c;
        public static final int a_lookup_action = 0x7f10003d;
        public static final int a_lookup_failure = 0x7f10003e;
        public static final int a_lookup_nodata = 0x7f10003f;
        public static final int a_lookup_ok = 0x7f100040;
        public static final int a_mms = 0x7f100041;
        public static final int a_number_dialed = 0x7f100043;
        public static final int a_purchase = 0x7f100047;
        /**
         * The twelve push notification ids run 0x48 to 0x53 in name order, starting with the bare
         * name and ending with token_sent; the ids between 0x48 and 0x53 that are declared here
         * leave no gap.
         */
        public static final int a_push_notification = 0x7f100048;
        public static final int a_push_notification_acted = 0x7f100049;
        public static final int a_push_notification_disable = 0x7f10004a;
        public static final int a_push_notification_enable = 0x7f10004b;
        public static final int a_push_notification_executed = 0x7f10004c;
        public static final int a_push_notification_received_payload = 0x7f10004d;
        public static final int a_push_notification_shown = 0x7f10004e;
        public static final int a_push_notification_token_failed = 0x7f10004f;
        public static final int a_push_notification_token_failed_server = 0x7f100050;
        public static final int a_push_notification_token_received = 0x7f100051;
        public static final int a_push_notification_token_requested = 0x7f100052;
        public static final int a_push_notification_token_sent = 0x7f100053;
        public static final int a_settings = 0x7f100054;
        public static final int a_token = 0x7f100056;
        public static final int a_unknown = 0x7f100058;
        public static final int a_version_status = 0x7f100059;
        public static final int a_version_upgrade_forced = 0x7f10005a;
        public static final int a_version_upgrade_suggested = 0x7f10005b;
        public static final int all_contacts_wo_groups = 0x7f10008f;
        public static final int all_numbers = 0x7f100090;
        /**
         * Entry 0xac; the related field declared last in the class holds 0xab, one below, since
         * 2_0 sorts before 3_0.
         */
        public static final int backup_csv_header_3_0 = 0x7f1000ac;
        public static final int bydefault = 0x7f1000ef;
        public static final int call_incoming = 0x7f1000f3;
        public static final int call_missed = 0x7f1000f4;
        public static final int call_outgoing = 0x7f1000f5;
        public static final int caller_id_overlay_reason_spam = 0x7f100122;
        public static final int cch_settings_allowed_list_and_contacts = 0x7f100170;
        public static final int cch_settings_allowed_list_only = 0x7f100171;
        public static final int cch_settings_no_restrictions = 0x7f10017d;
        public static final int drop = 0x7f10024a;
        public static final int error_empty_group = 0x7f100263;
        public static final int error_nonetwork = 0x7f10026a;
        public static final int language_auto = 0x7f1002f7;
        public static final int legacy_mode_disable = 0x7f100302;
        public static final int legacy_mode_enable = 0x7f100303;
        /**
         * The five mask ids are consecutive, 0x33c to 0x340, in name order from arbitrary to
         * partial.
         */
        public static final int mask_arbitrary = 0x7f10033c;
        public static final int mask_area = 0x7f10033d;
        public static final int mask_country = 0x7f10033e;
        public static final int mask_full = 0x7f10033f;
        public static final int mask_partial = 0x7f100340;
        public static final int number_private = 0x7f1003ee;
        public static final int number_unknown = 0x7f1003ef;
        public static final int permission_allowed = 0x7f1003f9;
        public static final int permission_blocked = 0x7f1003fa;
        /**
         * Between 0x3fb and 0x40e the values declared in this run skip 0x402, 0x404 to 0x407,
         * 0x409 and 0x40a; those entries belong to phone_filter fields declared further down, so a
         * check for an unused value has to scan the whole class.
         */
        public static final int phone_filter_black = 0x7f1003fb;
        public static final int phone_filter_community = 0x7f1003fc;
        public static final int phone_filter_contact = 0x7f1003fd;
        public static final int phone_filter_dnd = 0x7f1003fe;
        public static final int phone_filter_emailed = 0x7f1003ff;
        public static final int phone_filter_emergency_number = 0x7f100400;
        public static final int phone_filter_fake = 0x7f100401;
        public static final int phone_filter_none = 0x7f100403;
        public static final int phone_filter_reason_similar_number = 0x7f100408;
        public static final int phone_filter_toll_free = 0x7f10040b;
        public static final int phone_filter_unknown = 0x7f10040c;
        public static final int phone_filter_voicemailed = 0x7f10040d;
        public static final int phone_filter_white = 0x7f10040e;
        /**
         * The twelve phone_type ids run 0x40f to 0x41a with no gap and carry straight on from the
         * last phone_filter entry, 0x40e.
         */
        public static final int phone_type_fixed_line = 0x7f10040f;
        public static final int phone_type_fixed_or_mobile = 0x7f100410;
        public static final int phone_type_mobile = 0x7f100411;
        public static final int phone_type_pager = 0x7f100412;
        public static final int phone_type_personal = 0x7f100413;
        public static final int phone_type_premium_rate = 0x7f100414;
        public static final int phone_type_regular = 0x7f100415;
        public static final int phone_type_shared_cost = 0x7f100416;
        public static final int phone_type_toll_free = 0x7f100417;
        public static final int phone_type_uan = 0x7f100418;
        public static final int phone_type_voicemail = 0x7f100419;
        public static final int phone_type_voip = 0x7f10041a;
        public static final int sentToVoicemail = 0x7f100485;
        /**
         * First of the nine stat_event ids at the end of the run, holding 0x4bb up to 0x4c3 on the
         * leave_review line; the next value, 0x4c4, is held by a field declared earlier in the
         * class.
         */
        public static final int stat_event_blocked_call = 0x7f1004bb;
        public static final int stat_event_blocked_mms = 0x7f1004bc;
        public static final int stat_event_blocked_sms = 0x7f1004bd;
        public static final int stat_event_fresh_start = 0x7f1004be;
        public static final int stat_event_incoming_call = 0x7f1004bf;
        public static final int stat_event_incoming_mms = 0x7f1004c0;
        public static final int stat_event_incoming_sms = 0x7f1004c1;
        public static final int stat_event_install = 0x7f1004c2;
        /**
         * Entry 0x4c3 closes this block of stat_event fields; the fields after the blank lines
         * each repeat their value in a comment above them, and that comment has to be kept equal
         * to the field if either is edited.
         */
        public static final int stat_event_leave_review = 0x7f1004c3;


        // aapt resource value: 0x7f10001e
        public static final int a_general = 0x7f10001e;

        // aapt resource value: 0x7f100020
        public static final int a_install = 0x7f100020;

        // aapt resource value: 0x7f10001f
        public static final int a_incoming = 0x7f10001f;

        // aapt resource value: 0x7f100017
        public static final int a_calls = 0x7f100017;

        // aapt resource value: 0x7f100016
        public static final int a_call = 0x7f100016;

        // aapt resource value: 0x7f100004
        public static final int a_action_executed = 0x7f100004;

        // aapt resource value: 0x7f1003df
        public static final int not_applicable = 0x7f1003df;

        // aapt resource value: 0x7f100405
        public static final int phone_filter_reason_attorney = 0x7f100405;

        // aapt resource value: 0x7f100402
        public static final int phone_filter_non_numeric = 0x7f100402;

        // aapt resource value: 0x7f100407
        public static final int phone_filter_reason_not_in_allowed = 0x7f100407;

        // aapt resource value: 0x7f10040a
        public static final int phone_filter_similar_number = 0x7f10040a;

        // aapt resource value: 0x7f100409
        public static final int phone_filter_repeated_call = 0x7f100409;

        // aapt resource value: 0x7f100404
        public static final int phone_filter_private = 0x7f100404;

        // aapt resource value: 0x7f100406
        public static final int phone_filter_reason_carrier_marked = 0x7f100406;

        // aapt resource value: 0x7f100000
        public static final int a_action_acted = 0x7f100000;

        // aapt resource value: 0x7f1000ab
        public static final int backup_csv_header_2_0 = 0x7f1000ab;

    }

}
