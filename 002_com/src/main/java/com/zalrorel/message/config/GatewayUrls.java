package com.zalrorel.message.config;

public class GatewayUrls {
	/**
	 * Finds gateway URL by prefix.
	 * @param prefix prefix
	 * @return gateway URL, or null for an unknown prefix
	 */
	public static String getGatewayUrl(String prefix) {
		if (prefix == null)
			return null;
		
		switch(prefix) {
		case "0002": return "http://203.0.113.12";
		case "0001": return "http://gateway-a.example";
		case "3400": return "http://srv28.mailhub.example";
		case "3600": return "http://hugw.regional.example";
		case "4210": return "http://skgw.regional.example";
		case "4300": return "http://srv1.mailhub.example:81";
		case "4900": return "http://srv1.mailhub.example";
		default: return null;
		}
	}
}
