package utils.objects;

/** One member account of a device, with its relation name to the child (e.g. "爸爸"). */
public class MemberBean {
	private String relation;

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
}
