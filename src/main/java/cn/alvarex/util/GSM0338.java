/*
 * Converts text to a 7-bit code by table lookup. A static block fills GSM7 with 128
 * character-to-code pairs, one for each code from 0 to 127, and then inverts it into lookuptable
 * so a code can index back to its character. encode walks the message one char at a time and
 * replaces each with the char whose numeric value is its code. It fails the whole call with
 * CharacterCodingException as soon as a character has no entry. main runs encode on a sample
 * string and prints the resulting bytes beside hand-built arrays for comparison.
 */
package cn.alvarex.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class GSM0338 {
	
	/**
	 * Reverse of GSM7: the index is the code and the value is the character. It is filled at class
	 * load, and every slot from 0 to 127 receives a character because each code is used once.
	 */
	private static char[] lookuptable = new char[128];
	/**
	 * Character-to-code map, created with an initial capacity of 160 for its 128 entries.
	 */
	private static Hashtable<Character,Byte> GSM7 = new Hashtable<Character,Byte>(160);
	
	 static{
		// Codes run from 0 upward in step with the puts, so the position of a put in this list is
		// its code. Letters, digits and most punctuation receive their ASCII values. Slots that
		// ASCII uses for other symbols hold accented letters and other characters instead; for
		// example, '$' is 2 rather than 36.
		GSM7.put(new Character('@'), new java.lang.Byte((byte)0));
		GSM7.put(new Character('£'), new java.lang.Byte((byte)1));
		GSM7.put(new Character('$'), new java.lang.Byte((byte)2));
		GSM7.put(new Character('¥'), new java.lang.Byte((byte)3));
		GSM7.put(new Character('è'), new java.lang.Byte((byte)4));
		GSM7.put(new Character('é'), new java.lang.Byte((byte)5));
		GSM7.put(new Character('ù'), new java.lang.Byte((byte)6));
		GSM7.put(new Character('ì'), new java.lang.Byte((byte)7));
		GSM7.put(new Character('ò'), new java.lang.Byte((byte)8));
		GSM7.put(new Character('ç'), new java.lang.Byte((byte)9));
		GSM7.put(new Character('\n'), new java.lang.Byte((byte)10));
		GSM7.put(new Character('Ø'), new java.lang.Byte((byte)11));
		GSM7.put(new Character('ø'), new java.lang.Byte((byte)12));
		GSM7.put(new Character('\r'), new java.lang.Byte((byte)13));
		GSM7.put(new Character('Å'), new java.lang.Byte((byte)14));
		GSM7.put(new Character('å'), new java.lang.Byte((byte)15));
		GSM7.put(new Character('Δ'), new java.lang.Byte((byte)16));
		GSM7.put(new Character('_'), new java.lang.Byte((byte)17));
		GSM7.put(new Character('Φ'), new java.lang.Byte((byte)18));
		GSM7.put(new Character('Γ'), new java.lang.Byte((byte)19));
		GSM7.put(new Character('Λ'), new java.lang.Byte((byte)20));
		GSM7.put(new Character('Ω'), new java.lang.Byte((byte)21));
		GSM7.put(new Character('Π'), new java.lang.Byte((byte)22));
		GSM7.put(new Character('Ψ'), new java.lang.Byte((byte)23));
		GSM7.put(new Character('Σ'), new java.lang.Byte((byte)24));
		GSM7.put(new Character('Θ'), new java.lang.Byte((byte)25));
		GSM7.put(new Character('Ξ'), new java.lang.Byte((byte)26));
		GSM7.put(new Character('\u00a0'), new java.lang.Byte((byte)27));
		GSM7.put(new Character('Æ'), new java.lang.Byte((byte)28));
		GSM7.put(new Character('æ'), new java.lang.Byte((byte)29));
		GSM7.put(new Character('ß'), new java.lang.Byte((byte)30));
		GSM7.put(new Character('É'), new java.lang.Byte((byte)31));
		GSM7.put(new Character(' '), new java.lang.Byte((byte)32));
		GSM7.put(new Character('!'), new java.lang.Byte((byte)33));
		GSM7.put(new Character('"'), new java.lang.Byte((byte)34));
		GSM7.put(new Character('#'), new java.lang.Byte((byte)35));
		GSM7.put(new Character('¤'), new java.lang.Byte((byte)36));
		GSM7.put(new Character('%'), new java.lang.Byte((byte)37));
		GSM7.put(new Character('&'), new java.lang.Byte((byte)38));
		GSM7.put(new Character('\''), new java.lang.Byte((byte)39));
		GSM7.put(new Character('('), new java.lang.Byte((byte)40));
		GSM7.put(new Character(')'), new java.lang.Byte((byte)41));
		GSM7.put(new Character('*'), new java.lang.Byte((byte)42));
		GSM7.put(new Character('+'), new java.lang.Byte((byte)43));
		GSM7.put(new Character(','), new java.lang.Byte((byte)44));
		GSM7.put(new Character('-'), new java.lang.Byte((byte)45));
		GSM7.put(new Character('.'), new java.lang.Byte((byte)46));
		GSM7.put(new Character('/'), new java.lang.Byte((byte)47));
		// Digits 0 to 9 take codes 48 to 57, the same as their char values, so encode passes them
		// through unchanged.
		GSM7.put(new Character('0'), new java.lang.Byte((byte)48));
		GSM7.put(new Character('1'), new java.lang.Byte((byte)49));
		GSM7.put(new Character('2'), new java.lang.Byte((byte)50));
		GSM7.put(new Character('3'), new java.lang.Byte((byte)51));
		GSM7.put(new Character('4'), new java.lang.Byte((byte)52));
		GSM7.put(new Character('5'), new java.lang.Byte((byte)53));
		GSM7.put(new Character('6'), new java.lang.Byte((byte)54));
		GSM7.put(new Character('7'), new java.lang.Byte((byte)55));
		GSM7.put(new Character('8'), new java.lang.Byte((byte)56));
		GSM7.put(new Character('9'), new java.lang.Byte((byte)57));
		GSM7.put(new Character(':'), new java.lang.Byte((byte)58));
		GSM7.put(new Character(';'), new java.lang.Byte((byte)59));
		GSM7.put(new Character('<'), new java.lang.Byte((byte)60));
		GSM7.put(new Character('='), new java.lang.Byte((byte)61));
		GSM7.put(new Character('>'), new java.lang.Byte((byte)62));
		GSM7.put(new Character('?'), new java.lang.Byte((byte)63));
		// 'A' through 'Z' keep their char values 65 to 90. Code 64 goes to '¡' instead of '@',
		// which is code 0.
		GSM7.put(new Character('¡'), new java.lang.Byte((byte)64));
		GSM7.put(new Character('A'), new java.lang.Byte((byte)65));
		GSM7.put(new Character('B'), new java.lang.Byte((byte)66));
		GSM7.put(new Character('C'), new java.lang.Byte((byte)67));
		GSM7.put(new Character('D'), new java.lang.Byte((byte)68));
		GSM7.put(new Character('E'), new java.lang.Byte((byte)69));
		GSM7.put(new Character('F'), new java.lang.Byte((byte)70));
		GSM7.put(new Character('G'), new java.lang.Byte((byte)71));
		GSM7.put(new Character('H'), new java.lang.Byte((byte)72));
		GSM7.put(new Character('I'), new java.lang.Byte((byte)73));
		GSM7.put(new Character('J'), new java.lang.Byte((byte)74));
		GSM7.put(new Character('K'), new java.lang.Byte((byte)75));
		GSM7.put(new Character('L'), new java.lang.Byte((byte)76));
		GSM7.put(new Character('M'), new java.lang.Byte((byte)77));
		GSM7.put(new Character('N'), new java.lang.Byte((byte)78));
		GSM7.put(new Character('O'), new java.lang.Byte((byte)79));
		GSM7.put(new Character('P'), new java.lang.Byte((byte)80));
		GSM7.put(new Character('Q'), new java.lang.Byte((byte)81));
		GSM7.put(new Character('R'), new java.lang.Byte((byte)82));
		GSM7.put(new Character('S'), new java.lang.Byte((byte)83));
		GSM7.put(new Character('T'), new java.lang.Byte((byte)84));
		GSM7.put(new Character('U'), new java.lang.Byte((byte)85));
		GSM7.put(new Character('V'), new java.lang.Byte((byte)86));
		GSM7.put(new Character('W'), new java.lang.Byte((byte)87));
		GSM7.put(new Character('X'), new java.lang.Byte((byte)88));
		GSM7.put(new Character('Y'), new java.lang.Byte((byte)89));
		GSM7.put(new Character('Z'), new java.lang.Byte((byte)90));
		GSM7.put(new Character('Ä'), new java.lang.Byte((byte)91));
		GSM7.put(new Character('Ö'), new java.lang.Byte((byte)92));
		GSM7.put(new Character('Ñ'), new java.lang.Byte((byte)93));
		GSM7.put(new Character('Ü'), new java.lang.Byte((byte)94));
		GSM7.put(new Character('§'), new java.lang.Byte((byte)95));
		GSM7.put(new Character('¿'), new java.lang.Byte((byte)96));
		// Lowercase letters keep their values 97 to 122, which is why "aa" encodes to the same two
		// chars.
		GSM7.put(new Character('a'), new java.lang.Byte((byte)97));
		GSM7.put(new Character('b'), new java.lang.Byte((byte)98));
		GSM7.put(new Character('c'), new java.lang.Byte((byte)99));
		GSM7.put(new Character('d'), new java.lang.Byte((byte)100));
		GSM7.put(new Character('e'), new java.lang.Byte((byte)101));
		GSM7.put(new Character('f'), new java.lang.Byte((byte)102));
		GSM7.put(new Character('g'), new java.lang.Byte((byte)103));
		GSM7.put(new Character('h'), new java.lang.Byte((byte)104));
		GSM7.put(new Character('i'), new java.lang.Byte((byte)105));
		GSM7.put(new Character('j'), new java.lang.Byte((byte)106));
		GSM7.put(new Character('k'), new java.lang.Byte((byte)107));
		GSM7.put(new Character('l'), new java.lang.Byte((byte)108));
		GSM7.put(new Character('m'), new java.lang.Byte((byte)109));
		GSM7.put(new Character('n'), new java.lang.Byte((byte)110));
		GSM7.put(new Character('o'), new java.lang.Byte((byte)111));
		GSM7.put(new Character('p'), new java.lang.Byte((byte)112));
		GSM7.put(new Character('q'), new java.lang.Byte((byte)113));
		GSM7.put(new Character('r'), new java.lang.Byte((byte)114));
		GSM7.put(new Character('s'), new java.lang.Byte((byte)115));
		GSM7.put(new Character('t'), new java.lang.Byte((byte)116));
		GSM7.put(new Character('u'), new java.lang.Byte((byte)117));
		GSM7.put(new Character('v'), new java.lang.Byte((byte)118));
		GSM7.put(new Character('w'), new java.lang.Byte((byte)119));
		GSM7.put(new Character('x'), new java.lang.Byte((byte)120));
		GSM7.put(new Character('y'), new java.lang.Byte((byte)121));
		GSM7.put(new Character('z'), new java.lang.Byte((byte)122));
		GSM7.put(new Character('ä'), new java.lang.Byte((byte)123));
		GSM7.put(new Character('ö'), new java.lang.Byte((byte)124));
		GSM7.put(new Character('ñ'), new java.lang.Byte((byte)125));
		GSM7.put(new Character('ü'), new java.lang.Byte((byte)126));
		GSM7.put(new Character('à'), new java.lang.Byte((byte)127));
		
		// Inverts the map. Every Byte value is between 0 and 127, so unboxing to byte gives a
		// nonnegative index within the 128-slot array and needs no masking.
		Enumeration<Character> keys = GSM7.keys();
		while(keys.hasMoreElements()){
			Character character = keys.nextElement();
			char c = character;
			Byte b = GSM7.get(character);
			byte v = b;
			lookuptable[v]= c;
		}
	}
	
	
	/**
	 * For "aa$", 'a' maps to 97 twice and '$' maps to 2, giving a three-char string with values
	 * 97, 97, 2. An empty message returns an empty string. The output chars are codes, not
	 * printable text, so '@' becomes char 0 and '$' becomes char 2, both control characters.
	 */
	public static String encode(String theMessage) throws CharacterCodingException{
		char[] chars = theMessage.toCharArray();
		StringBuilder sbuilder = new StringBuilder();
		for(int i=0;i<chars.length;i++){
			char c = chars[i];
			Character character = new Character(c);
			Byte byte1 = GSM7.get(character);
			// A single unmapped character, such as a Chinese character or '^', aborts the whole
			// encoding, and no partial result is returned.
			if(byte1==null){
				throw new CharacterCodingException();
			}
			// The byte, always between 0 and 127 here, widens to a char of the same value.
			sbuilder.append((char)GSM7.get(character).byteValue());
		}
		return sbuilder.toString();
	}
	
	public static void main(String[] args) throws CharacterCodingException, UnsupportedEncodingException{
		 String message = "aa$";
		 String result = encode(message);
		 System.out.println("result="+result);
		 // getBytes uses the platform default charset; under an ASCII-compatible charset the
		 // encoded "aa$" prints [97, 97, 2].
		 System.out.println(Arrays.toString(result.getBytes()));
		 System.out.println(Arrays.toString(encode(message).getBytes()));
		 // Reference array holding the single code 2 that '$' is expected to become.
		 System.out.println(Arrays.toString(new byte[]{2}));
		 // Builds the same kind of string by hand, replacing '$' with char 2, so its bytes, [97,
		 // 2] under an ASCII-compatible charset, can be compared with the output of encode.
		 System.out.println(Arrays.toString("a$".replace('$', (char)2).getBytes()));
	}
}
