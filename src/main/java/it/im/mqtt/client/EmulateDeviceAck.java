/*
 * Connects one MQTT client to a broker and subscribes it to a topic, with CallbackEmulateDeviceAck
 * replying "OK" to each message on the topic that message names. main parses options into locals,
 * builds an instance through the constructor and calls subscribeTopic; Main also builds one
 * directly and calls subscribeTopic. subscribeTopic returns once the subscription is made, and
 * replies are then sent from the client's callback. If any setup step fails, the client is
 * disconnected if connected and then closed.
 */
package it.im.mqtt.client;

import it.im.mqtt.util.SslUtil;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class EmulateDeviceAck {

	private static Logger logger = Logger.getLogger(EmulateDeviceAck.class.getName());

	int keepAliveTimeout = 5; 												// keep alive timeout (in seconds)
	int qos = Constants.QOS_NO_CONFIRMATION;
	int connectionTimeout = 30;
	boolean ssl = false;
	String topic = null;
	String serverUri = null;
	/**
	 * Directory prefix of the CA certificate loaded from the classpath when ssl is true; the
	 * constructor does not set it.
	 */
	String directoryCert = "cert";
	String username = null;
	String password = null;

	private static Options createOptions() {

		Options options = new Options();

		options.addOption("h", "help", false, "print this message and exit");
		options.addOption("qo", "qos", true, "quality of service: 0 1 or 2, default 0");
		options.addOption("ka", "keep-alive-timeout", true, "Keep alive timeout in seconds (default 5 secs)");
		options.addOption("ct", "connection-timeout", true, "Connection timeout in seconds (default 30 secs)");
		options.addOption("sr", "server-endpoint", true, "MQTT server uri (default tcp://mqtt.broker.example:1883 or ssl://mqtt.broker.example:8883)");
		options.addOption("sc", "ssl", false, "If specified client will connect server using tls.");
		options.addOption("tp", "topic", true, "MQTT topic to subscribe");
		options.addOption("us", "username", true, "MQTT username");
		options.addOption("pa", "password", true, "MQTT password");
		
		return options;
	}

	private static void showHelp(Options options) {
		HelpFormatter h = new HelpFormatter();
		h.printHelp("help", options);
		System.exit(-1);
	}

	public static void main(String[] args) {
		
		int keepAliveTimeout = 5;
		int connectionTimeout = 30;
		String serverUri = null;
		int qos = Constants.QOS_NO_CONFIRMATION;
		boolean ssl = false;
		String topic = null;
		String username = null;
		String password = null;

		Options options = createOptions();
		try {
			CommandLineParser parser = new PosixParser();
			CommandLine cmd = parser.parse(options, args);
			// Help is shown also when no option at all is given; showHelp calls System.exit(-1),
			// so nothing after it runs.
			if ((cmd.hasOption("h")) || (cmd.getOptions().length == 0)) {
				showHelp(options);
			}
		
			if (cmd.hasOption("ka")) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, which ends
				// in the catch below and is logged.
				keepAliveTimeout = Integer.parseInt(cmd.getOptionValue("ka"));
			}
			if (cmd.hasOption("ct")) {
				connectionTimeout = Integer.parseInt(cmd.getOptionValue("ct"));
			}			
			if (cmd.hasOption("sr")) {
				serverUri = cmd.getOptionValue("sr");
			}
			if (cmd.hasOption("sc")) {
				ssl = true;
			}			
			if (cmd.hasOption("tp")) {
				topic = cmd.getOptionValue("tp");
			}			
			if (cmd.hasOption("qo")) {
				qos = Integer.parseInt(cmd.getOptionValue("qo"));
			}		
			if (cmd.hasOption("us")) {
				username = cmd.getOptionValue("us");
			}			
			if (cmd.hasOption("pa")) {
				password = cmd.getOptionValue("pa");
			}
			
			// serverUri and topic stay null when -sr or -tp is absent and are passed on as they
			// are.
			EmulateDeviceAck eda = new EmulateDeviceAck(serverUri,topic,keepAliveTimeout,connectionTimeout,qos,ssl,username,password);
			eda.subscribeTopic();
			
		} catch (Exception e) {
			logger.error("Error emulating device ack", e);
		}

	}

	public EmulateDeviceAck(String serverUri, String topic, int keepAliveTimeout, int connTimeout, int qos, boolean ssl, String username, String password) {
	
		this.serverUri = serverUri;
		this.topic = topic;
		this.keepAliveTimeout = keepAliveTimeout;
		this.connectionTimeout = connTimeout;
		this.qos = qos;
		this.ssl = ssl;
		this.username = username;
		this.password = password;
	}
	public void subscribeTopic() {
		
		MqttClient client = null;
		
		try {
			// The client ID is the current time in milliseconds written as a decimal string.
			String clientID = System.currentTimeMillis()+"";
			client = new MqttClient(serverUri,clientID);
			
			MqttConnectOptions conOptions = new MqttConnectOptions();				
			conOptions.setConnectionTimeout(connectionTimeout); 
			// With clean session off, the broker keeps this client ID's subscription and queued
			// messages between connections.
			conOptions.setCleanSession(false);
			conOptions.setKeepAliveInterval(keepAliveTimeout);
			if (username != null) {
				// The password is applied only when a username is given, and it is printed masked.
				System.out.println("Using login '"+username+"' and pwd '****'");
				conOptions.setUserName(username);  
				if (password != null) {
					conOptions.setPassword(password.toCharArray());
				}
			}
			if (ssl) {
				// TLS socket factory built from the CA certificate at cert/client-ca.crt on the
				// classpath, using protocol TLSv1.2.
				conOptions.setSocketFactory(SslUtil.getSocketFactoryCAFromClasspath(
						directoryCert+File.separator+"client-ca.crt", "", "TLSv1.2"));	
			}			
			client.connect(conOptions);
			// The callback gets the client so it can publish acks. It is set after connect and
			// before subscribe, so it receives every message delivered on the new subscription.
			CallbackEmulateDeviceAck callback = new CallbackEmulateDeviceAck(client.getClientId(), client);
			client.setCallback(callback);
			client.subscribe(topic, qos);
			
		} catch (Exception e) {
			logger.error("Error emulating device ack", e);
			// Cleanup has its own try so that a failing disconnect or close is logged without
			// hiding the error already logged above.
			try {
				if (client != null) {
					if (client.isConnected()) {
						client.disconnect();
					}
					client.close();
				}
			} catch (Exception ce) {
				logger.error("Error closing client", ce);
			}
		}
				
	}
}
