/*
 * Shared constants for the modem code: text charsets, supported baud rates, fixed field widths,
 * the base AT wait, device model strings, virtual-device markers, regexes for unsolicited modem
 * lines and temporary-message marks.
 */
package cn.alvarex.otherModem.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class Const {

    /**
     * ComReadWriter decodes received bytes with this charset; defaultCodingType below holds the
     * same value.
     */
    public static final String DEFAULT_CODING_TYPE = "UTF-8";
    public static final String CODING_TYPE_GBK = "GBK";

    public static final String BD_PREFIX = "BD";

    //波特率
    public static final int[] BAUDRATES = new int[] {9600, 115200};
    //基站号码长度
    public static final int NBIOT_ORIGINATOR_LENGTH = 8;
    //卫星号码长度
    public static final int BD_ORIGINATOR_LENGTH = 7;
    //LORA号码长度
    public static final int LORA_ORIGINATOR_LENGTH = 4;
    //发送时间的长度
    public static final int DISPATCH_DATE_LENGTH = 14;
    //编码类型的长度
    public static final int ENCODING_TYPE_LENGTH = 1;
    //短信长度字段的长度
    public static final int MESSAGE_LENGTH = 3;
    //消息ID的长度
    public static final int MESSAGE_ID_LENGTH = 8;
    //序列
    public static final int MESSAGE_SERIAL_LENGTH = 2;
    //接收消息终端ID
    public static final int RECEIVE_DEVICED_ID_LENGTH = 15;

    /**
     * A four-digit year plus five two-digit fields gives 4 + 10 = 14 characters, matching
     * DISPATCH_DATE_LENGTH.
     */
    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    //7位编码格式
    public static final String ENCODING_IN_7BIT = "7";
    //8位编码格式
    public static final String ENCODING_IN_8BIT = "8";
    //UFT8编码格式
    public static final String ENCODING_IN_UFT8 = "U";
    //字符串编码
    public  static  final String ENCODING_IN_SC = "S";


    public static final String defaultCodingType = "UTF-8";
    //基本延时
    public static final int AT_WAIT = 300;
    //NBIOT号码前缀
    public static final String NBIOT_PREFIX = "nbiot";

    public static final String QUECTEL_BC26 = "Quectel_BC26";

    public static final String M5310A = "M5310-A";

    public static final String SIM7020C = "SIM7020C";

    public static final String XYM110 = "XYM110";

    public static final String QBC32 = "Quectel_BC32-B8";

    public static final String BIG_DIPPERD = "FB3154S";

    public static final String LORA = "E32-433T30S";

    /**
     * Regexes for lines a modem may send on its own. The leading [+]{0,1} accepts them with or
     * without a plus sign, so both "+CPIN: READY" and "CPIN: READY" match.
     */
    public static final List<String> UNSOLICITED_RESPONSE_REGEX = new ArrayList<String>() {
        {
            add("[+]{0,1}IP: " + "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
            add("[+]{0,1}CPIN: READY");
        }
    };

    public static final String VITUAL_DEVICE_PREFIX = "(V)";
    public static final String VITUAL_NBIOT_DEVICE = "JD-VITUAL-NBIOT-DEVICE";
    /**
     * Regex for virtual port names such as Vitual-3-COM, with any run of digits in the middle.
     */
    public static final String VITUAL_NBIOT_COM = "Vitual-[0-9]+-COM";


    //临时消息标记定义

    //lora临时消息标记
    public static final String LORA_TMP_MSG_MARK = "LR";
    //nbiot临时消息标记
    public static final String NBIOT_TMP_MSG_MARK = "NB";
    //北斗消息标记
    public static final String BD_TMP_MSG_MARK = "BD";
    //临时消息类型
    public static final List<String> TMP_MSG_TYPE = new ArrayList<String>() {
        {
            add(LORA_TMP_MSG_MARK);
            add(NBIOT_TMP_MSG_MARK);
            // This mark has the same text as BD_PREFIX.
            add(BD_TMP_MSG_MARK);
        }
    };

}
