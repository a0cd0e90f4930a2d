/*
 * Records, for one client instance, whether any message has arrived on its subscriptions, and logs
 * lost connections and delivery tokens. messageArrived sets a flag that callers poll through
 * isAckArrived. No code here resets the flag, so once it is true it stays true for the life of the
 * object.
 */
package it.im.mqtt.client;

import org.apache.log4j.Logger;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/** 
* Class to ack received messages
* 
*/ 
public class CallbackAck implements MqttCallback {

	private static Logger log = Logger.getLogger(CallbackAck.class);
	
	/**
	 * Starts false and is set only by messageArrived; read through isAckArrived.
	 */
	private boolean ackArrived = false;
	
	private String instanceData = "";

	public CallbackAck(String instance) {
		instanceData = instance;
	}
	
	public boolean isAckArrived() {
		return ackArrived;
	}
	@Override
	public void connectionLost(Throwable cause) {
		// The reason code and nested cause are read by casting the throwable to MqttException.
		log.error("Connection lost on instance \""+instanceData+"\" with cause \""+cause.getMessage()
				+"\" Reason code "+
		((MqttException)cause).getReasonCode()+"\" Cause \""+
		((MqttException)cause).getCause()+"\"", cause);	
	}

	/**
	 * A token is delivered when
	 *   - a message is delivered to the server with QoS1 or QoS2 OR
	 *   - the connect flow is complete (deliverToken is null in this case)
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// The token is identified only by its hash code. A null token makes hashCode throw,
			// and the catch below logs that instead of letting it reach the client.
			log.debug("Delivery token \"" + token.hashCode() + "\" received by instance \"" +instanceData + "\"");
			
	   	} catch (Exception e) {
    		log.error("Error in delivery complete callback",e);
    	}
	   	
	}

	@Override
	public void messageArrived(String topicName, MqttMessage mqttMessage) throws Exception {
		try {
			
			log.debug(System.currentTimeMillis()+" - Message arrived '"+mqttMessage.toString()+"' msg duplicate '"+mqttMessage.isDuplicate()+"' msg qos '"+
					   mqttMessage.getQos()+"' topic '"+topicName+"' instance '"+instanceData+"'");			
			// Set after logging; any arriving message counts, whatever its topic or content.
			ackArrived = true;
			
	   	} catch (Exception e) {
    		log.error("Error in message arrived callback",e);
    	}
	   	
	}

}
