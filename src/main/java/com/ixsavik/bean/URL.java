package com.ixsavik.bean;

public class URL {
	/**
	 * Mutable static, so any caller can replace the endpoint.
	 */
	public static String BASE_URL = "http://www.service.example:5001/feedback";
	/**
	 * The weather service that Weather asks; mutable like BASE_URL.
	 */
	public static String WEATHER_URL = "http://api.k780.com:88/";
}
