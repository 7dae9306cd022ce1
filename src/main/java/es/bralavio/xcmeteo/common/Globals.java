/*
 * Application subclass whose static fields hold state shared between screens: the app context, the
 * window title, the auth token, a captcha URL, a request payload and a results string. Values are
 * set by one screen and read later by another, so a reader sees null until the matching setter has
 * run.
 */
package es.bralavio.xcmeteo.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;

public class Globals extends Application {
	
		public static Context context;
		private static CharSequence title;
		private static String CAPTCHAURL;
		private static String Auth;
		private static String results;
		private static List<NameValuePair> payload;
		
		public void onCreate(){
			super.onCreate();
			Log.d("globals", "estableciendo contexto en onCreate()");
			// The context is stored statically so that code without its own activity can reach it
			// once the application has been created.
			Globals.context = getApplicationContext();
		}

		public static CharSequence getTitle() {
			return title;
		}

		public static void setTitle(CharSequence title) {
			Globals.title = title;
		}

		public static String getAuth() {
			// No token until the Auth task finishes: "NULL" until then, read as not connected.
			return Auth == null ? "NULL" : Auth;
		}

		public static void setAuth(String auth) {
			Auth = auth;
		}

		public static String getCaptchaURL() {
			return CAPTCHAURL;
		}

		public static void setCaptchaURL(String CAPTCHAURL) {
			Log.d("captcha url", CAPTCHAURL);
			Globals.CAPTCHAURL = CAPTCHAURL;
		}

		public static List<NameValuePair> getPayload() {
			return payload;
		}

		public static void setPayload(List<NameValuePair> payload) {
			Globals.payload = payload;
		}

		public static String getResults() {
			return results;
		}

		public static void setResults(String results) {
			Globals.results = results;
		}

		
		
		
		
		}
