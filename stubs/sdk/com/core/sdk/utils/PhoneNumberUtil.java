/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

/**
 * Checks Chinese mobile numbers and tells their carrier from the number prefix.
 */
public final class PhoneNumberUtil {

	/** The carrier of a number: China Mobile, China Unicom, China Telecom, unknown prefix, or not a mobile number. */
	public enum Phone_Type {
		yidong, liantong, dianxin, unknow, invalid
	}

	private static final String[] YIDONG = {"134", "135", "136", "137", "138", "139", "147", "148", "150",
			"151", "152", "157", "158", "159", "172", "178", "182", "183", "184", "187", "188", "195", "197", "198"};
	private static final String[] LIANTONG = {"130", "131", "132", "145", "146", "155", "156", "166", "167",
			"171", "175", "176", "185", "186", "196"};
	private static final String[] DIANXIN = {"133", "149", "153", "173", "174", "177", "180", "181", "189",
			"190", "191", "193", "199"};

	private PhoneNumberUtil() {
	}

	/**
	 * The carrier of an 11-digit mobile number starting with 1 (spaces, dashes and a +86/86 prefix
	 * are ignored); {@link Phone_Type#invalid} for anything else.
	 */
	public static Phone_Type isValidPhoneNumber(String number) {
		if (number == null) {
			return Phone_Type.invalid;
		}
		String n = number.replace(" ", "").replace("-", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("86") && n.length() == 13) {
			n = n.substring(2);
		}
		if (!n.matches("1\\d{10}")) {
			return Phone_Type.invalid;
		}
		String prefix = n.substring(0, 3);
		if (contains(YIDONG, prefix)) {
			return Phone_Type.yidong;
		}
		if (contains(LIANTONG, prefix)) {
			return Phone_Type.liantong;
		}
		if (contains(DIANXIN, prefix)) {
			return Phone_Type.dianxin;
		}
		return Phone_Type.unknow;
	}

	private static boolean contains(String[] list, String prefix) {
		for (String s : list) {
			if (s.equals(prefix)) {
				return true;
			}
		}
		return false;
	}
}
