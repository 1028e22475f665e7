/*
 * Runs RabbitClient against a broker on localhost and checks that two messages published on a
 * separate channel reach standard output or an Android Handler.
 */
package com.norlafen.android;

import static org.junit.Assert.*;

import android.os.*;
import com.rabbitmq.client.*;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RabbitClientTest {

	RabbitClient client = new RabbitClient();
	Channel channel;

	void init(int port) {
		client.init("localhost", port, "guest", "guest");
	}

	void publishAB(String queue) throws Exception {
		// Waits let the client's subscribe thread connect before publishing and deliver
		// afterwards.
		Thread.sleep(5000);
		channel = new ConnectionFactory().newConnection().createChannel();
		channel.basicPublish("", queue, null, "a".getBytes());
		channel.basicPublish("", queue, null, "b".getBytes());
		Thread.sleep(2000);
	}

	@Test
	public void unityGetsEachMessageOnceTheBrokerIsUp() throws Exception {
		OutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		// Nothing listens on port 1, so the first connection fails and must be logged before
		// re-init to 5672.
		init(1);
		client.subscribe("unity.test");
		Thread.sleep(500);
		assertTrue(ShadowLog.getLogs().toString().contains("Connection broken: java.net.ConnectException"));
		init(5672);
		publishAB("unity.test");
		assertTrue(out.toString().contains("subscribeMessage: a\nRabbitMQManager.subscribeMessage: b"));
	}

	@Test
	public void handlerGetsEachMessageUntilTearDown() throws Exception {
		List<String> got = new ArrayList<>();
		init(5672);
		client.subscribe("handler", new Handler(Looper.getMainLooper(), msg -> got.add(msg.getData().getString("msg"))));
		publishAB("handler");
		// Handler callbacks sit on the paused Robolectric main looper until it is idled.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("a", "b"), got);
		client.tearDown();
		// Joining the subscribe thread gives tearDown time to cancel the consumer before the
		// broker is queried.
		client.subscribeThread.join(1000);
		assertEquals(0, channel.queueDeclarePassive("handler").getConsumerCount());
	}

}
