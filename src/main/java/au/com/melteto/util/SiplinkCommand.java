/*
 * Finds the first line of a given command type in a server message and keeps the payload after its
 * second colon.
 */
package au.com.melteto.util;

public class SiplinkCommand {
	public enum SiplinkCommandType {
		CALL_COST("Call cost"), RATE("Rate");

		private final String mText;

		SiplinkCommandType(String text) {
			mText = text;
		}
	}

	private String mInfo;

	private SiplinkCommand(String info) {
		mInfo = info;
	}

	/** The first command of that type among the lines, or null. */
	public static SiplinkCommand parse(String commands, SiplinkCommandType type) {
		if (commands == null) {
			return null;
		}
		// Lines split on "\n" only; a trailing "\r" is removed by the trim below.
		for (String line : commands.split("\n")) {
			// Limit 3 leaves further colons in the payload: "SIPLINK_COMMAND : Call cost : 1 : 2"
			// gives info "1 : 2".
			String[] parts = line.split(":", 3);
			if (parts.length == 3 && parts[0].trim().equals("SIPLINK_COMMAND") && parts[1].trim().equals(type.mText)) {
				return new SiplinkCommand(parts[2].trim());
			}
		}
		return null;
	}

	public String getInfo() {
		return mInfo;
	}
}
