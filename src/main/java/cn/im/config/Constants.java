/*
 * Holds the image-cache path and two helpers that point server addresses at the host in the
 * im.server system property. ServerHost replaces a bare host, and ServerUrl rewrites only the host
 * part of a URL. Both read the property on every call, so a change takes effect on the next call.
 */
package cn.im.config;

/**
 * Paths and server addresses. When the system property im.server (a host) is set, every server
 * address points at that host and keeps its port; unset, the addresses stay as written.
 */
public class Constants {
	/**
	 * 图片缓存目录: CMTool.MY_ROOT_DIR/imagecache, given relative to the SD card root as the image
	 * loader's StorageUtils.getOwnCacheDirectory takes it.
	 */
	public static final String BASE_IMAGE_CACHE = "im/imagecache";

	/**
	 * The im.server host if set, else szHost.
	 */
	public static String ServerHost(String szHost) {
		String szServer = System.getProperty("im.server");
		// An empty property counts as unset, so an empty string never becomes the host.
		if (szServer == null || szServer.length() == 0)
			return szHost;
		return szServer;
	}

	/**
	 * Puts the im.server host into an http URL, keeping scheme, port and path; a URL without port
	 * gets port 8080. Unset, szUrl is returned unchanged.
	 */
	public static String ServerUrl(String szUrl) {
		String szServer = System.getProperty("im.server");
		// A null URL comes back as null. A URL with no "://" comes back as it was.
		if (szServer == null || szServer.length() == 0 || szUrl == null)
			return szUrl;
		int nStart = szUrl.indexOf("://");
		if (nStart < 0)
			return szUrl;
		nStart += 3;
		int nEnd = nStart;
		while (nEnd < szUrl.length() && "/?#".indexOf(szUrl.charAt(nEnd)) < 0)
			nEnd++;
		String szAuthority = szUrl.substring(nStart, nEnd);
		int nColon = szAuthority.lastIndexOf(':');
		String szPort = nColon >= 0 ? szAuthority.substring(nColon + 1) : "8080";
		return szUrl.substring(0, nStart) + szServer + ":" + szPort + szUrl.substring(nEnd);
	}
}
