/*
 * Writes a language folder holding resource.conf and two .res files, then checks what the shared
 * ResourceManager singleton parses from them and which language it treats as the default.
 */
package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	/** The console's strings: resource.conf names the languages, each .res file holds its strings. */
	@Test
	public void loadAndSwitchLanguage() throws Exception {
		File dir = tmp.newFolder("language");
		// Each language entry reads key=name;tag, and default names one of those keys.
		write(dir, "resource.conf", "default=zh_CN\r\nzh_CN=简体中文;zh-cn\r\nen=English;en-us\r\n");
		write(dir, "zh_CN.res", "login.title=登录\r\nlogin.tip=请输入\r\n\t用户名\r\nurl=a=b\r\nname_can’t_be_empty=姓名不能为空\r\n");
		write(dir, "en.res", "login.title=Log in\nlogin.tip=Enter\n the user\n\nafter.blank=not read\n");
		String conf = new File(dir, "resource.conf").getPath();
		ResourceManager rm = ResourceManager.getInstance();

		rm.load(dir.getPath(), conf);
		assertEquals("zh_CN", rm.m_sDefault);
		assertEquals("简体中文", rm.getDefaultLanguage());
		Resource zh = rm.getBykey("zh_CN");
		assertEquals("登录", zh.getString("login.title"));
		// A line that starts with whitespace continues the previous value with the whitespace
		// dropped, and CRLF endings read the same as LF.
		assertEquals("请输入用户名", zh.getString("login.tip"));
		// Only the first = splits the key from the value.
		assertEquals("a=b", zh.getString("url"));
		assertEquals("姓名不能为空", zh.getString("name_can’t_be_empty"));
		// An Accept-Language style header whose first tag is en-US resolves to the en resource,
		// whose tag is en-us.
		Resource en = rm.getDefault("en-US,en;q=0.9");
		assertEquals("Enterthe user", en.getString("login.tip"));
		// after.blank follows a blank line, is not read, and comes back as an empty string.
		assertEquals("", en.getString("after.blank"));

		// The third argument names the default by its resource.conf value, so m_sDefault becomes
		// en.
		rm.load(dir.getPath(), conf, "English;en-us");
		assertEquals("Log in", rm.getBykey(rm.m_sDefault).getString("login.title"));
	}
}
