package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/**
 * A store purchase counts only with the store's signature under the app's billing key.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
	private static final String PURCHASE = "{\"productId\":\"callcontrol.all.subscription.premium.annual.1.0\",\"purchaseToken\":\"t1\"}";

	private static String sign(KeyPair keys, String data) throws Exception {
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	@Test
	public void onlyTheStoresSignatureUnderTheBillingKeyCounts() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair store = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();
		String key = Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP);
		String signature = sign(store, PURCHASE);

		assertTrue(BillingHelper.verifyPurchase(key, PURCHASE, signature));
		// changed purchase data, another signer, no signature
		assertFalse(BillingHelper.verifyPurchase(key, PURCHASE.replace("annual", "quarterly"), signature));
		assertFalse(BillingHelper.verifyPurchase(key, PURCHASE, sign(other, PURCHASE)));
		assertFalse(BillingHelper.verifyPurchase(key, PURCHASE, ""));
		// the app carries no billing key: nothing counts
		assertFalse(BillingHelper.verifyPurchase(com.seltavio.cca.core.configuration.Preferences.getBillingKey(), PURCHASE, signature));
	}
}
