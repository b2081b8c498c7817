/*
 * Sets up Universal Image Loader's global instance once. By default images are cached in memory
 * and on disk, and the disk cache has no size limit and lives in the directory resolved from
 * szCacheDir. ImageLoader.getInstance() has to be initialised this way before it can display
 * images.
 */
package cn.im.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderConfig
{
	/** 初始化图片加载，szCacheDir 为 SD 卡下的缓存目录（SD 卡不可用时用应用缓存目录） **/
	public static void initImageLoader(Context ctx, String szCacheDir)
	{
		File fileCache = StorageUtils.getOwnCacheDirectory(ctx, szCacheDir);
		
		// These become the options for every display call that passes none of its own.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
				.diskCache(new UnlimitedDiskCache(fileCache))
				.defaultDisplayImageOptions(options)
				.build();
		
		ImageLoader.getInstance().init(config);
	}
}
