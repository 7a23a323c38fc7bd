/*
 * Holds a serializable name and value pair, with equality, hashing and ordering all based on both
 * fields.
 */
package commons.android;

import java.io.Serializable;

public class OParameter implements Serializable, Comparable {
	private static final long serialVersionUID = 5164951358145483848L;
	String mName;
	String mValue;

	public OParameter(String name, String value) {
		mName = name;
		mValue = value;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (obj == null) {
			result = false;
		} else if (this == obj) {
			result = true;
		} else if (obj instanceof OParameter) {
			OParameter param = (OParameter) obj;
			// Both fields are dereferenced without null checks, so they must be non-null.
			result = mName.equals((param).mName)
					&& mValue.equals((param).mValue);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal parameters always hash alike.
		return 31 * mName.hashCode() + mValue.hashCode();
	}

	@Override
	public int compareTo(Object o) {
		// Orders by name, then by value: ("a","2") sorts before ("b","1"), and ("a","1") before
		// ("a","2"). A non-OParameter argument throws ClassCastException.
		OParameter param = (OParameter) o;
		int compared;
		compared = mName.compareTo(param.mName);
		if (0 == compared) {
			compared = mValue.compareTo(param.mValue);
		}

		return compared;

	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

}
