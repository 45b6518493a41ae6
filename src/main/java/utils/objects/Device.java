/*
 * Holds one watch's settings as nullable strings, built through the nested Builder, which starts
 * from the device id and the signed-in account and then takes each optional field in any order.
 * build hands back the Builder's own Device rather than a copy, so Builder calls made after build
 * still change it. Apart from the id, every field also has a public setter.
 */
package utils.objects;

import android.content.Context;

/**
 * Settings of one watch (a device_table row / the device settings document). Unset fields stay
 * null, since DeviceDBManager writes only the non-null ones.
 */
public class Device {
	/**
	 * Final and set only by the private constructor, which only the Builder calls, so the id
	 * cannot change after construction.
	 */
	private final String device_id;
	private String nameOfKid, admin, birthday, grade, qrCode, receipt, sex, timeFormat, sleepTime, cmdmode, cmdtime;

	private Device(String device_id) {
		this.device_id = device_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getNameOfKid() {
		return nameOfKid;
	}

	public void setNameOfKid(String nameOfKid) {
		this.nameOfKid = nameOfKid;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	public String getSleepTime() {
		return sleepTime;
	}

	public void setSleepTime(String sleepTime) {
		this.sleepTime = sleepTime;
	}

	public String getCmdmode() {
		return cmdmode;
	}

	public void setCmdmode(String cmdmode) {
		this.cmdmode = cmdmode;
	}

	public String getCmdtime() {
		return cmdtime;
	}

	public void setCmdtime(String cmdtime) {
		this.cmdtime = cmdtime;
	}

	@Override
	public String toString() {
		// Two labels follow the server keys rather than the field names: receipt prints as img_r
		// and cmdtime as cmt.
		return "Device[id=" + device_id + ", name=" + nameOfKid + ", admin=" + admin + ", birthday=" + birthday
				+ ", grade=" + grade + ", qr=" + qrCode + ", img_r=" + receipt + ", sex=" + sex + ", timeFormat="
				+ timeFormat + ", sleepTime=" + sleepTime + ", cmd_mode=" + cmdmode + ", cmt=" + cmdtime + "]";
	}

	public static class Builder {
		private final Device dev;

		/** The local row belongs to the signed-in account (device_table's adminacc) unless admin() names another. */
		public Builder(Context context, String deviceId) {
			dev = new Device(deviceId);
			// A null context skips the preference lookup and yields "", so admin stays null; an
			// empty stored account gives the same result.
			String account = context == null ? "" : utils.common.SPUtils.getAccountString(context, "_userI");
			dev.admin = account.isEmpty() ? null : account;
		}

		public Builder nameOfKid(String v) {
			dev.nameOfKid = v;
			return this;
		}

		public Builder admin(String v) {
			// A null argument keeps the default account rather than clearing it, so unlike the
			// other Builder methods this one can never set its field back to null.
			if (v != null) dev.admin = v;
			return this;
		}

		public Builder birthday(String v) {
			dev.birthday = v;
			return this;
		}

		public Builder grade(String v) {
			dev.grade = v;
			return this;
		}

		public Builder qrCode(String v) {
			dev.qrCode = v;
			return this;
		}

		public Builder receipt(String v) {
			dev.receipt = v;
			return this;
		}

		public Builder sex(String v) {
			dev.sex = v;
			return this;
		}

		public Builder timeFormat(String v) {
			dev.timeFormat = v;
			return this;
		}

		public Builder sleepTime(String v) {
			dev.sleepTime = v;
			return this;
		}

		public Builder cmdmode(String v) {
			dev.cmdmode = v;
			return this;
		}

		public Builder cmdtime(String v) {
			dev.cmdtime = v;
			return this;
		}

		public Device build() {
			// Returns the same instance on every call, so two build calls on one Builder share one
			// Device.
			return dev;
		}
	}
}
