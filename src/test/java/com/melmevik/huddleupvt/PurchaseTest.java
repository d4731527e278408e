package com.melmevik.huddleupvt;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.android.vending.billing.MarketBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends AppTestBase {

  private static final String PRODUCT = "club.membership";

  private KeyPair keys;
  private MarketBillingService market;

  @Before public void startWithTheMarket() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    keys = generator.generateKeyPair();
    market = registerMarket();
    start();
  }

  private boolean send(String method) throws Exception {
    // Base64 with NO_WRAP so the key has no line breaks inside the JSON string.
    String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    return click(link("device://purchase/" + method, "{\"params\":{\"productId\":\"" + PRODUCT + "\",\"publicKey\":\""
        + publicKey + "\"},\"callback\":\"bought\",\"errorCallback\":\"failed\",\"cancelCallback\":\"cancelled\"}"));
  }

  private String purchased(String token) {
    return purchased(token, PRODUCT);
  }

  private String purchased(String token, String product) {
    // The bought callback gets the purchase token, the purchase state's name and the product id,
    // in that order.
    return "javascript:bought(\"" + token + "\",\"PURCHASED\",\"" + product + "\")";
  }

  @Test public void unpaidRequestRunsTheCancelCallback() throws Exception {
    send("request");
    awaitLoaded("javascript:cancelled(\"RESULT_USER_CANCELED\")");
  }

  @Test public void ownedItemSignedWithTheMatchingKeyReachesTheCallback() throws Exception {
    String token = market.own(PRODUCT, keys.getPrivate());
    send("request");
    awaitLoaded(purchased(token));
  }

  @Test public void dataSignedWithAnotherKeyCallsNothing() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    market.own(PRODUCT, generator.generateKeyPair().getPrivate());
    send("request");
    // Nothing can be awaited when no callback is due, so the looper is run for about 20 × 10 ms =
    // 200 ms before checking that no URL was posted.
    for (int i = 0; i < 20; i++) {
      Thread.sleep(10);
      idle();
    }
    assertEquals(0, loaded.size());
  }

  @Test public void restoreReportsEveryOwnedItem() throws Exception {
    String token = market.own(PRODUCT, keys.getPrivate());
    String other = market.own("season.pass", keys.getPrivate());
    // restore reports each owned item as its own bought call.
    send("restore");
    awaitLoaded(purchased(token));
    awaitLoaded(purchased(other, "season.pass"));
  }
}
