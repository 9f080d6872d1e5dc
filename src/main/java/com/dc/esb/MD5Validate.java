package com.dc.esb;

import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;

/**
 * Checks a text against the MD5 digest that the packers write with MD5Util.
 */
public class MD5Validate {
	private static final MyLog log = MyLogHelper.getFactory().getLog(MD5Validate.class);

	/**
	 * True when the 32-character MD5 hex of the UTF-8 bytes of the text equals the digest,
	 * ignoring case and surrounding blanks.
	 */
	public static boolean validate(String content, String digest) {
		if (content == null || digest == null)
			return false;
		try {
			// The text is hashed as UTF-8 whatever the platform charset, so a packer and this
			// check agree on non-ASCII content.
			String result = MD5Util.getMsgDigestStr(content.getBytes("UTF-8"), MD5Util.MD5_ALGORITHM, 32);
			// Only the digest is trimmed: a blank added to the content changes the hash and fails.
			return result.equalsIgnoreCase(digest.trim());
		} catch (Exception e) {
			log.error("MD5校验失败", e);
			return false;
		}
	}
}
