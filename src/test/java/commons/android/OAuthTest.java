/*
 * Checks OAuth.getOauthUrl against a fixed HMAC-SHA1 example with keys, token, nonce and timestamp
 * pinned: the URL must come back unchanged and query must receive the sorted, percent-encoded
 * parameters ending in the expected signature.
 */
package commons.android;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {
	/** The signature example of the OAuth 1.0 specification, appendix A.5. */
	@Test
	public void signsPublishedExample() {
		// Filled by getOauthUrl; the returned URL carries no parameters.
		StringBuffer query = new StringBuffer();
		assertEquals("http://photos.example.net/photos", new OAuth().getOauthUrl("http://photos.example.net/photos",
				"GET", "dpf43f3p2l4k3l03", "kd94hf93k423kf44", "nnpp935s01sl7vtp", "pfkkdhi9sl3r4s00", null, null,
				Arrays.asList(new OParameter("file", "vacation.jpg"), new OParameter("size", "original")), query,
				"kllo9940pd9333jh", "1191242096"));
		assertEquals("file=vacation.jpg&oauth_consumer_key=dpf43f3p2l4k3l03&oauth_nonce=kllo9940pd9333jh"
				+ "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=1191242096&oauth_token=nnpp935s01sl7vtp"
				+ "&oauth_version=1.0&size=original&oauth_signature=tR3%2BTy81lMeYAr%2FFid0kMTYa%2FWM%3D", query.toString());
	}
}
