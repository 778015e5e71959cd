/*
 * Orders Address objects by Name using case-sensitive String.compareTo after casting both raw
 * arguments.
 */
package cn.alvarex.addressbook;

import java.util.Comparator;

public class AddressNameComparator implements Comparator{

	@Override
	public int compare(Object element1, Object element2) {
		Address addr1 = (Address)element1;
		Address addr2 = (Address)element2;
		return addr1.Name.compareTo(addr2.Name);
	}

}
