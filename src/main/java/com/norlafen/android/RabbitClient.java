/*
 * Connects to a RabbitMQ broker and forwards each text message from a queue named after a client
 * id, either to a Unity object or to an Android Handler. init must run first, because it builds
 * the connection factory that subscribe uses. subscribe starts a background thread that reconnects
 * after failures, and tearDown interrupts that thread to stop it.
 */
package com.norlafen.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.unity3d.player.UnityPlayer;

public class RabbitClient {

	private ConnectionFactory connFactory;
	Thread subscribeThread;

	public void init(String hostName, int portNumber, String userName, String passWord) {
		connFactory = new ConnectionFactory();
	    connFactory.setHost(hostName);
	    connFactory.setPort(portNumber);
	    connFactory.setUsername(userName);
	    connFactory.setPassword(passWord);
	}
	
	public void tearDown() {
		// Requires a prior subscribe call, since only subscribe sets subscribeThread.
		subscribeThread.interrupt();
	}
	
	public void subscribe(final String clientId) {
		subscribe(clientId, null);
	}
	
	public void subscribe(final String clientId, final Handler handler) {
		// Each call replaces the stored thread, so tearDown stops only the most recent one.
		subscribeThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
		        	try (Connection conn = connFactory.newConnection()) {
		    	        Channel channel = conn.createChannel();
		    	        channel.queueDeclare(clientId, false, false, false, null);
		    	        QueueingConsumer consumer = new QueueingConsumer(channel);
		    	        // Auto-acknowledge is on, so the broker counts a message as handled as
		    	        // soon as it is delivered.
		    	        channel.basicConsume(clientId, true, consumer);
		    	        while (true) {
		    	        	QueueingConsumer.Delivery delivery = consumer.nextDelivery();
		    	            String msgText = new String(delivery.getBody());
		    	            if (handler == null) {
		    	            	UnityPlayer.UnitySendMessage("RabbitMQManager", "subscribeMessage", msgText);
		    	            } else {
		    	                Message msg = handler.obtainMessage();
				                Bundle bundle = new Bundle();
				                // Receivers read the text under the key "msg".
				                bundle.putString("msg", msgText);
				                msg.setData(bundle);	                
				                handler.sendMessage(msg);
		    	            }
		    	        }
		        	} catch (InterruptedException ie) { 
		        		// An interrupt ends the thread; try-with-resources closes the connection
		        		// first.
		        		break;
		        	} catch (Exception e) {
		        		Log.d("", "Connection broken: "+e.getClass().getName());
		        		try {
		        			Thread.sleep(4000); //sleep and then try again
		        		} catch (InterruptedException ie) {
		        			break;
		        		}
		        	}
		        }
			}
		});
		subscribeThread.start();
    }

}
