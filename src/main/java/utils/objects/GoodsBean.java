/*
 * Holds one package offer as immutable strings; every value, including price and month count,
 * stays text exactly as received, and nothing here parses or checks it.
 */
package utils.objects;

import java.io.Serializable;

/** One purchasable package (goods_info reply / table_goods_info row). */
public class GoodsBean implements Serializable {
	private String code, month_num, name, describe, price, minute, rec_num, img_ref, img_fn;

	/**
	 * month_num comes second here but fifth in OrderGoodsBean, so copying between the two by
	 * position mixes up fields.
	 */
	public GoodsBean(String code, String month_num, String name, String describe, String price, String minute,
			String rec_num, String img_ref, String img_fn) {
		this.code = code;
		this.month_num = month_num;
		this.name = name;
		this.describe = describe;
		this.price = price;
		this.minute = minute;
		this.rec_num = rec_num;
		this.img_ref = img_ref;
		this.img_fn = img_fn;
	}

	public String getCode() {
		return code;
	}

	public String getMonth_num() {
		return month_num;
	}

	public String getName() {
		return name;
	}

	public String getDescribe() {
		return describe;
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

	public String getImg_ref() {
		return img_ref;
	}

	public String getImg_fn() {
		return img_fn;
	}
}
