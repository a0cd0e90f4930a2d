package it.im.mqtt.client;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/** 
* Class to implement callbacks emulating a Device receiving commands and ack messages 
* 
*/ 
public class CallbackEmulateDeviceAck implements MqttCallback {

	/**
	 * Logs under CallbackAck's logger, so these lines share that category and its level settings.
	 */
	private static Logger log = Logger.getLogger(CallbackAck.class);
	
	private String instanceData = "";
	
	private MqttClient client = null;

	public CallbackEmulateDeviceAck(String instance) {
		instanceData = instance;
	}
	/**
	 * Only this constructor sets client; with the single-argument one, messageArrived fails when
	 * it publishes and only logs the error.
	 */
	public CallbackEmulateDeviceAck(String instance, MqttClient client) {
		instanceData = instance;
		this.client = client;
	}
	
	@Override
	public void connectionLost(Throwable cause) {
		log.error("Connection lost on instance \"" + instanceData + "\" with cause \"" + cause.getMessage()
				+ "\" Reason code " + ((MqttException) cause).getReasonCode() + "\" Cause \""
				+ ((MqttException) cause).getCause() + "\"", cause);
	}

	/**
	 * A token is delivered when a message is delivered to the server with QoS1 or
	 * QoS2 OR the connect flow is complete (deliverToken is null in this case)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			log.debug("Delivery token \"" + token.hashCode() + "\" received by instance \"" + instanceData + "\"");
		} catch (Exception e) {
			log.error("Error in delivery complete callback", e);
		}
	}

	@Override
	public void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
		try {
			log.debug(System.currentTimeMillis() + " - Message arrived '" + mqttMessage.toString() + "' msg duplicate '"
					+ mqttMessage.isDuplicate() + "' msg qos '" + mqttMessage.getQos() + "' topic '" + topicName
					+ "' instance '" + instanceData + "'");

			String message = mqttMessage.toString();
			String ackTopic = "";
			
			// Message layout is fields separated by ';'. Example: "US;x;y;A/1" gives "A/1", and
			// "BL;A/2;z" gives "A/2".
			if (message.startsWith("US")) {
				// US case: ack topic is the last field
				ackTopic = message.substring(message.lastIndexOf(";")+1);
			} else if (message.startsWith("BL")) {
				// BL case: ack topic is the second field
				int firstSemicolon = message.indexOf(";");
				// With fewer than two ';', secondSemicolon is -1 and substring throws; the catch below
				// logs it and no ack is sent.
				int secondSemicolon = message.indexOf(";",firstSemicolon+1);
				ackTopic = message.substring(firstSemicolon+1,secondSemicolon);
			} else {
				// Default case: ack topic is the last field
				ackTopic = message.substring(message.lastIndexOf(";") + 1);
			}
			// Publishing from inside the callback uses the client that delivered the message, so
			// the ack leaves on the same connection.
			MqttTopic topic = client.getTopic(ackTopic);

			MqttMessage ackMessage = new MqttMessage("OK".getBytes());
			// QoS 0 means the ack is sent once and never confirmed or retried.
			ackMessage.setQos(Constants.QOS_NO_CONFIRMATION);
			ackMessage.setRetained(false);
			topic.publish(ackMessage);
			log.debug("Ack sent");

		} catch (Exception e) {
			log.error("Error in message arrived callback", e);
		}
	}	    
	    
}
