/*
 * Pairs a field name, which Address.outputFormatAddress matches, with an output name string.
 */
package cn.alvarex.addressbook;

public class FormatPair 
{
	public String m_FieldName ="";
	public String m_OutputName ="";
	
	public FormatPair()
	{
	}
}
