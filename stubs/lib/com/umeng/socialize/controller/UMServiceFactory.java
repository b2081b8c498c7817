// Stand-in for the Umeng social SDK: one share service per descriptor.
package com.umeng.socialize.controller;

import java.util.HashMap;

public class UMServiceFactory {
	private static HashMap<String, UMSocialService> s_mapService = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = s_mapService.get(descriptor);
		if (service == null) {
			service = new UMSocialService(descriptor);
			s_mapService.put(descriptor, service);
		}
		return service;
	}
}
