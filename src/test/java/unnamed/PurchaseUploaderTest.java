package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.seltavio.cca.billing.PurchaseWrapper;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.PurchaseRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The upload queue of purchases, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseUploaderTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		new CcaDatabase(app);
		server = new StubServer(0);
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static PurchaseWrapper purchase(String token) throws Exception {
		return new PurchaseWrapper("inapp", "{\"orderId\":\"GPA.7\",\"productId\":\"callcontrol.all.consumable.5credits\","
				+ "\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\"}", "sig");
	}

	private static PurchaseRecord.Status status(String token) {
		return new PurchaseRecord().loadByToken(token).status;
	}

	@Test
	public void aPurchaseWaitsUntilTheServerTookIt() throws Exception {
		Preferences.Option.INTERNAL_LOOKUPS_LEFT.set(40);
		PurchaseUploader.add(purchase(""));
		PurchaseUploader.add(purchase("t-2"));
		try {
			PurchaseUploader.upload();
			fail("the server took a purchase without a token");
		} catch (Protocol.APIException e) {
			assertEquals(400, e.getCode());
		}
		assertEquals(PurchaseRecord.Status.PENDING, status(""));
		assertEquals(PurchaseRecord.Status.PENDING, status("t-2"));
		assertEquals(40, Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt());

		new PurchaseRecord().loadByToken("").delete();
		assertTrue(PurchaseUploader.upload());
		assertEquals(PurchaseRecord.Status.SENT, status("t-2"));
		assertEquals(1, server.purchases.size());
		assertEquals("t-2", server.purchases.get(0).get("token"));
		// the credits follow the server's count, which an unverified credit pack does not raise
		assertEquals(3, Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt());

		// sent purchases are not sent again, unless queued again
		assertTrue(PurchaseUploader.upload());
		assertEquals(1, server.purchases.size());
		PurchaseUploader.add(purchase("t-2"));
		assertTrue(PurchaseUploader.upload());
		assertEquals(2, server.purchases.size());
		assertEquals(1, new PurchaseRecord().count(null, null));
	}
}
