package app.text;

import java.util.regex.Pattern;

public class Placeholders {

	/**
	 * DEFAULT is assigned in the static block, so it is not a compile-time constant.
	 */
	public static final int DEFAULT;

	static {
		DEFAULT = 0;
		// The compiled pattern is not kept.
		Pattern.compile("\\$\\{(.*?)\\}");
	}
}
