/*
 * Starts the client as a child JVM for each case and checks its exit code and printed text,
 * against one VelritraCloudStub shared by every test. startCloud runs once and binds the cloud's
 * HTTP and SSH servers to free ports. start builds the java command with the temporary home, the
 * auth URL and a Spring profile, and run waits for the process to end and returns its merged
 * output. Tests that open a tunnel first run the -e/-t setup, so the config file exists in that
 * test's home.
 */
package net.velritra.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.velritra.stub.VelritraCloudStub;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client as users do: a child JVM, its home in a temporary folder, the cloud replacement from stubs/.
 */
class VelritraClientApplicationTest {

	/**
	 * This is the only account, so the cloud gives it user ID 1.
	 */
	private static final String EMAIL = "a@example.com";
	private static final String TOKEN = "tok";

	private static VelritraCloudStub cloud;
	private static String authUrl;

	/**
	 * JUnit makes a fresh folder for each test, so no config file carries over from one test to
	 * the next.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void startCloud() throws IOException {
		int httpPort = VelritraCloudStub.freePort();
		cloud = new VelritraCloudStub(httpPort, VelritraCloudStub.freePort(), List.of(EMAIL + ":" + TOKEN));
		authUrl = "http://localhost:" + httpPort + "/api/auth";
	}

	private Process start(String profile, String... args) throws IOException {
		// Uses the same Java runtime and class path as the test, and user.home points the client's
		// config folder into the temp dir.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dvelritra.api.auth=" + authUrl,
				"-Dspring.profiles.active=" + profile, VelritraClientApplication.class.getName()));
		command.addAll(List.of(args));
		// Stderr is merged into stdout, so error messages and stack traces appear in the text the
		// tests check.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Runs the client to its end with no input.
	 *
	 * @return what it printed
	 */
	private String run(int exitCode, String profile, String... args) throws Exception {
		Process process = start(profile, args);
		// Closing stdin gives the client end of input at once if it reads from it.
		process.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(exitCode, process.waitFor(), out);
		return out;
	}

	@Test
	void showsTheBuildsVersion() throws Exception {
		assertThat(run(0, "production", "-v")).containsPattern("Velritra client version \\d+\\.\\d+\\.\\d+");
	}

	@Test
	void setupWritesTheConfigFile() throws Exception {
		Path config = home.resolve(".velritra").resolve("velritra.json");
		assertThat(run(0, "production", "-e", EMAIL, "-t", TOKEN)).contains("File path > " + config);
		JsonNode json = new ObjectMapper().readTree(config.toFile());
		assertEquals(EMAIL, json.get("email").asText());
		assertEquals(TOKEN, json.get("token").asText());
	}

	@Test
	void refusesBadArguments() throws Exception {
		assertThat(run(1, "production", "-p", "abc")).contains("Specify the port number as a numeric value.");
		assertThat(run(1, "production", "-a", "nocolon")).contains("Basic authentication specification is invalid.")
				.contains("usage: velritra");
		// "toolongid1" has 10 characters, over the limit of 8.
		assertThat(run(1, "production", "-a", "toolongid1:pw")).contains("Specify the ID and password within 8 characters.");
	}

	@Test
	@Timeout(60)
	void tunnelForwardsTheLocalApp() throws Exception {
		HttpServer app = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		app.createContext("/", exchange -> {
			byte[] body = "hello from the local app".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		app.start();
		run(0, "production", "-e", EMAIL, "-t", TOKEN);

		Process client = start("production", "-p", String.valueOf(app.getAddress().getPort()), "-a", "id:pw");
		BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream()));
		String line;
		// readLine returns null if the client exits first, which throws here; the timeout ends a
		// client that hangs.
		while (!(line = out.readLine()).startsWith("Forwarding")) {
			// Account and Version come first.
		}
		HttpResponse<String> page = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(line.split("\\s+")[1])).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("hello from the local app", page.body());
		// The -a value must have reached the connect API under user ID 1.
		assertEquals("id:pw", cloud.basicAuths.get(1));

		// Typing q ends the client, which must then exit with 0.
		client.getOutputStream().write("q\n".getBytes());
		client.getOutputStream().flush();
		assertEquals(0, client.waitFor());
		app.stop(0);
	}

	@Test
	void tunnelReportsMissingConfigAndRefusedLogin() throws Exception {
		// The temp home has no config yet.
		assertThat(run(1, "production", "-p", "1")).contains("Failed to load configuration file.");

		// A wrong token makes the cloud's auth API answer with errorMsg instead of connection
		// information.
		run(0, "production", "-e", EMAIL, "-t", "wrong");
		assertThat(run(1, "production", "-p", "1")).contains("[ERROR] Could not get connection information.")
				.doesNotContain("API Response error message").doesNotContain("\tat ");
		// outside production: the API's message and the stack trace
		assertThat(run(1, "development", "-p", "1")).contains("[ERROR] Could not get connection information.")
				.contains("API Response error message=").contains("\tat net.velritra.client");
	}
}
