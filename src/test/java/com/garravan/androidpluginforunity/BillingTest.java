/*
 * Robolectric tests of CustomActivity's billing calls against a PlayStoreBillingService fake bound
 * in place of the store. Each test uses a fresh RSA key pair: its public half goes to
 * RequestProduct, and sign makes signatures with either that pair or another. Replies are read as
 * Unity messages of the form "json;signature".
 */
package com.garravan.androidpluginforunity;

import static com.garravan.androidpluginforunity.PluginTestSupport.unityMessages;
import static com.garravan.androidpluginforunity.PluginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Its purchaseToken, tok-1, is the token the consume test passes.
	 */
	static final String GEMS = "{\"productId\":\"gems\",\"purchaseToken\":\"tok-1\"}";
	KeyPair keys;
	String publicKey;
	PlayStoreBillingService store;
	CustomActivity activity;

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		// The X.509 encoding in NO_WRAP Base64 is the form the helper decodes with
		// X509EncodedKeySpec.
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		store = new PlayStoreBillingService(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(CustomActivity.class).setup().get();
	}

	String sign(String json, KeyPair with) throws Exception {
		// This uses the same algorithm and UTF-8 bytes as verifyPurchase, so a signature made with
		// keys verifies and one made with another pair does not.
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(with.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	void bindStore() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	void setUpBilling() throws Exception {
		bindStore();
		activity.RequestProduct(publicKey, "Shop", "OnOwned");
		// RequestProduct answers with exactly one message, the owned purchases, once setup and the
		// inventory query are done, even when nothing is owned.
		assertTrue(waitFor(() -> unityMessages().size() == 1));
	}

	@Test
	public void requestProductSendsTheOwnedPurchases() throws Exception {
		String signature = sign(GEMS, keys);
		store.addOwnedPurchase(GEMS, signature);
		setUpBilling();
		assertEquals(Arrays.asList("UnitySendMessage(Shop, OnOwned, " + GEMS + ";" + signature + ")"), unityMessages());
	}

	@Test
	public void aPaidAndSignedPurchaseIsSent() throws Exception {
		setUpBilling();
		assertTrue(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		// 0x9cc0 is the request code the purchase flow is expected to use. The result below must
		// carry the same code to be accepted.
		assertEquals(0x9cc0, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		String signature = sign(GEMS, keys);
		shadowOf(activity).callOnActivityResult(0x9cc0, Activity.RESULT_OK, paid(GEMS, signature));
		assertEquals("UnitySendMessage(Shop, OnBought, " + GEMS + ";" + signature + ")", unityMessages().get(1));
	}

	@Test
	public void consumingRemovesThePurchaseFromTheStore() throws Exception {
		store.addOwnedPurchase(GEMS, sign(GEMS, keys));
		setUpBilling();
		activity.tryToConsumePurchase(new String[] { "tok-1" });
		// Consumption runs on a worker thread, so the test polls the fake store instead of
		// checking at once.
		assertTrue(waitFor(() -> !store.owns("tok-1")));
	}

	@Test
	public void aBadlySignedOrCancelledPurchaseSendsNothing() throws Exception {
		setUpBilling();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		assertTrue(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		shadowOf(activity).callOnActivityResult(0x9cc0, Activity.RESULT_OK, paid(GEMS, sign(GEMS, generator.generateKeyPair())));
		assertTrue(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		shadowOf(activity).callOnActivityResult(0x9cc0, Activity.RESULT_CANCELED, new Intent());
		// Only the setup reply is left: neither the wrongly signed purchase nor the cancelled one
		// produced a message.
		assertEquals(1, unityMessages().size());
	}

	@Test
	public void noPurchaseForAnEmptySkuOrBeforeSetup() {
		bindStore();
		activity.RequestProduct(publicKey, "Shop", "OnOwned");
		// Nothing idles the main looper after RequestProduct, so setup has not been reported when
		// the purchase is asked for. A null or empty sku is refused as well.
		assertFalse(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
		assertFalse(activity.tryToStartPurchaseFlow(null, "Shop", "OnBought"));
		assertFalse(activity.tryToStartPurchaseFlow("", "Shop", "OnBought"));
	}

	@Test
	public void withoutTheBillingServiceSetupFailsAndNothingIsSent() throws Exception {
		activity.RequestProduct(publicKey, "Shop", "OnOwned");
		// No fake is bound, so no message arrives; waitFor gives up after about 5 seconds and
		// returns false.
		assertFalse(waitFor(() -> !unityMessages().isEmpty()));
		assertFalse(activity.tryToStartPurchaseFlow("gems", "Shop", "OnBought"));
	}

	static Intent paid(String json, String signature) {
		// These are the extras handleActivityResult reads, with response code 0 for a paid
		// purchase.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}
}
