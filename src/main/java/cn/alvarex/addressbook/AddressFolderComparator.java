/*
 * Orders AddressFolder objects by m_FolderName using case-sensitive String.compareTo after casting
 * both raw arguments.
 */
package cn.alvarex.addressbook;

import java.util.Comparator;

public class AddressFolderComparator implements Comparator{

	@Override
	public int compare(Object element1, Object element2) {
		AddressFolder addr1 = (AddressFolder)element1;
		AddressFolder addr2 = (AddressFolder)element2;
		return addr1.m_FolderName.compareTo(addr2.m_FolderName);
	}
	
}
