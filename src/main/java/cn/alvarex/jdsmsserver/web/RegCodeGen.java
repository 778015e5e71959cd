/*
 * Derives a registration code from a serial string. The characters are folded into four numbers,
 * each number yields five characters forced into ASCII letters and digits, and the result comes
 * back as four dash-separated upper-case groups of five.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;

public class RegCodeGen {
	
	public static String getRegCode(String wsn){
		long num1,num2,num3,num4;
		num1=num2=num3=num4=0;
		char[] sn = new char[20];
		long i,len;
		len=wsn.length();
		// For an empty string all four accumulators stay 0 and a code is still produced.
		if(len!=0){
			// Positions count from 1 so the weight i is never zero, and num2, num3 and num4 stay
			// below 100000 through the modulo.
			for(i=1;i<=len;i++){
				num1=(long)(num1+wsn.charAt((int)i-1)*i*i*(i*Math.sqrt((int)wsn.charAt((int)i-1)+1)))*100000;
				num2=(num2*i+(long) Math.pow(wsn.charAt((int)i-1),2)*i)%100000;
				num3=(num2+(long)Math.sqrt(num1))%100000;
				num4=(num4+(long)Math.sqrt(num1)+(long)Math.sqrt(num2)+(long)Math.sqrt(num3))%100000;
			}
		}
		
		for(i=0;i<5;i++){
			sn[(int)i] =(char)((num1+31+(i+7)*(i+141)*(i+379)+i*89)%128);
		}
		for(i=5;i<10;++i){
			sn[(int)i] =(char)((num2+31+i*i*i)%128);
		}
		for(i=10;i<15;i++){
			sn[(int)i] =(char)((num3+31+i*i*i)%128);
		}
		for(i=15;i<20;i++){
			sn[(int)i] =(char)((num4+31+i*i*i)%128);
		}
		// Any character outside 0-9, A-Z and a-z is shifted by 31+7*i modulo 128, repeating until
		// it lands in one of those ranges.
		for(i=0;i<20;i++){
			while(!((sn[(int)i]>=48&&sn[(int)i]<=57)||(sn[(int)i]>=65&&sn[(int)i]<=90)||(sn[(int)i]>=97&&sn[(int)i]<=122))){//数字及大小写
				sn[(int)i]=(char)((sn[(int)i]+31+7*i)%128);
			}
		}
		//插入-号
		StringBuffer buffer = new StringBuffer();
		buffer.append(sn);
		// The later offsets of 11 and 17 count the dashes already inserted, giving 23 characters
		// shaped XXXXX-XXXXX-XXXXX-XXXXX.
		buffer.insert(5, '-');
		buffer.insert(11,'-');
		buffer.insert(17,'-');
		return buffer.toString().toUpperCase();
	}
	
	/**
	 * Prints codes for sample serials, then the Java home and the bytes of a newline.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println(getRegCode("507130109668475"));
		System.out.println(getRegCode("36327000996530405"));
		System.out.println(getRegCode("000005028643738"));
		System.out.println(getRegCode("36327000996530404"));
		System.out.println(getRegCode("exampleid11111111"));
		System.out.println(System.getProperty("java.home"));
		byte[] b = "\n".getBytes();
		for(byte ch:b){
			System.out.println(ch);
		}
	}
	
}
