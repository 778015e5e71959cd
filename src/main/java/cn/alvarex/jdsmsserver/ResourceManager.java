/*
 * Maps language keys to Resource objects built from a configuration file, and picks one for a
 * request. One of the load methods must run first. It reads the config, loads one .res file per
 * key into m_hsResources, and sets the static m_DefResource, which every lookup falls back to.
 * getBykey matches a key exactly, while getDefault matches a browser language string by substring.
 */
package cn.alvarex.jdsmsserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * 资源管理器。
 */
public class ResourceManager
{

	/**
	 * 存放所有Resource对象。
	 */
	public HashMap m_hsResources = new HashMap();

	/**
	 * 默认全局Resource对象。
	 */
	public static Resource m_DefResource = null;

	/**
	 * 默认的Resource对应的key。
	 */
	public String m_sDefault = null;

	/**
	 * 存放Resource的配置文件的Resource对象。
	 */
	public Resource m_ResourceConf = null;

	/**
	 * 存放Resource文件的路径。
	 */
	public String m_ResPath = "";

	/**
	 * 存放Resource的配置文件。
	 */
	public String m_ResConfFile = "";

	/** 单子模式 * */
	private final static ResourceManager resMger = new ResourceManager();

	/**
	 * Returns the single eagerly built instance; m_DefResource is static, so it is shared no
	 * matter how the manager is reached.
	 */
	public static ResourceManager getInstance()
	{
		return resMger;
	}

	/**
	 * 根据语言Key获取指定的Resource对象。
	 * 
	 * @param key
	 *            语言代码，Resource的key
	 * @return Resource对象，如果不存在则返回默认的Resource对象
	 */
	public Resource getBykey(String key)
	{
		Resource tempres = null;
		Collection resources = m_hsResources.values();
		if (resources == null)
		{
			return m_DefResource;
		}
		Object[] objs = resources.toArray();
		if (objs == null)
		{
			return m_DefResource;
		}
		String selected = "";

		// Compares the key exactly and case-sensitively with each resource's m_Key; a null key
		// throws NullPointerException here unless the map is empty.
		for (int i = 0; i < objs.length; i++)
		{
			tempres = (Resource) objs[i];
			if (key.equals(tempres.m_Key))
				return tempres;
		}
		return m_DefResource;
	}

	/**
	 * 根据语言自动获取匹配的Resource对象，功能类似getBykey，但该方法会自动匹配到相应语言的Resource对象。
	 * 
	 * @param lang
	 *            浏览器中的Language文本
	 * @return 最适合的Resource对象
	 */
	public Resource getDefault(String lang)
	{
		Resource retres = null;
		Resource res = m_DefResource;
		Collection resources = m_hsResources.values();
		if (resources == null)
		{
			return res;
		}
		Object[] objs = resources.toArray();
		if (objs == null)
		{
			return res;
		}
		// Walks the map in HashMap order and stops at the first match, so when several resources
		// match, that order decides the winner.
		for (int i = 0; i < objs.length; i++)
		{
			res = (Resource) objs[i];

			if (lang != null)
			{
				// Case-insensitive substring test: for lang "zh-CN,zh;q=0.9" and m_DefaultLang
				// "zh-cn", indexOf returns 0 and this resource wins.
				if (res.m_DefaultLang.length() > 0
						&& lang.toLowerCase().indexOf(res.m_DefaultLang.toLowerCase()) >= 0)
				{
					retres = res;
					break;
				}
				else
				{
					// Reached when m_DefaultLang is empty or not found in lang; the key itself is
					// then searched for in lang, also case-insensitively.
					if (lang.toLowerCase().indexOf(res.m_Key.toLowerCase()) >= 0)
					{
						retres = res;
						break;
					}
				}
			}
		}

		if (retres != null)
		{
			return retres;
		}

		return m_DefResource;
	}

	/**
	 * 初始化语言资源管理器，该方法可在系统初始化的时候调用。
	 * 
	 * @param ResPath
	 *            语言资源文件存放的路径
	 * @param ResConfFile
	 *            语言资源配置文件名称
	 */
	public void load(String ResPath, String ResConfFile)
	{
		// The paths are set before the try, so they keep the new values even if loading fails;
		// exceptions are printed and swallowed, leaving whatever resources were loaded so far.
		m_ResConfFile = ResConfFile;
		m_ResPath = ResPath;
		try
		{
			String sResFile = ResConfFile;
			m_ResourceConf = new Resource();
			m_ResourceConf.load(sResFile);
			Enumeration keys = m_ResourceConf.m_prop.keys();
			String sKey = null;
			String sValue = null;
			String sDefalut = null;
			while (keys.hasMoreElements())
			{
				sKey = (String) keys.nextElement();
				sValue = m_ResourceConf.getString(sKey);
				// The "default" entry names the default key and gets no .res file of its own.
				if (sKey.equals("default"))
				{
					sDefalut = sValue;
				}
				else
				{
					Resource tempRes = new Resource();
					// Each other key, e.g. "en", loads ResPath followed by the platform separator
					// and "en.res".
					String tempfilename = m_ResPath
							+ System.getProperty("file.separator") + sKey
							+ ".res";
					tempRes.load(tempfilename);
					// A value "English;en" splits at the first ';' into m_ShowName "English" and
					// m_DefaultLang "en"; without a ';' the whole value becomes the show name.
					int iIndex = sValue.indexOf(";");
					if (iIndex < 0)
					{
						tempRes.m_ShowName = sValue;
					}
					else
					{
						tempRes.m_ShowName = sValue.substring(0, iIndex);
						tempRes.m_DefaultLang = sValue.substring(iIndex + 1);
					}
					tempRes.m_Key = sKey;
					m_hsResources.put(sKey, tempRes);
				}
			}
			// With no "default" entry, the last key enumerated becomes the default; an empty
			// config leaves sKey null, so m_DefResource ends up null.
			if (sDefalut == null)
			{
				sDefalut = sKey;
			}

			m_sDefault = sDefalut;
			// 设置默认的语言Resource对象
			m_DefResource = (Resource) m_hsResources.get(sDefalut);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * "default"关键字不包含在内
	 */
	public ArrayList<String> getLanguages()
	{
		ArrayList<String> values = new ArrayList<String>();
		Enumeration keys = m_ResourceConf.m_prop.keys();
		String sKey = null;
		String sValue = null;
		while (keys.hasMoreElements())
		{
			sKey = (String) keys.nextElement();
			// Collects the raw config values such as "English;en", not the keys, in enumeration
			// order; needs m_ResourceConf from a prior load.
			if (!sKey.equals("default"))
			{
				sValue = m_ResourceConf.getString(sKey);
				values.add(sValue);
			}
		}

		return values;
	}

	public String getDefaultLanguage()
	{
		// Throws NullPointerException if no load has set m_DefResource.
		String defaultlanguage = this.m_DefResource.m_ShowName;
		return defaultlanguage;
	}

	/**
	 * 初始化语言资源管理器，默认语言取配置值等于defaultValue的那个key。
	 */
	public void load(String ResPath, String ResConfFile, String defaultValue)
	{
		m_ResConfFile = ResConfFile;
		m_ResPath = ResPath;
		try
		{
			String sResFile = ResConfFile;
			m_ResourceConf = new Resource();
			m_ResourceConf.load(sResFile);
			Enumeration keys = m_ResourceConf.m_prop.keys();
			String sKey = null;
			String sDefaultValue = null;
			String sValue = null;
			while (keys.hasMoreElements())
			{
				sKey = (String) keys.nextElement();
				sValue = m_ResourceConf.getString(sKey);
				// The first pass takes the first key, in enumeration order, whose whole value
				// equals defaultValue, so "English;en" matches but "English" does not.
				if (sValue.equals(defaultValue))
				{
					sDefaultValue = sKey;
					break;
				}
			}

			keys = m_ResourceConf.m_prop.keys();
			sValue = null;
			String sDefalut = null;
			while (keys.hasMoreElements())
			{
				sKey = (String) keys.nextElement();
				sValue = m_ResourceConf.getString(sKey);
				if (sKey.equals("default"))
				{
					// The value of the "default" entry is ignored here; it only makes the
					// first-pass key the default. If nothing matched, that key is null, and the
					// code below falls back to the last key.
					sDefalut = sDefaultValue;
				}
				else
				{
					Resource tempRes = new Resource();
					String tempfilename = m_ResPath
							+ System.getProperty("file.separator") + sKey
							+ ".res";
					tempRes.load(tempfilename);
					int iIndex = sValue.indexOf(";");
					if (iIndex < 0)
					{
						tempRes.m_ShowName = sValue;
					}
					else
					{
						tempRes.m_ShowName = sValue.substring(0, iIndex);
						tempRes.m_DefaultLang = sValue.substring(iIndex + 1);
					}
					tempRes.m_Key = sKey;
					m_hsResources.put(sKey, tempRes);
				}
			}
			if (sDefalut == null)
			{
				sDefalut = sKey;
			}

			m_sDefault = sDefalut;
			// 设置默认的语言Resource对象
			m_DefResource = (Resource) m_hsResources.get(sDefalut);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
