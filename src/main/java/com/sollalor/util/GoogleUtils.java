/*
 * Helpers for the YouTube Data API. createYouTubeClient builds an OAuth2 account credential with
 * the YouTube scope and exponential back-off. The request methods wrap that credential in a
 * YouTube client named after the app and query the authorized user's own channel.
 * requestLiveStreamingEnable only builds a view intent for the YouTube features page. Both request
 * methods make blocking network calls, so they must not run on the main thread.
 */
package com.sollalor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sollalor.screenstreamer.R;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GoogleUtils {

	/**
	 * One transport and one JSON factory are shared by every client built here.
	 */
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new JacksonFactory();
	private static final String[] APP_SCOPES = { "https://www.googleapis.com/auth/youtube" };

	public static final String ERROR_LIVE_STREAMING_DISABLED = "liveStreamingNotEnabled";

	public static GoogleAccountCredential createYouTubeClient(final Context context) {
		final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(APP_SCOPES));
		// Token requests that fail are retried with growing delays.
		credential.setBackOff(new ExponentialBackOff());

		return credential;
	}

	private static YouTube createYouTube(final Activity activity, final GoogleAccountCredential credential) {
		return new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setApplicationName(activity.getString(R.string.app_name)).build();
	}

	public static ChannelListResponse requestChannel(final Activity activity, final GoogleAccountCredential credential) throws IOException {
		final YouTube youtube = createYouTube(activity, credential);
		// setMine limits the query to the authorized user's channel, and setFields trims the
		// response to items/contentDetails.
		final YouTube.Channels.List query = youtube.channels().list("contentDetails");

		query.setMine(true);
		query.setFields("items/contentDetails");
		return query.execute();
	}

	/**
	 * User must enable live streaming in his/her YouTube account first.
	 */
	public static Intent requestLiveStreamingEnable(final Context context) {
		// The intent only opens this page; the caller has to start it.
		final String url = "https://www.youtube.com/features";

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		return intent;
	}

	public static Channel requestMyChannel(final Activity activity, final GoogleAccountCredential credential) {
		try {
			final YouTube youtube = createYouTube(activity, credential);
			final YouTube.Channels.List channelQuery = youtube.channels().list("snippet");

			channelQuery.setMine(true);
			channelQuery.setFields("items/snippet");
			final ChannelListResponse channelResult = channelQuery.execute();
			// Returns the first channel with its snippet, or null when there are no items or an
			// IOException is thrown; other exceptions propagate.
			if (null != channelResult) {
				final List<Channel> channelList = channelResult.getItems();
				if (channelList != null && channelList.size() > 0) {
					return channelList.get(0);
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
