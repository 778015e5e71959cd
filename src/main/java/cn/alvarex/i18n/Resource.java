/*
 * Wraps an Apache Commons Configuration PropertiesConfiguration: load builds it from the file at
 * the given path and only prints a ConfigurationException, keeping the earlier m_prop, while
 * getString turns an absent key into an empty string.
 */
package cn.alvarex.i18n;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

/**
 * @Descript 资源文件 读取类
 */

public class Resource {
	public PropertiesConfiguration m_prop = null;

	/**
	 * 读取properties 的Tag
	 */
	public String getString(String key) {
		String strRet = m_prop.getString(key);
		if (strRet == null) {
			strRet = "";
		}
		return strRet;
	}
	
	public void load(String resFile) {
		try {
			m_prop = new PropertiesConfiguration(FileUtils.getFile(resFile));
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}
}
