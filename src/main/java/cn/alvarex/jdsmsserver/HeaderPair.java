/*
 * Holds one tag: its key, its value decoded with SysConts.New_InCharSet and trimmed, and a private
 * copy of the raw value bytes. The constructor and setValue fill all three the same way, and they
 * fall back to an empty value when decoding throws. clear resets key, value and bytes but leaves
 * strTemp.
 */
package cn.alvarex.jdsmsserver;

public class HeaderPair {
  public String m_pKey = "";   //包含头文件的 Tag名字
  public String m_pValue = "";   //Tag 的值
  public String strTemp = "";
  public byte[] m_bsValue = null;   //Tag 值的原始字节

  public HeaderPair() {
  }
  
  public void clear()
  {
	  m_pKey="";
	  m_pValue="";
	  m_bsValue=null;
  }
  
  
  public HeaderPair(String   pKey,byte[]  bsValue) {
	m_pKey = new String(pKey);
    
    try{
        m_pValue = new String(bsValue,SysConts.New_InCharSet).trim();
    }catch(Exception e){
        m_pValue = "";
    }
    
    m_bsValue = new byte[bsValue.length];
    System.arraycopy(bsValue, 0, m_bsValue, 0, bsValue.length);    
   }
  
  public void setValue(String   pKey,byte[]  bsValue) {
	  m_pKey = new String(pKey);
         
      try{
          m_pValue = new String(bsValue,SysConts.New_InCharSet).trim();
      }catch(Exception e){
          m_pValue = "";
      }
	  
      m_bsValue = new byte[bsValue.length];
      System.arraycopy(bsValue, 0, m_bsValue, 0, bsValue.length);    
     }
  
}
