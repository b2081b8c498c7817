/*
 * Maps a file name to a drawable by its extension, looking up icon_small_<ext> by name at run time
 * and falling back to the folder icon.
 */
package cn.im.util;

import android.content.Context;

import cn.im.R;

import java.util.Locale;

public class FileTool
{
	/** 按扩展名取文件小图标 icon_small_<扩展名>，没有该图标时用 icon_small_folder **/
	public static int getFileSmallIcon(Context ctx, String szFileName)
	{
		int nPos = szFileName.lastIndexOf('.');
		// Needs a dot that is not the last char: "a.PDF" looks up icon_small_pdf, while "notes" or
		// "a." get the folder icon.
		if (nPos >= 0 && nPos < szFileName.length() - 1)
		{
			String szExt = szFileName.substring(nPos + 1).toLowerCase(Locale.US);
			int nResID = ctx.getResources().getIdentifier("icon_small_" + szExt, "drawable", ctx.getPackageName());
			if (nResID != 0)
			{
				return nResID;
			}
		}
		return R.drawable.icon_small_folder;
	}
}
