package th.co.telrilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

//
// Each test starts the server as its own java process (CloseAgentServer ends its JVM) and talks to it on 127.0.0.1:9009.
//
public class MainTest {

	/**
	 * Holds every process launched by start, so stopServers can kill each one even when a test
	 * fails midway.
	 */
	final List<Process> started = new ArrayList<>();

	@After
	public void stopServers() throws Exception {
		for (Process process : started) {
			// Waiting for the process to end frees the port before the next test starts another
			// server.
			process.destroyForcibly().waitFor();
		}
	}

	/**
	 * JVM options go before the class name so they reach the server's JVM; output and errors of
	 * every server are appended to target/server.log.
	 */
	Process start(String... jvmOptions) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(jvmOptions));
		command.addAll(Arrays.asList("-cp", "target/classes", Main.class.getName()));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File("target/server.log"))).start();
		started.add(process);
		return process;
	}

	//
	// Ask the server, waiting for it to listen.
	//
	static HttpURLConnection get(String path) throws Exception {
		// Only ConnectException is retried: the first try plus 150 retries at 100 ms give the
		// server about 15 seconds to start listening, while a non-200 code fails the test at once.
		for (int tries = 0; ; tries++) {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9009/" + path).openConnection();
			try {
				assertEquals(200, connection.getResponseCode());
				return connection;
			} catch (ConnectException ex) {
				if (tries == 150) {
					throw ex;
				}
				Thread.sleep(100);
			}
		}
	}

	static String body(HttpURLConnection connection) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty body yields no token and "" is returned.
		Scanner scanner = new Scanner(connection.getInputStream(), "utf-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	static String processIdOnListing(String path) throws Exception {
		HttpURLConnection connection = get(path);
		assertEquals("text/html;charset=utf-8", connection.getContentType());
		String page = body(connection);
		// Captures digits, an '@', then everything up to the next tag.
		Matcher processId = Pattern.compile("Current Process ID: (\\d+@[^<]+)<br>").matcher(page);
		assertTrue(page, processId.find());
		for (Class<?> service : new Class<?>[] { Main.CloseAgentServer.class, Main.GetMachineInfo.class, Main.GetMACAddress.class }) {
			assertTrue(page, page.contains("<a href=\"/" + service.getName() + "\">" + service.getName() + "</a>"));
		}
		// Splitting on "<a href=" gives one piece more than there are links, so 4 pieces means
		// exactly the three services are listed.
		assertEquals(page, 3, page.split("<a href=").length - 1);
		return processId.group(1);
	}

	@Test
	public void listsServicesAtRootAndAtAnyPathThatIsNoService() throws Exception {
		start();
		// Equal ids show one server answered both, with the unknown path getting the same listing
		// as the root.
		assertEquals(processIdOnListing(""), processIdOnListing("no.such.Service"));
	}

	@Test
	public void answersTheMacOfTheInterfaceTheHostNameResolvesTo() throws Exception {
		NetworkInterface chosen = null;
		InetAddress address = null;
		// Each matching pair overwrites the last, so the final non-loopback IPv4 interface with a
		// hardware address is used.
		for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress candidate : Collections.list(network.getInetAddresses())) {
				if (!network.isLoopback() && network.getHardwareAddress() != null && candidate instanceof Inet4Address) {
					chosen = network;
					address = candidate;
				}
			}
		}
		assertNotNull("no interface with a hardware address and an IPv4 address", chosen);
		File hosts = File.createTempFile("hosts", ".txt");
		hosts.deleteOnExit();
		// Maps this host's name to the chosen address; passed through jdk.net.hosts.file, it makes
		// the server's name lookup land on that interface.
		Files.write(hosts.toPath(), (address.getHostAddress() + " " + InetAddress.getLocalHost().getHostName() + "\n").getBytes());
		StringBuilder mac = new StringBuilder();
		for (byte part : chosen.getHardwareAddress()) {
			// Uppercase two-digit hex joined by dashes, so bytes 0x0a, 0x1b give "0A-1B".
			mac.append(mac.length() == 0 ? "" : "-").append(String.format("%02X", part));
		}

		start("-Djdk.net.hosts.file=" + hosts);
		// The query string must not stop the service path from being matched.
		HttpURLConnection connection = get(Main.GetMACAddress.class.getName() + "?x=1");
		assertEquals("application/json;charset=utf-8", connection.getContentType());
		assertEquals("{ \"clientMacAddress\": \"" + mac + "\" }", body(connection));
	}

	@Test
	public void answersThisMachinesInfo() throws Exception {
		start();
		HttpURLConnection connection = get(Main.GetMachineInfo.class.getName());
		assertEquals("application/json;charset=utf-8", connection.getContentType());
		InetAddress ip = InetAddress.getLocalHost();
		assertEquals("{ \"clientMachineName\": \"" + ip.getHostName() + "\", \"clientIpAddress\": \"" + ip.getHostAddress()
				+ "\", \"clientOsName\": \"" + System.getProperty("os.name") + "\" }", body(connection));
	}

	@Test
	public void closeAgentServerAnswersThenExits() throws Exception {
		Process server = start();
		get(Main.CloseAgentServer.class.getName());
		// waitFor returns false on timeout, so the test fails if the server has not exited within
		// 10 seconds.
		assertTrue(server.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}

	@Test
	public void secondStartTakesThePortOver() throws Exception {
		Process first = start();
		String firstProcessId = processIdOnListing("");
		start();
		// Starting a second server must make the first exit with code 0; a different id then shows
		// the new process answers on the port.
		assertTrue(first.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, first.exitValue());
		assertNotEquals(firstProcessId, processIdOnListing(""));
	}
}
