/*
 * One static string helper that cuts at the last dot: "a.b.mp3" gives "a.b", ".mp3" gives "", and
 * null stays null.
 */
package jp.obtarel.shellappclient;

public class Utils {
	/** "bgm01.mp3" gives "bgm01"; a name with no extension comes back as it is. */
	public static String stripExtensionFromFileName(String fileName) {
		if (fileName == null) return null;
		int index = fileName.lastIndexOf('.');
		return index < 0 ? fileName : fileName.substring(0, index);
	}
}
