/*
 * Holds one bill's fields, all set once by the constructor. Only dateOnly can change afterwards,
 * through its setter, so a list can mark month header rows among ordinary bills.
 */
package utils.objects;

/**
 * One bill row of table_bill_info, or a month header row of the bill list (dateOnly 1).
 * state -1 means unset.
 */
public class BillInfoBean {
	private String no, pid, account, info, month, date;
	/**
	 * The only constructor overwrites this initial value, so a -1 here must come from the caller.
	 */
	private int state = -1;
	/**
	 * Starts at 0, a plain bill row, for every new bean. setDateOnly(1) turns the bean into a
	 * header row.
	 */
	private int dateOnly;

	public BillInfoBean(String no, String pid, String account, int state, String info, String month, String date) {
		this.no = no;
		this.pid = pid;
		this.account = account;
		this.state = state;
		this.info = info;
		this.month = month;
		this.date = date;
	}

	public String getNo() {
		return no;
	}

	public String getPid() {
		return pid;
	}

	public String getAccount() {
		return account;
	}

	public int getState() {
		return state;
	}

	public String getInfo() {
		return info;
	}

	public String getMonth() {
		return month;
	}

	public String getDate() {
		return date;
	}

	public int getDateOnly() {
		return dateOnly;
	}

	public void setDateOnly(int dateOnly) {
		this.dateOnly = dateOnly;
	}

	@Override
	public String toString() {
		// Prints every field, including dateOnly, in declaration order.
		return "BillInfoBean[no=" + no + ", pid=" + pid + ", account=" + account + ", state=" + state
				+ ", info=" + info + ", month=" + month + ", date=" + date + ", dateOnly=" + dateOnly + "]";
	}
}
