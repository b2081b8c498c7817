/*
 * Sorts user models for a letter-indexed list: by sort letter with "#" last, then by the pinyin of
 * m_strRealName compared ignoring case.
 */
package cn.im.util;

import cn.im.data.ImsUserModel;

import java.util.Comparator;

/** 按拼音首字母 A-Z 排序，"#" 排在最后；首字母相同时按姓名拼音排 **/
public class PinyinComparator implements Comparator<ImsUserModel>
{
	public int compare(ImsUserModel o1, ImsUserModel o2)
	{
		String szLetter1 = o1.getSortLetters();
		String szLetter2 = o2.getSortLetters();
		
		if (!szLetter1.equals(szLetter2))
		{
			if (szLetter1.equals("#"))
			{
				return 1;
			}
			else if (szLetter2.equals("#"))
			{
				return -1;
			}
			return szLetter1.compareTo(szLetter2);
		}
		
		CharacterParser parser = CharacterParser.getInstance();
		// Only ties on the letter reach here, and both names are converted to pinyin again on
		// every such comparison.
		return parser.getSelling(o1.m_strRealName).compareToIgnoreCase(parser.getSelling(o2.m_strRealName));
	}
}
