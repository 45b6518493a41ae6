package utils.objects;

/** Profile of an account (a table_user_info row); headImgFile is the server ref "img_r". */
public class UserInfo {
	private String phone, name, eMail, gender, headImgFile;

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String geteMail() {
		return eMail;
	}

	public void seteMail(String eMail) {
		this.eMail = eMail;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getHeadImgFile() {
		return headImgFile;
	}

	public void setHeadImgFile(String headImgFile) {
		this.headImgFile = headImgFile;
	}

	/** The values shown beside the R.array.acc_and_sec titles: name, gender, e-mail, phone, password. */
	public String[] getStringArray() {
		return new String[] {name, gender, eMail, phone, ""};
	}

	@Override
	public String toString() {
		return "UserInfo[phone=" + phone + ", name=" + name + ", eMail=" + eMail + ", gender=" + gender
				+ ", headImgFile=" + headImgFile + "]";
	}
}
