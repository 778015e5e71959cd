/*
 * Orders Address objects by EmailAddress using case-sensitive String.compareTo after casting both
 * raw arguments.
 */
package cn.alvarex.addressbook;

import java.util.Comparator;

public class AddressEmailComparator implements Comparator{

	@Override
	public int compare(Object element1, Object element2) {
		Address addr1 = (Address)element1;
		Address addr2 = (Address)element2;
		return addr1.EmailAddress.compareTo(addr2.EmailAddress);
	}
	
}
