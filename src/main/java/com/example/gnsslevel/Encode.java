/*
 * Scrambles text with the CODESTR table, and derives and checks 16-character authorization codes.
 * Encode writes each character as two table characters, a high and a low nibble, between random
 * filler whose lengths are stored in the last two characters, and Decode undoes that.
 * generatePassword mixes a date string with digits taken from an id string. getAuthDate and
 * getAuthDate1 check a code against an id, each reading the id in its own layout, and return the
 * date as yyyy-mm-dd or "expire".
 */
package com.example.gnsslevel;

import com.example.gnsslevel.Util.LogUtil;

import java.util.Random;

//加密和解密

public class Encode {
	/**
	 * Treated as rows of 16 characters: a character's index mod 16 carries a nibble value and its
	 * row is picked at random, so the same input encodes differently each time.
	 */
	static private String CODESTR ="lfG:,3CaAb0FBcDHh4^&7]Iig2M5.TkLvW!@6mKNJ8Pjnp9[OuZosy$tUYQq{};dE#1eV%wXx*()RrSz";
	private static char[] KEYS = {'X', 'V', 'K', 'J', 'D', 'B', 'Q', 'R', 'T', 'Y', 'S'};
	/*
	 * 加密
	 */
	static public String Encode(String text){

		if (text == null || text.equals("")){
			return "";
		}

		char[] code = CODESTR.toCharArray();

		char[] src = text.toCharArray();

		Random r = new Random();

		StringBuilder result = new StringBuilder();

		// x and y are the filler lengths before and after the payload, each at least
		// code.length/16 and less than twice that.
		int x = (int) (r.nextDouble()*code.length/16) + code.length/16;
		int y = (int) (r.nextDouble()*code.length/16) + code.length/16;

		for(int i = 0; i < x; i++){
			int _x = (int) (r.nextDouble()*code.length/16)*16 + (int) (r.nextDouble()*16);
			result.append(code[_x]);
		}

		for(int i = 0; i < src.length; i++){
			// The character is split into src/16 and src%16; for 'A' (65) that gives 4 and 1,
			// written as the table characters in column 4 and column 1 of random rows.
			char z1 = code[(int) (r.nextDouble()*code.length/16)*16+(int)Math.floor(src[i]/16)];
			result.append(z1);

			char z2 = code[(int) (r.nextDouble()*code.length/16)*16+(int)Math.floor(src[i]%16)];
			result.append(z2);
		}

		for(int i = 0; i < y; i++){
			int _y = (int) (r.nextDouble()*code.length/16)*16 + (int) (r.nextDouble()*16);
			result.append(code[_y]);
		}
		result.append(code[x]); //结果头为干扰串码
		result.append(code[y]); //结果尾为干扰串码
		return result.toString();
	}
	/*
	 * 解密
	 */
	static public String Decode(String text){

		if (text == null || text.equals("")){
			return "";
		}

		char[] code = CODESTR.toCharArray();

		char[] src = text.toCharArray();

		StringBuilder sb = new StringBuilder();

		// Reads the filler lengths back as the column (index mod 16) of the last two characters.
		int x = CODESTR.indexOf(src[src.length-2])%16;
		int y = CODESTR.indexOf(src[src.length-1])%16;

		text = text.substring(x);

		// Drops the y trailing filler characters and the two length characters, leaving pairs of
		// payload characters.
		src =text.substring(0,text.length()-2-y).toCharArray(); //取得有效字符串内容

		for(int i = 0; i < src.length; i=i+2) {

			int a;  //高字节
			int b;  //低字节
			// Each pair rebuilds one character as high column * 16 + low column, so 4 and 1 give
			// 65.
			a = (CODESTR.indexOf(src[i])%16*16);
			b = (CODESTR.indexOf(src[i+1])%16);

			sb.append((char)(a + b));
		}
		return sb.toString();
	}
	static public String generatePassword(String datestr, String authstr){

		String ret ;

		char[] authinfo = authstr.toUpperCase().toCharArray(); //转换成数字

		int[] major = new int[8];

		// Characters 2 to 9 of authstr become values: a digit gives its value and a letter gives
		// its offset from 'A', so 'B' and '1' both give 1.
		major[0] = (authinfo[0+2]>='0' && authinfo[0+2]<='9' ? authinfo[0+2]-'0' : authinfo[0+2]-'A');
		major[1] = (authinfo[1+2]>='0' && authinfo[1+2]<='9' ? authinfo[1+2]-'0' : authinfo[1+2]-'A');
		major[2] = (authinfo[2+2]>='0' && authinfo[2+2]<='9' ? authinfo[2+2]-'0' : authinfo[2+2]-'A');
		major[3] = (authinfo[3+2]>='0' && authinfo[3+2]<='9' ? authinfo[3+2]-'0' : authinfo[3+2]-'A');
		major[4] = (authinfo[4+2]>='0' && authinfo[4+2]<='9' ? authinfo[4+2]-'0' : authinfo[4+2]-'A');
		major[5] = (authinfo[5+2]>='0' && authinfo[5+2]<='9' ? authinfo[5+2]-'0' : authinfo[5+2]-'A');
		major[6] = (authinfo[6+2]>='0' && authinfo[6+2]<='9' ? authinfo[6+2]-'0' : authinfo[6+2]-'A');
		major[7] = (authinfo[7+2]>='0' && authinfo[7+2]<='9' ? authinfo[7+2]-'0' : authinfo[7+2]-'A');

		// The eight values pair up into four two-digit numbers; values 1 to 8 give 12, 34, 56 and
		// 78. datestr is split the same way from its first eight digits.
		int y1 = major[0]*10+major[1];
		int y2 = major[2]*10+major[3];
		int m1 = major[4]*10+major[5];
		int d1 = major[6]*10+major[7];

		LogUtil.i("authcodeinfo",String.format("id1:%d,id2:%d,id3:%d,id4:%d",y1,y2,m1,d1));

		int y = Integer.parseInt(datestr.substring(0,2));
		int y0 = Integer.parseInt(datestr.substring(2,4));
		int m = Integer.parseInt(datestr.substring(4,6));
		int d = Integer.parseInt(datestr.substring(6,8));

		LogUtil.i("authcodeinfo",String.format("year1:%d,year2:%d,month:%d,day:%d",y,y0,m,d));

		// The seventh id value is a key added to each date number; key 7 turns 12 into 19.
		int i = major[6];

		y += i;
		y0 += i;
		m += i;
		d += i;

		int z1 = y/10;
		LogUtil.i("authcodeinfo",String.format("year1/10:%d",z1));
		int z2 = y%10;
		int z3 = y1/10;
		int z4 = y1%10;
		int z5 = y2/10;
		int z6 = y2%10;
		int z11 = y0/10;
		int z12 = y0%10;
		int z13 = m/10;
		int z14 = m%10;
		int z15 = m1/10;
		int z16 = m1%10;
		int z17 = d/10;
		int z18 = d%10;
		int z21 = d1/10;
		int z22 = d1%10;

		// The sixteen characters alternate date and id numbers, each written as tens then units
		// mapped through KEYS. The exceptions are positions 1 and 9, which hold the units of the
		// first and third date numbers as plain digits.
		ret = ""+KEYS[z1]+String.format("%d",z2)+KEYS[z3]+KEYS[z4]+KEYS[z11]+KEYS[z12]+KEYS[z5]+KEYS[z6]+KEYS[z13]+String.format("%d",z14)+KEYS[z15]+KEYS[z16]+KEYS[z17]+KEYS[z18]+KEYS[z21]+KEYS[z22];

		return ret;
	}

	/*
	 *  权限管理功能
	 */
	static public String getAuthDate(String authcode,String id){

		String result;

		char[] deviceid = id.toUpperCase().toCharArray(); //转换成数字

		int[] major = new int[8];

		major[0] = (deviceid[0+2]>='0' && deviceid[0+2]<='9' ? deviceid[0+2]-'0' : deviceid[0+2]-'A');
		major[1] = (deviceid[1+2]>='0' && deviceid[1+2]<='9' ? deviceid[1+2]-'0' : deviceid[1+2]-'A');
		major[2] = (deviceid[2+2]>='0' && deviceid[2+2]<='9' ? deviceid[2+2]-'0' : deviceid[2+2]-'A');
		major[3] = (deviceid[3+2]>='0' && deviceid[3+2]<='9' ? deviceid[3+2]-'0' : deviceid[3+2]-'A');
		major[4] = (deviceid[4+2]>='0' && deviceid[4+2]<='9' ? deviceid[4+2]-'0' : deviceid[4+2]-'A');
		major[5] = (deviceid[5+2]>='0' && deviceid[5+2]<='9' ? deviceid[5+2]-'0' : deviceid[5+2]-'A');
		major[6] = (deviceid[6+2]>='0' && deviceid[6+2]<='9' ? deviceid[6+2]-'0' : deviceid[6+2]-'A');
		major[7] = (deviceid[7+2]>='0' && deviceid[7+2]<='9' ? deviceid[7+2]-'0' : deviceid[7+2]-'A');

		int m = major[6]; //key

		int y11 = major[0]*10+major[1];
		int y22 = major[2]*10+major[3];
		int m11 = major[4]*10+major[5];
		int d11 = m*10+major[7];

		StringBuilder sb = new StringBuilder();
		for (int i=0; i<KEYS.length; i++){
			sb.append(KEYS[i]);
		}
		String seq = sb.toString();

		char[] code = authcode.trim().toUpperCase().toCharArray();

		// Each code pair is read back through KEYS positions. Pairs 0, 2, 4 and 6 hold the date
		// numbers and pairs 1, 3, 5 and 7 hold the id numbers.
		int y1 = (seq.indexOf(code[0]))*10 +  Integer.parseInt(String.format("%c", code[1]) );
		int y2 = (seq.indexOf(code[2]))*10 +  (seq.indexOf(code[3]));
		int m1 = (seq.indexOf(code[4]))*10 +  (seq.indexOf(code[5]));
		int d1 = (seq.indexOf(code[6]))*10 +  (seq.indexOf(code[7]));
		int z1 = (seq.indexOf(code[8]))*10+ Integer.parseInt(String.format("%c",code[9]));
		int z2 = (seq.indexOf(code[10]))*10 +  (seq.indexOf(code[11]));
		int z3 = (seq.indexOf(code[12]))*10 +  (seq.indexOf(code[13]));
		int z4 = (seq.indexOf(code[14]))*10 +  (seq.indexOf(code[15]));

		// All four id numbers must match the id. The key is then subtracted and the first two date
		// numbers join as first*100+second; 19 and 41 with key 7 give 1234.
		if(y11==y2 && y22==d1 && m11==z2 && d11==z4){

			y1 = y1 - m;
			y2 = m1 - m;
			m1 = z1 - m;
			d1 = z3 - m;
			y1 = y1*100 + y2;

			result = String.format("%d-%02d-%02d", y1, m1, d1);
		}else{
			result = "expire";
		}

		return result;
	}

	/*
	 *  权限管理功能
	 */
	static public String getAuthDate1(String authcode,String id){

		String result;

		// Here the id is read as decimal digits: pairs at positions 2, 4 and 6, then the rest as
		// one number whose last digit is the key.
		int y22 = Integer.parseInt(id.substring(2, 4));
		int m11 = Integer.parseInt(id.substring(4, 6));
		int d1 = Integer.parseInt(id.substring(6, 8));
		int d11 = Integer.parseInt(id.substring(8));

		int m = d11%10; //key

		StringBuilder sb = new StringBuilder();
		for (int i=0; i<KEYS.length; i++){
			sb.append(KEYS[i]);
		}
		String seq = sb.toString();

		char[] code = authcode.toCharArray();

		int y1 = (seq.indexOf(code[0]))*10 +  Integer.parseInt(String.format("%c", code[1]) );
		int y2 = (seq.indexOf(code[2]))*10 +  (seq.indexOf(code[3]));
		int m1 = (seq.indexOf(code[4]))*10 +  (seq.indexOf(code[5]));
		int d2 = (seq.indexOf(code[6]))*10 +  (seq.indexOf(code[7]));
		int z1 = (seq.indexOf(code[8]))*10+ Integer.parseInt(String.format("%c",code[9]));
		int z2 = (seq.indexOf(code[10]))*10 +  (seq.indexOf(code[11]));
		int z3 = (seq.indexOf(code[12]))*10 +  (seq.indexOf(code[13]));
		int z4 = (seq.indexOf(code[14]))*10 +  (seq.indexOf(code[15]));

		// Compares with code pairs 1, 3, 5 and 7 as getAuthDate does, but the code is neither
		// trimmed nor upper-cased first.
		if(y22==y2 && m11==d2 && d1==z2 && d11==z4){

			y1 = y1 - m;
			y2 = m1 - m;
			m1 = z1 - m;
			d1 = z3 - m;
			y1 = y1*100 + y2;

			result = String.format("%d-%02d-%02d", y1, m1, d1);
		}else{
			result = "expire";
		}

		return result;
	}
}
