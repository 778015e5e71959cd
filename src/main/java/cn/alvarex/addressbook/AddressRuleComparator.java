package cn.alvarex.addressbook;

import cn.alvarex.helper.Logger;

import java.util.Comparator;

/**
 * Numeric Orderrule order, blank counting as 0. Each value is parsed on its own and any error is
 * logged; a value not parsed stays 0, so "x" vs "2" gives -1 while "2" vs "x" gives 1.
 */
public class AddressRuleComparator implements Comparator {

	public int compare(Object element1, Object element2){
		double rule1 = 0.0;
		double rule2 = 0.0;
		Address addr1 = (Address)element1;
		Address addr2 = (Address)element2;
		try {
			if (!addr1.Orderrule.trim().isEmpty()) {
				rule1 = Double.parseDouble(addr1.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError( AddressRuleComparator.class+" Number format error." , e, null);
		}
		try {
			if (!addr2.Orderrule.trim().isEmpty()) {
				rule2 = Double.parseDouble(addr2.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError( AddressRuleComparator.class+" Number format error." , e, null);
		}
		

		if(rule1 > rule2)
			return 1;
		else if(rule1 == rule2)
			return 0;
		else
			return -1;
	}
	
}
