/*
 * Connects one MQTT client per publish() call and, depending on the constructor's settings, either
 * stays connected sending nothing, sends a fixed or randomly generated position payload, or sends
 * a command to C/<iccid> and logs whether its ack arrived. Connection options carry optional
 * credentials and, for TLS, a socket factory from SslUtil that trusts a CA certificate loaded from
 * the classpath. Messages go out one at a time with a pause after each, and a created client is
 * disconnected and closed on any exit from publish().
 */
package it.im.mqtt.client;

import it.im.mqtt.util.SslUtil;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** 
* Simulated tracking device: each call of publish() connects one client and sends its messages
* 
*/ 
public class PublishPosition {

	private static Logger logger = Logger.getLogger(PublishPosition.class.getName());

	/**
	 * One instance is shared by every worker thread, so these fields are only read; each
	 * publish() keeps its client and state in locals.
	 */
	String iccid;
	int messagesInterval;
	int messagesNumber;
	boolean noMessages;
	int keepAliveTimeout;
	String messageContent;
	String topic;
	String serverUri;
	int qos;
	boolean retained;
	boolean ssl;
	String command;
	String username;
	String password;
	String directoryCert = "cert";

	public PublishPosition(String iccid, int clientsNumber, int messagesInterval, int messagesNumber, boolean noMessages, int keepAliveTimeout,
			String messageContent, String topic, String serverUri, boolean debug, int qos, boolean retained, boolean ssl, String command,
			String username, String password) {

		this.iccid = iccid;
		this.messagesInterval = messagesInterval;
		this.messagesNumber = messagesNumber;
		this.noMessages = noMessages;
		this.keepAliveTimeout = keepAliveTimeout;
		this.messageContent = messageContent;
		this.topic = topic;
		this.serverUri = serverUri;
		this.qos = qos;
		this.retained = retained;
		this.ssl = ssl;
		this.command = command;
		this.username = username;
		this.password = password;
		// Raising the root logger to DEBUG affects every logger in the process, including the
		// per-message debug line in publish().
		if (debug) {
			Logger.getRootLogger().setLevel(Level.DEBUG);
		}
	}

	public void publish() {

		MqttClient client = null;

		try {
			String clientID = MqttClient.generateClientId();
			client = new MqttClient(serverUri, clientID);

			MqttConnectOptions conOptions = new MqttConnectOptions();
			conOptions.setKeepAliveInterval(keepAliveTimeout);
			if (username != null) {
				conOptions.setUserName(username);
				// A password is only sent together with a username; a password given without a
				// username is ignored.
				if (password != null) {
					conOptions.setPassword(password.toCharArray());
				}
			}
			if (ssl) {
				// Loads cert/client-ca.crt where the separator is '/', with an empty password for
				// the in-memory trust store and a TLSv1.2 context.
				conOptions.setSocketFactory(SslUtil.getSocketFactoryCAFromClasspath(
						directoryCert+File.separator+"client-ca.crt", "", "TLSv1.2"));
			}
			// Set before connect so a callback is in place from the start; in command mode each
			// message installs a new one below.
			client.setCallback(new CallbackAck(clientID));
			client.connect(conOptions);
			logger.info("Client \""+clientID+"\" connected to "+serverUri);

			if (noMessages) {
				// Paho sends the keep-alives; the client stays connected until the process is killed
				while (true) {
					Thread.sleep(Long.MAX_VALUE);
				}
			}

			String messageTopic = topic;
			// Every command from this client names the same A/<clientID> reply topic, subscribed
			// before the first send so an early ack is not missed.
			String ackTopic = "A/" + clientID;
			if (command != null) {
				// Command mode ignores the configured topic: with iccid 123 every command goes to
				// C/123.
				messageTopic = "C/" + iccid;
				client.subscribe(ackTopic, qos);
			}
			Random random = new Random();
			for (int i = 0; i < messagesNumber; i++) {
				String text = messageContent;
				CallbackAck callback = null;
				if (command != null) {
					// The ack topic is the last field, as the device side reads it
					text = command.toUpperCase() + ";" + ackTopic;
					// A fresh callback per message means the ack check below reads the callback
					// created for this command.
					callback = new CallbackAck(clientID);
					client.setCallback(callback);
				} else if (text == null) {
					// Random latitude in [-90, 90) and longitude in [-180, 180) with six decimals,
					// then the send time in milliseconds; Locale.ROOT keeps '.' as the decimal
					// mark, e.g. nextDouble 0.25 gives latitude -45.000000.
					text = String.format(Locale.ROOT, "%.6f;%.6f;%d", random.nextDouble() * 180 - 90,
							random.nextDouble() * 360 - 180, System.currentTimeMillis());
				}
				MqttMessage message = new MqttMessage(text.getBytes());
				message.setQos(qos);
				message.setRetained(retained);
				client.publish(messageTopic, message);
				logger.debug("Client \""+clientID+"\" sent '"+text+"' to topic '"+messageTopic+"'");
				// The pause follows every send, the last included, and 1000L keeps the product in
				// long; in command mode it is the only wait for the ack before it is checked.
				Thread.sleep(messagesInterval * 1000L);
				if (callback != null) {
					logger.info("Client \""+clientID+"\" command '"+command+"' ack "+(callback.isAckArrived() ? "arrived" : "NOT arrived"));
				}
			}
			client.disconnect();

		} catch (Exception e) {
			// client is still null when its constructor failed, so the log then shows an empty id.
			logger.error("Error publishing on client \""+(client == null ? "" : client.getClientId())+"\"", e);
		} finally {
			try {
				if (client != null) {
					// Skipped after the normal disconnect above; it only matters when an exception
					// or interrupt left the connection open.
					if (client.isConnected()) {
						client.disconnect();
					}
					client.close(true);
				}
			} catch (Exception e) {
				logger.error("Error closing client", e);
			}
		}
	}
}
