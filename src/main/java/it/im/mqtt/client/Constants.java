/*
 * QoS levels as numbered in the MQTT protocol, plus the multi-level topic wildcard.
 */
package it.im.mqtt.client;

/** 
* Constants file
* 
*/ 
public class Constants {
	
	public static final int QOS_NO_CONFIRMATION = 0;
	public static final int QOS_AT_LEAST_ONCE = 1;
	public static final int QOS_EXACTLY_ONCE = 2;

	public static final String TOPIC_WILDCARD = "#";
}
