/*
 * Built in two steps: the constructor stores the status values and setTitleName stores the
 * matching labels, so every title getter returns null until setTitleName has run. Each value
 * getter has a twin that returns its title, which lets a list show title and value side by side.
 * All entries stay text as received.
 */
package utils.objects;

/** Package/balance status of a watch SIM (query_cms_status): each value and its display title. */
public class QueryStatusBean {
	/**
	 * These eleven values pair by name with the eleven _title fields below.
	 */
	private String money, minute, pkg_in_mins, pkg_out_mins, pkg_num, call_state, deduct_time, end_time, sen_num,
			rec_num, record_num;
	private String money_title, minute_title, pkg_in_mins_title, pkg_out_mins_title, pkg_num_title,
			call_state_title, deduct_time_title, end_time_title, sen_num_title, rec_num_title, record_num_title;

	/** cmd is part of the reply but nothing shows it. */
	public QueryStatusBean(String money, String minute, String pkg_in_mins, String pkg_out_mins, String pkg_num,
			String call_state, String deduct_time, String end_time, String sen_num, String rec_num,
			String record_num, String cmd) {
		// Values are set only here and have no setters, so a new status reply needs a new bean.
		this.money = money;
		this.minute = minute;
		this.pkg_in_mins = pkg_in_mins;
		this.pkg_out_mins = pkg_out_mins;
		this.pkg_num = pkg_num;
		this.call_state = call_state;
		this.deduct_time = deduct_time;
		this.end_time = end_time;
		this.sen_num = sen_num;
		this.rec_num = rec_num;
		this.record_num = record_num;
	}

	/**
	 * The parameters follow the constructor's order one for one, so each title lines up with its
	 * value; passing them in another order compiles and silently puts the wrong label on a value.
	 */
	public void setTitleName(String money_title, String minute_title, String pkg_in_mins_title,
			String pkg_out_mins_title, String pkg_num_title, String call_state_title, String deduct_time_title,
			String end_time_title, String sen_num_title, String rec_num_title, String record_num_title,
			String cmd_title) {
		// Each call overwrites all eleven titles, writing null for any null argument.
		this.money_title = money_title;
		this.minute_title = minute_title;
		this.pkg_in_mins_title = pkg_in_mins_title;
		this.pkg_out_mins_title = pkg_out_mins_title;
		this.pkg_num_title = pkg_num_title;
		this.call_state_title = call_state_title;
		this.deduct_time_title = deduct_time_title;
		this.end_time_title = end_time_title;
		this.sen_num_title = sen_num_title;
		this.rec_num_title = rec_num_title;
		this.record_num_title = record_num_title;
	}

	public String getMoney() {
		return money;
	}

	public String getMoney_title() {
		return money_title;
	}

	public String getMinute() {
		return minute;
	}

	public String getMinute_title() {
		return minute_title;
	}

	public String getPkg_in_mins() {
		return pkg_in_mins;
	}

	public String getPkg_in_mins_title() {
		return pkg_in_mins_title;
	}

	public String getPkg_out_mins() {
		return pkg_out_mins;
	}

	public String getPkg_out_mins_title() {
		return pkg_out_mins_title;
	}

	public String getPkg_num() {
		return pkg_num;
	}

	public String getPkg_num_title() {
		return pkg_num_title;
	}

	public String getCall_state() {
		return call_state;
	}

	public String getCall_state_title() {
		return call_state_title;
	}

	public String getDeduct_time() {
		return deduct_time;
	}

	public String getDeduct_time_title() {
		return deduct_time_title;
	}

	public String getEnd_time() {
		return end_time;
	}

	public String getEnd_time_title() {
		return end_time_title;
	}

	public String getSen_num() {
		return sen_num;
	}

	public String getSen_num_title() {
		return sen_num_title;
	}

	public String getRec_num() {
		return rec_num;
	}

	public String getRec_num_title() {
		return rec_num_title;
	}

	public String getRecord_num() {
		return record_num;
	}

	public String getRecord_num_title() {
		return record_num_title;
	}
}
