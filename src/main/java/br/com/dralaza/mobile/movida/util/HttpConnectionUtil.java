/*
 * Sends the push registration to a backend URL as one form POST of four fields. The client comes
 * from AppClass.getNewHttpClient, and the answer's body is returned as text.
 */
package br.com.dralaza.mobile.movida.util;

import br.com.dralaza.mobile.movida.AppClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Talks to the backend for the push registration.
 */
public class HttpConnectionUtil {

	// --- posts the device's registration to url and returns the answer's body
	public static String sendRegistrationIdToBackend(String regId, String UDID, String packageName, String token, String url) throws IOException {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("regId", regId));
		fields.add(new BasicNameValuePair("UDID", UDID));
		fields.add(new BasicNameValuePair("packageName", packageName));
		fields.add(new BasicNameValuePair("token", token));
		try {
			post.setEntity(new UrlEncodedFormEntity(fields, HTTP.UTF_8));
			// BasicResponseHandler throws HttpResponseException for a status of 300 or more, so
			// callers only get the bodies of successful answers.
			return AppClass.getNewHttpClient().execute(post, new BasicResponseHandler());
		} finally {
			// Runs on success and on failure alike, releasing the request's connection.
			post.abort();
		}
	}
}
