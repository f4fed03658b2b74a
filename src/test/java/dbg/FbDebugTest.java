package dbg;

import android.net.Uri;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FbDebugTest {
    @Test
    public void debug() throws Exception {
        StandInServer server = StandInServer.start();
        HttpURLConnection c = (HttpURLConnection) new URL("https://m.facebook.com/v3.2/dialog/oauth?redirect_uri=fbconnect://success&scope=public_profile&login=dbg").openConnection();
        c.setInstanceFollowRedirects(false);
        c.getResponseCode();
        String token = Uri.parse("?" + Uri.parse(c.getHeaderField("Location")).getEncodedFragment()).getQueryParameter("access_token");
        AccessToken t = new AccessToken(token, FacebookSdk.getApplicationId(), server.facebook.user("dbg").id, Arrays.asList("public_profile"), null, null, null, null, null);
        AccessToken.setCurrentAccessToken(t);
        GraphResponse r = new GraphRequest(t, "/v2.7/me", null, HttpMethod.GET).executeAndWait();
        System.out.println("DBG " + r + " err=" + r.getError());
        if (r.getError() != null && r.getError().getException() != null) r.getError().getException().printStackTrace(System.out);
    }
}
