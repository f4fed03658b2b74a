/*
 * Builds and runs YouTube Data API v3 calls as small request objects. A YouTube holds a
 * JsonFactory and a YouTubeToken. channels(), videos(), liveBroadcasts() and liveStreams() each
 * return a new group object that keeps a reference back to it, and the group's methods create
 * request objects. A request's constructor and setters hand each parameter to append. Its execute
 * then builds the endpoint URL with buildUrl, sends it through the static YouTubeAPI helpers with
 * the token, and parses the reply into a model class. Setters must therefore be called before
 * execute.
 */
package com.sollalor.libs.YouTubeLibs;

import android.util.Log;

import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;

import java.io.IOException;

/**
 * YouTube v3 REST wrapper
 */
public class YouTube {
    private JsonFactory mFactory;
    private YouTubeToken mToken;

    /**
     * Both values are stored as given, with no null check.
     */
    public YouTube(JsonFactory factory, YouTubeToken token) {
        mFactory = factory;
        mToken = token;
    }

    public JsonFactory getFactory() {
        return mFactory;
    }

    public YouTubeToken getToken() {
        return mToken;
    }

    /**
     * same as YouTube.Channels
     */
    public YouTube.Channels channels() {
        // Each call creates a new group bound to this YouTube, and the three accessors below work
        // the same way.
        return new YouTube.Channels(this);
    }
    /**
     * same as YouTube.Videos
     */
    public YouTube.Videos videos() {
        return new YouTube.Videos(this);
    }
    /**
     * same as YouTube.LiveBroadcasts
     */
    public YouTube.LiveBroadcasts liveBroadcasts() {
        return new YouTube.LiveBroadcasts(this);
    }
    /**
     * same as YouTube.LiveStreams
     */
    public YouTube.LiveStreams liveStreams() {
        return new YouTube.LiveStreams(this);
    }

    /**
     * Group for the liveStreams endpoint. list, delete and insert each return a request that is
     * not sent until its execute is called.
     */
    public class LiveStreams extends BaseObject {
        LiveStreams(YouTube youtube) { super(youtube); }

        public List list(String part) {
            return new List(this, part);
        }
        public Delete delete(String lid) {
            return new Delete(this, lid);
        }
        public Insert insert(String part, LiveStream content) {
            return new Insert(this, part, content);
        }

        public class Insert extends BaseRequest<LiveStream> {
            /**
             * Body to send. execute replaces it with the stream parsed from the server's reply, so
             * a second execute on the same request would send that returned version.
             */
            LiveStream stream;

            Insert(LiveStreams request, String part, LiveStream stream) {
                super(request.getYouTube(), part);
                this.stream = stream;
            }

            @Override
            public LiveStream execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveStreams");

                // JsonFactory.toString writes the model as a JSON string, which becomes the POST
                // body.
                String json = getFactory().toString(stream);

                // A non-empty body makes doHttpPost write it as application/json. A status of 400
                // or more with a body comes back as HttpErrorException.
                String res = YouTubeAPI.doHttpPost(getToken(), url, json);
                // If the reply had an error status but an empty body, doHttpPost returns an empty
                // string instead of throwing, and that empty text is what reaches parseJsonObject.
                stream = parseJsonObject(res, LiveStream.class);
                return stream;
            }
        }

        public class Delete extends BaseRequest<Void> {
            String _id;

            /**
             * No part is passed to the superclass, and the id goes to append here, so the request
             * needs nothing more before execute.
             */
            Delete(LiveStreams request, String lid) {
                super(request.getYouTube(), null);
                _id = lid;
                append("id", lid);
            }

            @Override
            public Void execute() throws IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveStreams");
                // execute returns null for every status code. Only an IOException from the
                // connection reaches the caller.
                YouTubeAPI.doHttpDelete(getToken(), url);
                return null;
            }
        }

        public class List extends BaseRequest<LiveStreamListResponse> {
            /**
             * Kept next to the append call. execute does not read it.
             */
            String _id;

            List(LiveStreams request, String part) {
                super(request.getYouTube(), part);
            }

            /**
             * Returns this so calls can be chained, as in list(part).setId(id).execute().
             */
            public List setId(String id) {
                _id = id;
                append("id", _id);
                return this;
            }

            @Override
            public LiveStreamListResponse execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveStreams");
                // If buildUrl yields null, nothing is sent: the error is logged and execute
                // returns null instead of throwing. The other list and getRating requests handle
                // this case the same way.
                if (url != null) {
                    String response = YouTubeAPI.doHttpGet(getToken(), url);
                    return parseJsonObject(response, LiveStreamListResponse.class);
                }
                Log.e("youtube", "no url for LiveStreamListResponse");
                return null;
            }
        }

    }


    /**
     * Group for the liveBroadcasts endpoints, including bind and transition, which each have their
     * own path.
     */
    public class LiveBroadcasts extends BaseObject {
        LiveBroadcasts(YouTube youtube) { super(youtube); }

        /**
         * Each call starts a fresh List with no filters set.
         */
        public List list(String part) {
            return new List(this, part);
        }

        public Delete delete(String id) {
            return new Delete(this, id);
        }

        public Insert insert(String part, LiveBroadcast content) {
            return new Insert(this, part, content);
        }

        public Update update(String part, LiveBroadcast content) {
            return new Update(this, part, content);
        }

        /**
         * Takes id before part, while the constructor takes part before id. A stream id, if
         * wanted, is added afterwards with setStreamId.
         */
        public Bind bind(String id, String part) {
            return new Bind(this, part, id);
        }

        /**
         * The argument order differs from the constructor: status comes first here, while the
         * constructor takes part, id, status.
         */
        public Transition transition(String status, String id, String part) {
            return new Transition(this, part, id, status);
        }

        public class Transition extends BaseRequest<LiveBroadcast> {
            String _id;
            String broadcastStatus;

            /**
             * The id and the target status both go to append during construction, so the request
             * is complete once it is created.
             */
            Transition(LiveBroadcasts request, String part, String id, String status) {
                super(request.getYouTube(), part);
                _id = id;
                append("id", _id);
                broadcastStatus = status;
                append("broadcastStatus", broadcastStatus);
            }

            @Override
            public LiveBroadcast execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts/transition");
                // An empty body makes doHttpPost connect and read the status without writing any
                // content. The id and status reach the server only through what was given to
                // append.
                String res = YouTubeAPI.doHttpPost(getToken(), url, "");
                return parseJsonObject(res, LiveBroadcast.class);
            }
        }

        public class Bind extends BaseRequest<LiveBroadcast> {
            String _id;
            String streamId;

            /**
             * The stream id is not taken here. Without a later setStreamId call, only the id and
             * part are passed on.
             */
            Bind(LiveBroadcasts request, String part, String id) {
                super(request.getYouTube(), part);
                _id = id;
                append("id", _id);
            }

            /**
             * Returns nothing, so call it as its own statement before execute.
             */
            public void setStreamId(String streamId) {
                this.streamId = streamId;
                append("streamId", streamId);
            }

            @Override
            public LiveBroadcast execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts/bind");
                String res = YouTubeAPI.doHttpPost(getToken(), url, "");
                return parseJsonObject(res, LiveBroadcast.class);
            }
        }

        public class Update extends BaseRequest<LiveBroadcast> {
            /**
             * Body to send. execute overwrites it with the broadcast parsed from the reply.
             */
            LiveBroadcast liveBroadcast;

            Update(LiveBroadcasts request, String part, LiveBroadcast liveBroadcast) {
                super(request.getYouTube(), part);
                this.liveBroadcast = liveBroadcast;
            }

            @Override
            public LiveBroadcast execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts");

                String json = getFactory().toString(liveBroadcast);

                // Update sends PUT and Insert sends POST to the same liveBroadcasts URL. doHttpPut
                // calls the body writer every time, with no separate empty-body path.
                String res = YouTubeAPI.doHttpPut(getToken(), url, json);
                liveBroadcast = parseJsonObject(res, LiveBroadcast.class);
                return liveBroadcast;
            }
        }

        public class Insert extends BaseRequest<LiveBroadcast> {
            LiveBroadcast liveBroadcast;

            Insert(LiveBroadcasts request, String part, LiveBroadcast liveBroadcast) {
                super(request.getYouTube(), part);
                this.liveBroadcast = liveBroadcast;
            }

            @Override
            public LiveBroadcast execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts");

                String json = getFactory().toString(liveBroadcast);

                String res = YouTubeAPI.doHttpPost(getToken(), url, json);
                liveBroadcast = parseJsonObject(res, LiveBroadcast.class);
                return liveBroadcast;
            }
        }

        public class Delete extends BaseRequest<Void> {
            String _id;

            Delete(LiveBroadcasts request, String id) {
                super(request.getYouTube(), null);
                _id = id;
                append("id", _id);
            }

            @Override
            public Void execute() throws IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts");
                YouTubeAPI.doHttpDelete(getToken(), url);
                return null;
            }
        }

        /**
         * Every filter is optional. Each setter stores its value and hands it to append, so a
         * filter that is never set is never passed on. Calling the same setter twice calls append
         * twice with the same key.
         */
        public class List extends BaseRequest<LiveBroadcastListResponse> {
            boolean mine;
            String broadcastStatus;
            String _id;
            long maxResults;
            String broadcastType;

            List(LiveBroadcasts request, String part) {
                super(request.getYouTube(), part);
            }

            public List setMine(boolean v) {
                mine = v;
                // A boolean becomes the text "true" or "false".
                append("mine", String.valueOf(v));
                return this;
            }
            public List setBroadcastStatus(String v) {
                broadcastStatus = v;
                append("broadcastStatus", broadcastStatus);
                return this;
            }
            public List setId(String v) {
                _id = v;
                append("id", _id);
                return this;
            }
            public List setMaxResults(long value) {
                maxResults = value;
                // A long is converted to text with no range check. Any value, including zero or a
                // negative, is sent as given.
                append("maxResults", String.valueOf(maxResults));
                return this;
            }
            public List setBroadcastType(String value) {
                broadcastType = value;
                // String.valueOf turns a null value into the four-letter text "null", and that
                // text is what append receives.
                append("broadcastType", String.valueOf(broadcastType));
                return this;
            }

            @Override
            public LiveBroadcastListResponse execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/liveBroadcasts");
                if (url != null) {
                    String response = YouTubeAPI.doHttpGet(getToken(), url);
                    return parseJsonObject(response, LiveBroadcastListResponse.class);
                }
                Log.e("youtube", "no url");
                return null;
            }
        }

    }

    /**
     * Group for the videos endpoints: list, getRating and update.
     */
    public class Videos extends BaseObject {
        Videos(YouTube youtube) { super(youtube); }

        public List list(String part) {
            return new List(this, part);
        }

        public GetRating getRating(String id) {
            return new GetRating(this, id);
        }

        public Update update(String part, Video video) {
            return new Update(this, part, video);
        }

        public class Update extends BaseRequest<Video> {
            /**
             * Public, so a caller can also read the returned video from the request after execute,
             * not only from the return value.
             */
            public Video video;

            Update(Videos request, String part, Video video) {
                super(request.getYouTube(), part);
                this.video = video;
            }

            @Override
            public Video execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/videos");

                String json = getFactory().toString(video);

                String res = YouTubeAPI.doHttpPut(getToken(), url, json);
                video = parseJsonObject(res, Video.class);
                return video;
            }
        }

        public class GetRating extends BaseRequest<VideoGetRatingResponse> {
            String _id;

            /**
             * Takes no part: getRating sends only the id, which goes to append here.
             */
            GetRating(Videos request, String id) {
                super(request.getYouTube(), null);
                _id = id;
                append("id", _id);
            }

            @Override
            public VideoGetRatingResponse execute() throws HttpErrorException, IOException {
                // getRating has its own path under videos and is sent as a GET.
                String url = buildUrl("https://www.googleapis.com/youtube/v3/videos/getRating");
                if (url != null) {
                    String response = YouTubeAPI.doHttpGet(getToken(), url);
                    return parseJsonObject(response, VideoGetRatingResponse.class);
                }
                Log.e("youtube", "no url for VideoGetRatingResponse");
                return null;
            }
        }

        public class List extends BaseRequest<VideoListResponse> {
            String _id;

            List(Videos request, String part) {
                super(request.getYouTube(), part);
            }

            public List setId(String v) {
                _id = v;
                append("id", _id);
                return this;
            }

            @Override
            public VideoListResponse execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/videos");
                if (url != null) {
                    String response = YouTubeAPI.doHttpGet(getToken(), url);
                    return parseJsonObject(response, VideoListResponse.class);
                }
                Log.e("youtube", "no url for VideoListResponse");
                return null;
            }
        }

    }

    /**
     * Group for the channels endpoint, which offers only list.
     */
    public class Channels extends BaseObject {
        Channels(YouTube youtube) { super(youtube); }

        public List list(String part) {
            return new List(this, part);
        }

        public class List extends BaseRequest<ChannelListResponse> {
            boolean mine;

            List(Channels request, String part) {
                super(request.getYouTube(), part);
            }

            public List setMine(boolean v) {
                mine = v;
                append("mine", String.valueOf(v));
                return this;
            }

            @Override
            public ChannelListResponse execute() throws HttpErrorException, IOException {
                String url = buildUrl("https://www.googleapis.com/youtube/v3/channels");
                if (url != null) {
                    String response = YouTubeAPI.doHttpGet(getToken(), url);
                    return parseJsonObject(response, ChannelListResponse.class);
                }
                Log.e("youtube", "no url for ChannelListResponse");
                return null;
            }
        }

    }
} // YouTube
