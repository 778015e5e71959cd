/*
 * Strips token characters from both ends of a string.
 */
package cn.alvarex.util;

public class StringUtil {
	/**
	 * 去掉指定的首尾字符
	 * @param str 要处理的字符串
	 * @param trimtokens 要去除的字符或者字符范围，如[,)申明要把首尾，,)去掉
	 * @return 处理后的字符串
	 */
	public static String supertrim(String str, String trimtokens) {
		String strTemp=new String(str);
		int iLen=0;

	  try {
	  boolean	bHasTrim=false;
			// Each token is checked once, in order: at most one trailing then one leading match,
			// so "[a,b)" with "[,)" gives "a,b". Any exception, such as on an empty string,
			// returns str unchanged.
			for (int i=0; i < trimtokens.length(); i++) {
				if (strTemp.charAt(strTemp.length() - 1) == trimtokens.charAt(i)) {
					strTemp=strTemp.substring(0, strTemp.length() - 1);
					bHasTrim=true;
				}
				iLen=strTemp.length();
				if (iLen==0) return   "";
				if (strTemp.charAt(0) == trimtokens.charAt(i)) {
				if (iLen<=1)
					return "";
				strTemp=strTemp.substring(1, strTemp.length());
				bHasTrim=true;
				}
			}
			if (bHasTrim) {
				bHasTrim=false;
			}


		} catch(Exception ex){
				strTemp=str;
	   }

	return strTemp;
	}
}
