/*
 * Converts Chinese text to lowercase, toneless pinyin with one shared pinyin4j output format,
 * built once in the private constructor and reached through getInstance. getSelling walks the
 * string one char at a time. It appends the first reading pinyin4j returns, and falls back to the
 * char itself when there is no reading or the lookup throws.
 */
package cn.im.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/** 汉字转拼音 **/
public class CharacterParser
{
	/**
	 * Created when the class loads, so every caller shares one format object.
	 */
	private static CharacterParser m_instance = new CharacterParser();
	
	private HanyuPinyinOutputFormat m_format;
	
	private CharacterParser()
	{
		m_format = new HanyuPinyinOutputFormat();
		m_format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		m_format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		m_format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}
	
	public static CharacterParser getInstance()
	{
		return m_instance;
	}
	
	/** 整段文字的拼音（小写、无声调），例如 "张三" -> "zhangsan"；非汉字原样保留，多音字取第一个读音 **/
	public String getSelling(String szChs)
	{
		StringBuilder sb = new StringBuilder();
		for (char ch : szChs.toCharArray())
		{
			String[] szPinyins = null;
			try
			{
				szPinyins = PinyinHelper.toHanyuPinyinStringArray(ch, m_format);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// pinyin4j returns null for chars that are not Chinese, so digits, letters and
			// punctuation pass through unchanged: "张3" becomes "zhang3".
			if (szPinyins != null && szPinyins.length > 0)
			{
				sb.append(szPinyins[0]);
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
