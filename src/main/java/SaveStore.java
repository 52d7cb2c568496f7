/*
 * Keeps one string per named RMS record store, in record 1. saveString and loadString open the
 * store, work on it and close it through the shared static rs. buildStateString joins game values
 * with '#', and splitString breaks such a string back apart.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveStore {

	private static RecordStore rs = null;

	/**
	 * Returns whether the string was written.
	 */
	public static boolean saveString(String name, String str) {
		boolean saved = false;
		try {
			// 打开记录集，不存在时新建
			rs = RecordStore.openRecordStore(name, true);

			// 保存记录
			String s = str;
			byte[] byte1 = s.getBytes();
			if (rs.getNumRecords() < 1) {
				// 如果没有记录
				rs.addRecord(byte1, 0, byte1.length);
			} else {
				// 更新记录
				rs.setRecord(1, byte1, 0, byte1.length);
			}
			saved = true;
		} catch (Exception exception) {
			System.out.println("sjdfkajs");
		}
		rs_colse();
		return saved;
	}

	private static void rs_colse() {
		try {
			rs.closeRecordStore();
		} catch (Exception exception) {

		}
	}

	/**
	 * Trims the input, then steps one character past each match, as suits the single '#'
	 * separator. For example, "a#b#" gives {"a", "b", ""}. An empty string gives {""}, and null
	 * returns null.
	 */
	public static String[] splitString(String as1, String separator) {
		if (as1 == null)
			return null;
		Vector vec = new Vector();
		as1 = as1.trim();
		int param1 = 0, param2 = 0, param3 = as1.indexOf(separator, 0);
		while (param3 != -1) {
			vec.addElement(as1.substring(param1, param3));
			param1 = param3 + 1;
			param3 = as1.indexOf(separator, param1);
		}
		vec.addElement(as1.substring(param1, as1.length()));
		String array[] = new String[param2 = vec.size()];
		vec.copyInto(array);
		return array;
	}

	// 取出保存文件
	public static String loadString(String recordname) {
		String a = null;
		try {
			rs = RecordStore.openRecordStore(recordname, true);
			if (rs.getNumRecords() < 1) {
				a = "0";
			} else {
				byte[] bytes1 = null;
				bytes1 = rs.getRecord(1);
				// bytes1--->String
				String st2 = new String(bytes1, 0, bytes1.length);
				a = st2;
			}
		} catch (Exception e) {
		}
		rs_colse();
		return a;
	}

	/**
	 * Values are written in parameter order, and then the three arrays are appended element by
	 * element. sp is stored plus 42, and the booleans are written as "true" or "false". For
	 * example, ss = {3}, an empty l1 and sn = {true} end the string with "#true#3#true".
	 */
	public static String buildStateString(int i, int j, int k, int l, int m, int sp,
			int Magic, int Potion, int b, int p, int l0, int p0,
			boolean powerSkill, int ss[], int l1[], boolean sn[]) {

		String msg;
		msg = Integer.toString(i) + "#" + Integer.toString(j) + "#"
				+ Integer.toString(k) + "#" + Integer.toString(l) + "#"
				+ Integer.toString(m) + "#" + Integer.toString(sp + 42) + "#"
				+ Integer.toString(Magic) + "#" + Integer.toString(Potion)
				+ "#"
				+ Integer.toString(b) + "#" + Integer.toString(p) + "#"
				+ Integer.toString(l0) + "#" + Integer.toString(p0) + "#"
				+ String.valueOf(powerSkill);

		for (int q = 0; q < ss.length; q++) {
			msg += "#" + String.valueOf(ss[q]);
		}

		for (int q = 0; q < l1.length; q++) {
			msg += "#" + String.valueOf(l1[q]);
		}

		for (int q = 0; q < sn.length; q++) {
			msg += "#" + String.valueOf(sn[q]);
		}

		return msg;
	}
}
