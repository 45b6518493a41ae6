/*
 * Holds one order line as immutable strings, with no parsing or checks on price or counts.
 */
package utils.objects;

/** One goods line of an order, as OrderToJson writes and reads it. */
public class OrderGoodsBean {
	private String code, price, minute, rec_num, month_num, num;

	/**
	 * The parameter order differs from GoodsBean's constructor, where month_num comes second, so
	 * match values by name, not by position.
	 */
	public OrderGoodsBean(String code, String price, String minute, String rec_num, String month_num, String num) {
		this.code = code;
		this.price = price;
		this.minute = minute;
		this.rec_num = rec_num;
		this.month_num = month_num;
		this.num = num;
	}

	public String getCode() {
		return code;
	}

	public String getPrice() {
		return price;
	}

	public String getMinute() {
		return minute;
	}

	public String getRec_num() {
		return rec_num;
	}

	public String getMonth_num() {
		return month_num;
	}

	public String getNum() {
		return num;
	}
}
