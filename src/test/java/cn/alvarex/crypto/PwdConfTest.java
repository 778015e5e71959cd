/*
 * Checks that PwdConf.encPwd and decPwd undo each other for an empty, a one-character and a long
 * mixed-script password, and that each encoded form differs from its input and has at least 32
 * characters.
 */
package cn.alvarex.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PwdConfTest {

	/** What the console stores comes back as typed, and is long enough to be taken as encrypted. */
	@Test
	public void roundTripAndLength() {
		for (String pwd : new String[] { "", "a", "secret-密码-0123456789-0123456789" }) {
			String enc = PwdConf.encPwd(pwd);
			assertTrue(enc, enc.length() >= 32);
			assertNotEquals(pwd, enc);
			assertEquals(pwd, PwdConf.decPwd(enc));
		}
	}
}
