package linktop.bw.controller;

/**
 * 推送操作: each constant is the operation string of a push ("status:operation:tk"), so
 * PushCb.valueOf(operation) finds it.
 */
public enum PushCb {
    record_loc, record, normal_loc, urgent_loc, bind, sos_record, hello_record, cmd_report,
    low_bat, arrive, attend_loc, leave, unk_zone_stay, unk_zone_move, unbind, charging, sos_loc,
    hello_loc, bi_bin, destroy_loc, voice, new_sim_loc, pay_balance, pay_order;

    public String getName() {
        return name();
    }
}
