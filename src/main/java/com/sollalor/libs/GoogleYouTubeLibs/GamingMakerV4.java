/*
 * Specializes the base broadcast maker for a persistent broadcast. getList asks the YouTube Data
 * API for the account's own persistent broadcasts, caches the first one in mLiveBroadcast and
 * looks up its RTMP ingest address into rtmp_url. That lookup follows the broadcast's bound stream
 * id to the stream's cdn part. Watch URLs are built from the broadcast's channel id, with
 * base-class fallbacks when it is missing.
 */
package com.sollalor.libs.GoogleYouTubeLibs;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sollalor.libs.YouTubeLibs.HttpErrorException;
import com.sollalor.libs.YouTubeLibs.YouTube;
import com.sollalor.libs.YouTubeLibs.YouTubeOAuth2;
import com.sollalor.libs.YouTubeLibs.YouTubeToken;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;

import java.io.IOException;
import java.util.List;

public class GamingMakerV4 extends BroadcastMakerV4 implements Parcelable {
    private static final String LOGTAG = "GamingMakerV4";
    private static final boolean DEBUG = false;
    /**
     * Channel live-page pattern used by getWatchUrl(boolean); %s takes the channel id.
     */
    private static final String YOUTUBE_EVENT_HTTP = "https://www.youtube.com/channel/%s/live";
    /**
     * Gaming-site live-page pattern used by getWatchUrl(LiveBroadcast); %s takes the channel id.
     */
    private static final String YOUTUBE_GAMING_HTTP = "https://gaming.youtube.com/channel/%s/live";

    public GamingMakerV4(Context activity, YouTubeOAuth2 oauth2, YouTubeToken youtubeToken, GoogleAccountCredential credential, String user) {
        super(activity, oauth2, youtubeToken, credential, user);
    }

    public GamingMakerV4() {
    }

    @Override
    public List<LiveBroadcast> getList() throws HttpErrorException, IOException {
        refreshYouTubeToken();
        // Requests the id, status, contentDetails and snippet parts, limited to persistent
        // broadcasts; setMine below restricts the list to the signed-in account.
        YouTube.LiveBroadcasts.List liveBroadcastRequest = getYouTube().liveBroadcasts().list("id,status,contentDetails,snippet").setBroadcastType("persistent");
        liveBroadcastRequest.setMine(true);
        LiveBroadcastListResponse listResponse = liveBroadcastRequest.execute();
        if (listResponse != null) {
            List<LiveBroadcast> liveBroadcastList = listResponse.getItems();
            // Only a non-empty list updates the cache; an empty or missing item list is returned
            // as is and leaves mLiveBroadcast and rtmp_url from earlier calls in place.
            if (liveBroadcastList != null && liveBroadcastList.size() > 0) {
                mLiveBroadcast = liveBroadcastList.get(0);
                rtmp_url = getRtmpUrlFromServer(mLiveBroadcast);
            }
            return liveBroadcastList;
        } else {
            String e = "no persistent LiveBroadcast";
            Log.e(LOGTAG, e);
            // A null response yields null rather than an empty list, so callers must handle both.
            return null;
        }
    }

    @Override
    public String getWatchUrl(LiveBroadcast liveBroadcast) {
        if (liveBroadcast != null)
        {
            String channel_id = (liveBroadcast != null && liveBroadcast.getSnippet() != null) ? liveBroadcast.getSnippet().getChannelId() : null;
            // A channel id of, say, C formats the gaming pattern with C; a null or empty id falls
            // back to the base class.
            if (channel_id != null && !channel_id.isEmpty())
                return String.format(YOUTUBE_GAMING_HTTP, liveBroadcast.getSnippet().getChannelId());
            else
                return  super.getWatchUrl(liveBroadcast);
        }else
            return  super.getWatchUrl(liveBroadcast);

    }

    public String getWatchUrl(boolean isUsingLiveBroadcast) {
        // Only when asked to use the current broadcast, and getUsingBroadcast has one with a
        // channel id, is the channel pattern used; every other case falls through to the
        // no-argument getWatchUrl.
        if (isUsingLiveBroadcast)
        {
            LiveBroadcast liveBroadcast = getUsingBroadcast();
            if (liveBroadcast != null)
            {
                String channel_id = (liveBroadcast != null && liveBroadcast.getSnippet() != null) ? liveBroadcast.getSnippet().getChannelId() : null;
                if (channel_id != null && !channel_id.isEmpty())
                    return String.format(YOUTUBE_EVENT_HTTP, liveBroadcast.getSnippet().getChannelId());
            }
        }

        return  getWatchUrl();
    }

    @Override
    public String getRtmpUrl(LiveBroadcast liveBroadcast) {
        return  super.getRtmpUrl(liveBroadcast);
    }

    /**
     * Needs a broadcast whose contentDetails carry a bound stream id; each missing piece is logged
     * and null returned, leaving rtmp_url untouched.
     */
    private String getRtmpUrlFromServer(LiveBroadcast liveBroadcast)
    {
        if (liveBroadcast != null && liveBroadcast.getContentDetails() != null)
        {
            String streamIdBinded = liveBroadcast.getContentDetails().getBoundStreamId();
            if (streamIdBinded == null)
            {
                String err = "no bounded stream id";
                Log.e(LOGTAG, err);
                return null;
            }


            refreshYouTubeToken();

            // find bound livestream
            LiveStreamListResponse response = null;
            YouTube.LiveStreams.List liveStreamRequest = getYouTube().liveStreams().list("cdn");
            liveStreamRequest.setId(streamIdBinded);
            // Both exceptions are caught and logged, leaving response null, so a network failure
            // surfaces as the no stream list log and a null result.
            try {

                response = liveStreamRequest.execute();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpErrorException e) {
                e.printStackTrace();
                Log.e(LOGTAG, "getRtmpUrlFromServer e: " + e.getDetailMessage());
            }

            if (response  != null && response.getItems() != null && response.getItems().size() > 0) {
                LiveStream liveStream = response.getItems().get(0);
                if (liveStream.getCdn() != null && liveStream.getCdn().getIngestionInfo() != null) {
                    // Joins ingestion address and stream name with a slash, so address A and name
                    // S give A/S; the result is also kept in rtmp_url.
                    rtmp_url = liveStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + liveStream.getCdn().getIngestionInfo().getStreamName();
                    return rtmp_url;
                }else
                {
                    String err = "unable to create rtmp_url";
                    Log.e(LOGTAG, err);
                }
            }else
            {
                String err = "no stream list";
                Log.e(LOGTAG, err);
            }
        }else
        {
            String err = "no broadcast or contentDetails";
            Log.e(LOGTAG, err);
        }

        return null;
    }

    public String getRtmpUrlFromServer()
    {
        return getRtmpUrlFromServer(mLiveBroadcast);
    }

    /**
     * Left empty, so a stream-format change has no effect on this maker.
     */
    @Override
    public void UpdateLiveStreamCDNFormat(String cdnFormat) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void readFromParcel(Parcel parcel) {

    }

    /**
     * Writes nothing, and createFromParcel returns a new no-argument instance. A maker passed
     * through a Parcel therefore arrives without broadcast, URL or credentials.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }

    public static final Creator<GamingMakerV4> CREATOR = new Creator<GamingMakerV4>() {
        @Override
        public GamingMakerV4 createFromParcel(Parcel parcel) {
            GamingMakerV4 mGamingMakerV4 = new GamingMakerV4();
            return mGamingMakerV4;
        }

        @Override
        public GamingMakerV4[] newArray(int size) {
            return new GamingMakerV4[size];
        }
    };
}
