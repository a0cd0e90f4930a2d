/*
 * Entry point of an MQTT test tool that either starts a pool of publishing workers or runs as an
 * ack subscriber through EmulateDeviceAck. main reads options into locals, checks incompatible
 * combinations, prints a summary and then branches on -ac. In publish mode, every worker calls
 * publish() on one shared PublishPosition; main waits for the pool to end and prints the total
 * elapsed time. Any exception during parsing or setup prints its stack trace and the help, and
 * showHelp exits the process.
 */
package it.im.mqtt.client;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

public class Main {

	private static Logger logger = Logger.getLogger(Main.class.getName());

	private static Options createOptions() {

		Options options = new Options();

		options.addOption("h", "help", false, "print this message and exit");
		options.addOption("db", "debug", false, "If specified shows debug messages.");
		options.addOption("mi", "iccid", true, "ICCID (default 123456789)");
		options.addOption("qo", "qos", true, "quality of service: 0 1 or 2, default 1");
		options.addOption("rt", "retained", false, "set message as retained, default false");
		options.addOption("ka", "keep-alive-timeout", true, "Keep alive timeout in seconds (default 30 secs)");
		// Sets both the number of worker tasks and the size of the thread pool.
		options.addOption("cn", "clients-number", true, "Number of clients to create (useful for stress testing). If not specified a single client will be created");
		options.addOption("mt", "messages-interval", true, "Interval (in seconds) between each message sent by a single client (default 5)");
		options.addOption("mn", "messages-number", true, "Number of messages which each client has to send before disconnecting (default 1000)");
		options.addOption("nm", "no-messages", false, "If specified disables the messages delivery (the -mt, -mn, -ms options will be ignored). The client will just connect and keep alive the connection until the process is killed (message delivery enabled by default)");
		options.addOption("sr", "server-endpoint", true, "MQTT server uri (es tcp://127.0.0.1:1883 or ssl://127.0.0.1:8883)");
		options.addOption("sc", "ssl", false, "If specified client will connect server using tls.");
		options.addOption("us", "username", true, "MQTT server authentication username (if any)");
		options.addOption("pa", "password", true, "MQTT server authentication password (if any)");
		options.addOption("ms", "message-content", true, "Text message to send (if not specified a simple positioning string will be sent)");
		options.addOption("tp", "topic", true, "MQTT topic (default D/P/[ICCID])");
		options.addOption("cm", "command", true, "Accepts 'ln' (locate now), 'ct' (continuous tracking) or 'nf' (new firmware) values. Sends a command to the C/[ICCID] topic");
		options.addOption("ac", "ack", false, "Emulate ack subscriber: subscribes to specified topic and send an OK to ACK topic received in the message");

		return options;
	}

	private static void showHelp(Options options) {
		HelpFormatter h = new HelpFormatter();
		h.printHelp("help", options);
		System.exit(-1);
	}

	public static void main(String[] args) {

		// The elapsed time printed at the end covers option parsing, the 200 ms gaps between
		// submissions and all publishing.
		long startTime = System.currentTimeMillis();

		Options options = createOptions();
		String iccid = "123456789"; 			// Default ICCID
		int clientsNumber = 1; 					// number of clients instances to start (default 1)
		int messagesInterval = 5; 				// interval in seconds between each message delivery
		int messagesNumber = 1000; 				// number of messages each single client must send before closing connection
		boolean noMessages = false; 			// Connect and keep alive without sending positions
		int keepAliveTimeout = 30; 				// keep alive timeout (in seconds)
		String messageContent = null; 			// message used in the MQTT packet
		// The topic is derived from the default ICCID and rebuilt when -mi is given. -tp is read
		// later, so it overrides both; for example, -mi 42 alone gives D/P/42.
		String topic = "D/P/" + iccid;
		String serverUri = "tcp://mqtt.broker.example:1883";
		String serverUriSsl = "ssl://mqtt.broker.example:8883";
		String username = null;														// Default MQTT username and password (optional)
		String password = null;
		boolean debug = false;
		int qos = Constants.QOS_AT_LEAST_ONCE;
		boolean retained = false;
		boolean ssl = false;
		String command = null;
		
		try {
			CommandLineParser parser = new PosixParser();
			CommandLine cmd = parser.parse(options, args);
			// showHelp exits with -1, so a help request or an empty command line stops here.
			if ((cmd.hasOption("h")) || (cmd.getOptions().length == 0)) {
				showHelp(options);
			}
			if (cmd.hasOption("mi")) {
				iccid = cmd.getOptionValue("mi");
				topic = "D/P/" + iccid;
			}
			if (cmd.hasOption("cn")) {
				clientsNumber = Integer.parseInt(cmd.getOptionValue("cn"));
			}
			if (cmd.hasOption("mt")) {
				messagesInterval = Integer.parseInt(cmd.getOptionValue("mt"));
			}
			if (cmd.hasOption("cm")) {
				command = cmd.getOptionValue("cm");
				// The check ignores case, so "LN" passes, but the value is kept exactly as typed.
				if ((!command.equalsIgnoreCase("ln")) &&
					(!command.equalsIgnoreCase("ct")) &&
					(!command.equalsIgnoreCase("nf"))) {
					throw new Exception("Bad value '"+command+"' for option 'cm'");
				}					
			}			
			if (cmd.hasOption("mn")) {
				messagesNumber = Integer.parseInt(cmd.getOptionValue("mn"));
			}
			if (cmd.hasOption("nm")) {
				noMessages = true;
			}
			if (cmd.hasOption("ka")) {
				keepAliveTimeout = Integer.parseInt(cmd.getOptionValue("ka"));
			}
			if (cmd.hasOption("ms")) {
				messageContent = cmd.getOptionValue("ms");
			}
			// -sr is mandatory. A missing endpoint throws, which ends in the help and an exit.
			if (!cmd.hasOption("sr")) {
				throw new Exception("You must specify a server endpoint");
			} else {
				serverUri = cmd.getOptionValue("sr");	
			}
			if (cmd.hasOption("sc")) {
				ssl = true;
				if (!cmd.hasOption("sr")) {
					serverUri = serverUriSsl;
				}
			}
			if (cmd.hasOption("us")) {
				username = cmd.getOptionValue("us");
			}			
			if (cmd.hasOption("pa")) {
				password = cmd.getOptionValue("pa");
			}
			if (cmd.hasOption("tp")) {
				topic = cmd.getOptionValue("tp");
			}
			if (cmd.hasOption("db")) {
				debug = true;
			}			
			if (cmd.hasOption("qo")) {
				qos = Integer.parseInt(cmd.getOptionValue("qo"));
			}
			if (cmd.hasOption("rt")) {
				retained = true;
			}
			// -nm and -cm are rejected together only after every option has been read.
			if ((noMessages) && (command != null)) {
				throw new Exception("Incompatible options: 'nm' and 'cm' with value '"+command+"'");
			}
			// The summary is printed before any connection is attempted.
			System.out.println("===================================");
			System.out.println("Starting simulator with:\n");
			System.out.println("\t- ICCID: " + iccid);
			System.out.println("\t- Number of clients: " + clientsNumber);
			System.out.println("\t- keepalive interval in sec: " + keepAliveTimeout);
			System.out.println("\t- Qos: " + qos);
			if (noMessages) {
				System.out.println("\t- No messages sent at all (the clients just connect and keep alive)");
			} else {
				System.out.println("\t- Message Number sent from each client before shutting down:" + messagesNumber);
				System.out.println("\t- Interval between each message (in secs):" + messagesInterval);
				if (command != null) {
					System.out.println("\t- Sending '"+command+"' command");
				} else if (messageContent == null) {
					System.out.println("\t- Topic: "+topic);
					System.out.println("\t- Random message content");
				} else {
					System.out.println("\t- Topic: "+topic);
					System.out.println("\t- Message content: "+messageContent);
				}
			}
			if (cmd.hasOption("ac")) {
				System.out.println("\t- Starting as subscriber with ack");
			}
			if (cmd.hasOption("us")) {
				System.out.println("\t- Username '"+username+"' password '****'");
			}
			System.out.println("\t- Server URI: "+serverUri);
			if (ssl) {
				System.out.println("\t- TLS/SSL enabled");	
			}
			System.out.println("===================================");
			System.out.println("");
			
			// Without -ac the tool publishes; the -ac branch below ignores the message options.
			if (!cmd.hasOption("ac")) {
				PublishPosition pp = new PublishPosition(iccid, clientsNumber, messagesInterval, messagesNumber, noMessages, keepAliveTimeout, messageContent, topic,
						serverUri, debug, qos, retained, ssl, command, username, password);
	
				// The pool size equals the client count, so each worker has its own thread and all
				// run at once. With -cn 10, ten workers start about 200 ms apart, the last one
				// roughly 2 s after the first. A count of 0 or less makes newFixedThreadPool throw
				// IllegalArgumentException.
				ExecutorService executor = Executors.newFixedThreadPool(clientsNumber);
				for (int i = 0; i < clientsNumber; i++) {
	
					// The pause before each submission staggers the workers' start times.
					Thread.sleep(200);
					Runnable worker = new Runnable() {
						@Override
						public void run() {
							// Every worker calls publish on the same PublishPosition instance, so
							// its state is shared across all worker threads.
							pp.publish();
						}
					};
					try {
						executor.execute(worker);
					} catch (OutOfMemoryError ome) {
						logger.fatal("[" + Thread.currentThread().getName() + "] OUT OF MEMORY: stopping thread creation");
						break;
					}
				}
	
				// shutdown accepts no new tasks but lets submitted workers finish; the loop then
				// spins until every one has ended.
				executor.shutdown();
				// Wait until all threads are finished
				while (!executor.isTerminated()) {
	
				}
				// Milliseconds elapsed since startTime, measured just after the pool has ended.
				System.out.println("WORK COMPLETED (total time:" + (System.currentTimeMillis() - startTime) + " ms");
			} else {
				// Ack mode passes a fixed connection timeout of 5 seconds, unlike the 30-second
				// default in EmulateDeviceAck.main.
				EmulateDeviceAck eda = new EmulateDeviceAck(serverUri,topic,keepAliveTimeout,5,qos,ssl,username,password);
				eda.subscribeTopic();
			}

		} catch (Exception e) {
			// The stack trace is printed first, then showHelp prints usage and exits with -1.
			e.printStackTrace();
			showHelp(options);
		}

	}

}
