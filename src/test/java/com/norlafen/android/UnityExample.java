/*
 * Subscribes to the unity queue on a local broker and holds it for a minute so messages can be
 * sent manually, then tears down.
 */
package com.norlafen.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void listen() throws Exception {
		RabbitClient client = new RabbitClient();
		client.init("localhost", 5672, "guest", "guest");
		client.subscribe("unity");
		Thread.sleep(60000);
		client.tearDown();
	}

}
