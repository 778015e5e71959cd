/*
 * Reuses the Huawei handler unchanged, except that message storage is set to "SM".
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.modem.ModemGateway;

public class ATHandler_Huawei_E226 extends ATHandler_Huawei
{

	public ATHandler_Huawei_E226(ModemGateway myGateway) {
		super(myGateway);
		setStorageLocations("SM");

	}

}
