/*
 * Mutable holder whose fields all start null and are filled one by one through setters by the code
 * that reads a push.
 */
package utils.objects;

/**
 * A push payload {"title","description","id","cb","f"}; cb "status:operation:tk" is also kept split.
 */
public class PushMsgContent {
	private String title, des, id, cb, f, status, operation, tk;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCb() {
		return cb;
	}

	public void setCb(String cb) {
		// Setting cb does not split it: status, operation and tk change only through their own
		// setters, so a caller that sets cb must also set those to keep them in step.
		this.cb = cb;
	}

	public void setF(String f) {
		this.f = f;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getTk() {
		return tk;
	}

	public void setTk(String tk) {
		this.tk = tk;
	}

	@Override
	public String toString() {
		return "PushMsgContent[title=" + title + ", des=" + des + ", id=" + id + ", cb=" + cb + ", f=" + f
				+ ", status=" + status + ", operation=" + operation + ", tk=" + tk + "]";
	}
}
