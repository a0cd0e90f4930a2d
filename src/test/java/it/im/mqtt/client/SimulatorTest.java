/*
 * Integration tests that start the simulator through Main.main, PublishPosition or
 * EmulateDeviceAck and check what a separate subscriber receives. Topic names carry a nanoTime
 * suffix, so messages from other tests or earlier runs, retained ones included, do not match.
 * waitFor polls instead of failing, leaving the exact count or list to the assertions. Option
 * parsing errors are checked in a child JVM because they end the process with a nonzero status.
 */
package it.im.mqtt.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/**
 * Runs the simulator against the local broker that .ci/run starts from stubs/mosquitto.conf; each
 * test watches the broker with a Paho subscriber of its own, on topics of its own.
 */
public class SimulatorTest {

	private static final String BROKER = "tcp://localhost:1883";

	private static String uid() {
		return System.nanoTime() + "";
	}

	private static MqttClient connect() throws Exception {
		// MemoryPersistence keeps in-flight state in memory, so observers leave no files behind.
		MqttClient client = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		return client;
	}

	/** Collects "topic payload" for each message arriving on topic */
	private static List<String> watch(String topic) throws Exception {
		// Synchronized because Paho's callback thread appends while the test thread reads the
		// size.
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		connect().subscribe(topic, 2, (t, m) -> got.add(t + " " + m));
		return got;
	}

	private static void waitFor(List<String> got, int count) throws InterruptedException {
		// At most 100 polls of 100 ms, about 10 s, and it returns early once count messages
		// arrived.
		for (int i = 0; i < 100 && got.size() < count; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void publishesPositionsOnTheIccidTopic() throws Exception {
		String iccid = uid();
		List<String> got = watch("D/P/" + iccid);
		// With -mi and no -tp, the test expects two messages on D/P/<iccid>, each a lat;lon;millis
		// payload as the regex below checks.
		Main.main(new String[] {"-sr", BROKER, "-mi", iccid, "-mn", "2", "-mt", "1"});
		waitFor(got, 2);
		assertEquals(2, got.size());
		for (String message : got) {
			assertTrue(message, message.matches("D/P/" + iccid + " -?\\d+\\.\\d+;-?\\d+\\.\\d+;\\d+"));
		}
	}

	@Test
	public void givenTextIsRetained() throws Exception {
		String topic = "T/" + uid();
		// The observer subscribes only after publishing, so it can receive the message only
		// because -rt retains it.
		Main.main(new String[] {"-sr", BROKER, "-tp", topic, "-ms", "hello", "-qo", "2", "-rt", "-mn", "1", "-mt", "0"});
		List<String> got = watch(topic);
		waitFor(got, 1);
		assertEquals(Arrays.asList(topic + " hello"), got);
	}

	@Test
	public void everyClientSendsItsMessages() throws Exception {
		String topic = "M/" + uid();
		List<String> got = watch(topic);
		// Three clients sending two messages each must give 3 × 2 = 6 messages.
		Main.main(new String[] {"-sr", BROKER, "-tp", topic, "-cn", "3", "-mn", "2", "-mt", "1"});
		waitFor(got, 6);
		assertEquals(6, got.size());
	}

	@Test
	public void noMessagesKeepsConnectedAndSendsNothing() throws Exception {
		String topic = "N/" + uid();
		List<String> got = watch(topic);
		// noMessages is true with a 5 s keep-alive, so publish() connects and then sleeps without
		// sending.
		PublishPosition pp = new PublishPosition("1", 1, 0, 5, true, 5, null, topic, BROKER, false, 1, false, false, null, null, null);
		Thread device = new Thread(pp::publish);
		// Daemon, so the endless sleep does not keep the JVM alive after the tests.
		device.setDaemon(true);
		device.start();
		// join(3000) returns after 3 s with the thread still running, which the assertion expects.
		device.join(3000);
		assertTrue(device.isAlive());
		assertEquals(0, got.size());
	}

	@Test
	public void commandIsAckedByTheEmulatedDevice() throws Exception {
		String iccid = uid();
		Main.main(new String[] {"-ac", "-sr", BROKER, "-tp", "C/#"});
		List<String> commands = watch("C/" + iccid);
		List<String> acks = watch("A/#");
		StringWriter log = new StringWriter();
		// Captures PublishPosition's log so the ack result line can be asserted.
		Logger.getLogger(PublishPosition.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), log));
		Main.main(new String[] {"-sr", BROKER, "-mi", iccid, "-cm", "ln", "-mn", "1", "-mt", "1"});
		waitFor(acks, 1);
		assertEquals(1, commands.size());
		String command = commands.get(0);
		assertTrue(command, command.startsWith("C/" + iccid + " LN;A/"));
		// The ack must arrive on the topic named by the command's last field, with payload OK.
		assertEquals(Arrays.asList(command.substring(command.lastIndexOf(';') + 1) + " OK"), acks);
		assertTrue(log.toString(), log.toString().contains("command 'ln' ack arrived"));
	}

	@Test
	public void emulatorAcksOnTheTopicEachLayoutNames() throws Exception {
		String u = uid();
		EmulateDeviceAck.main(new String[] {"-sr", BROKER, "-tp", "E/" + u});
		List<String> acks = watch("R/" + u + "/#");
		MqttClient sender = connect();
		// Four commands go out, but only /1, /2 and /3 are expected to be acked, in that order.
		for (String message : new String[] {"BL;R/" + u + "/0", "US;x;y;R/" + u + "/1", "BL;R/" + u + "/2;z", "LN;R/" + u + "/3"}) {
			sender.publish("E/" + u, message.getBytes(), 1, false);
		}
		waitFor(acks, 3);
		assertEquals(Arrays.asList("R/" + u + "/1 OK", "R/" + u + "/2 OK", "R/" + u + "/3 OK"), acks);
	}

	@Test
	public void tlsWithUsernameSendsOnlyWithTheRightPassword() throws Exception {
		String topic = "S/" + uid();
		List<String> got = watch(topic);
		// The wrong password runs first; each payload is the password itself, so only the accepted
		// connection's message may appear.
		for (String password : new String[] {"wrong", "simulator-pwd"}) {
			Main.main(new String[] {"-sr", "ssl://localhost:8883", "-sc", "-us", "simulator", "-pa", password, "-tp", topic,
					"-ms", password, "-mn", "1", "-mt", "0"});
		}
		waitFor(got, 1);
		assertEquals(Arrays.asList(topic + " simulator-pwd"), got);
	}

	@Test
	public void badOptionsPrintHelpAndFail() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		for (String[] args : new String[][] {{"-sr", BROKER, "-cm", "xx"}, {"-sr", BROKER, "-nm", "-cm", "ln"}, {"-mn", "1"}}) {
			List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
			command.addAll(Arrays.asList(args));
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// Reading all output before waitFor keeps the child from blocking on a full pipe; the
			// \A delimiter returns it as one token.
			String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertNotEquals(0, process.exitValue());
			assertTrue(output, output.contains("usage: help"));
		}
	}
}
