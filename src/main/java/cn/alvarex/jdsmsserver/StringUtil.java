/*
 * Static helpers that strip characters from the ends of a string, removing at most one character
 * per token character, in token order.
 */
package cn.alvarex.jdsmsserver;

public class StringUtil
{

	public StringUtil()
	{
	}

	//	对字符串进行两端剔除指定字符，每个字符各剔除一次.
	public static String supertrim(String str, String trimtokens)
	{
		String strTemp = new String(str);
		int iLen = 0;
		try
		{
			boolean bHasTrim = false;
			// Each token removes at most one character from the right, then one from the left:
			// supertrim("[abc]", "][") gives "[abc" and then "abc".
			for (int i = 0; i < trimtokens.length(); i++)
			{
				//右端
				if (strTemp.charAt(strTemp.length() - 1) == trimtokens.charAt(i))
				{
					strTemp = strTemp.substring(0, strTemp.length() - 1);
					bHasTrim = true;
				}

				//左端
				iLen = strTemp.length();
				if (iLen == 0)
				{
					return "";
				}
				if (strTemp.charAt(0) == trimtokens.charAt(i))
				{
					if (iLen <= 1)
					{
						return "";
					}
					else
					{
						strTemp = strTemp.substring(1, strTemp.length());
					}
					bHasTrim = true;
				}
			}
		}
		catch (Exception e)
		{
			// Reached when str is empty, because charAt(-1) throws; the input is then returned
			// unchanged.
			strTemp = str;
		}
		return strTemp;
	}

	//	对字符串进行右边剔除指定字符，每个字符各剔除一次.
	public static String supertrim_right(String str, String trimtokens)
	{
		String strTemp = new String(str);
		int i = 0;
		try
		{
			boolean bHasTrim = false;
			for (i = 0; i < trimtokens.length(); i++)
			{
				//右端
				if (strTemp.charAt(strTemp.length() - 1) == trimtokens.charAt(i))
				{
					strTemp = strTemp.substring(0, strTemp.length() - 1);
					bHasTrim = true;
				}
			}
		}
		catch (Exception e)
		{
			// Also reached when the string empties before the tokens run out: for str "a" and
			// tokens "ab", the next charAt throws and "a" is returned.
			strTemp = str;
		}
		return strTemp;
	}

}
