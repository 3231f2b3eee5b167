/*
 * Command-line client that either saves an email and token to a JSON config file under the user's
 * home directory, or reads that file to expose a local port through a remote SSH port forward.
 * main parses options into static fields before Spring starts, then fetches this bean from the
 * context so the injected API and environment services can be used. The tunnel path authenticates
 * with the API service, decrypts the returned connection details, connects an SSH session with
 * remote forwarding to localhost, reports the connection to the API and waits for the user to
 * enter q.
 */
package net.velritra.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import net.velritra.client.dto.AuthResponseDto;
import net.velritra.client.dto.ConfigDto;
import net.velritra.client.dto.ConnectInfo;
import net.velritra.client.dto.ConnectResponseDto;
import net.velritra.client.service.EnvironmentService;
import net.velritra.client.service.VelritraApiService;
import net.velritra.client.util.VelritraClientUtils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
public class VelritraClientApplication {
	// s Constant values.
	private static final String HOME_DIR = System.getProperty("user.home");
	/**
	 * init writes the file at this location and readConfig reads it, so both modes share one
	 * config file.
	 */
	private static final String VELRITRA_DIR = HOME_DIR + File.separator + ".velritra";
	private static final String CONFIG_FILE_PATH = VELRITRA_DIR + File.separator + "velritra.json";
	// e

	@Autowired
	private VelritraApiService velritraApiService;

	@Autowired
	private EnvironmentService environmentService;

	// s Command line arguments.
	private static Integer ARG_PORT;
	/**
	 * Kept as the raw id:password text and passed unchanged to the connect call.
	 */
	private static String ARG_BASIC_AUTH;
	private static String ARG_EMAIL;
	private static String ARG_TOKEN;
	private static boolean SHOW_VERSION;
	// e

	/**
	 * RestTemplate of the Velritra Cloud APIs. Static, because this class itself autowires its user.
	 */
	@Bean
	public static RestTemplate tunnelRestTemplate() {
		return new RestTemplate();
	}

	public static void main(String[] args) {
		// Parsed before the Spring context starts, so bad arguments exit with status 1 before any
		// bean is created.
		initCommandLineArgs(args);

		try (ConfigurableApplicationContext ctx = SpringApplication.run(VelritraClientApplication.class, args)) {
			VelritraClientApplication app = ctx.getBean(VelritraClientApplication.class);

			try {
				// Version output takes priority and exits before the init or tunnel branches are
				// checked.
				if (SHOW_VERSION) {
					app.showVersion();
					System.exit(0);
				}

				Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Quit..")));

				System.out.println("Processed..");

				// Both email and token are required; with only one, init is skipped and the run
				// may fall through to tunnel mode.
				if (StringUtils.isNotEmpty(ARG_EMAIL) && StringUtils.isNotEmpty(ARG_TOKEN)) {
					// Email address and token are specified,
					// so it performs initial processing.
					app.init();
					System.exit(0);
				}

				// tunnel unboxes ARG_PORT, so it is only reached when a port was given; with no
				// email, token or port the program ends after printing Processed.
				if (ARG_PORT != null) {
					// Local port number is specified, because it establishes a connection.
					app.tunnel();
				}
			} catch (Exception e) {
				app.printStackTrace(e);
			}
		}
	}

	/**
	 * Interpret command line arguments.
	 *
	 * @param args
	 */
	private static void initCommandLineArgs(String[] args) {
		CommandLineParser parser = new DefaultParser();

		Options options = new Options();
		options.addOption("p", "port", true, "Local Application's port number.");
		options.addOption("a", "auth", true, "Specify Basic authentication ID and password. ex) id:password");
		options.addOption("e", "email", true, "Email address.");
		options.addOption("t", "token", true, "Authentication token.");
		options.addOption("v", "version", false, "Show application version.");

		try {
			CommandLine line = parser.parse(options, args);

			if (line.hasOption("p")) {
				// isDigits rejects signs and decimals, so "-1" or "80.5" exit here while "8080"
				// passes.
				if (!NumberUtils.isDigits(line.getOptionValue("p"))) {
					System.out.println("Specify the port number as a numeric value.");
					System.exit(1);
				}
				ARG_PORT = Integer.parseInt(line.getOptionValue("p"));
			}

			if (line.hasOption("a")) {
				ARG_BASIC_AUTH = line.getOptionValue("a");
				// "ab:cd" gives two parts and passes; "a:b:c" gives three and "abc:" gives one
				// because split drops trailing empty strings, so both are rejected.
				String[] auths = ARG_BASIC_AUTH.split(":");
				if (auths.length != 2) {
					throw new ParseException("Basic authentication specification is invalid. ex) id:password");
				} else {
					for (String auth : auths) {
						// Each part may have at most 8 characters, so "abcdefgh:x" passes and
						// "abcdefghi:x" fails.
						if (auth.length() > 8) {
							throw new ParseException("Specify the ID and password within 8 characters.");
						}
					}
				}
			}

			if (line.hasOption("e")) {
				ARG_EMAIL = line.getOptionValue("e");
			}

			if (line.hasOption("t")) {
				ARG_TOKEN = line.getOptionValue("t");
			}

			if (line.hasOption("v")) {
				SHOW_VERSION = true;
			}
		} catch (ParseException exp) {
			// Any parse failure, including the custom auth errors above, prints the message and
			// usage, then exits with status 1.
			System.out.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("velritra", options, true);
			System.exit(1);
		}
	}

	/**
	 * Perform initial processing.
	 */
	private void init() {
		File velritraDir = new File(VELRITRA_DIR);

		// mkdirs also creates missing parents; its result is not checked, so a failure shows up as
		// an IOException on the write below.
		if (!velritraDir.exists() || !velritraDir.isDirectory()) {
			velritraDir.mkdirs();
		}

		ConfigDto config = new ConfigDto();
		config.setEmail(ARG_EMAIL);
		config.setToken(ARG_TOKEN);

		try {
			ObjectMapper mapper = new ObjectMapper();
			// Overwrites any existing config with the new email and token.
			mapper.writeValue(new File(CONFIG_FILE_PATH), config);
			System.out.println("Create config file. File path > " + CONFIG_FILE_PATH);
		} catch (IOException e) {
			environmentService.printError("An error occurred during initial processing.", e);
			System.exit(1);
		}
	}

	/**
	 * Establish a connection of Velritra Cloud.
	 */
	private void tunnel() {
		ConfigDto configDto = readConfig();
		// readConfig returns null both when the file is missing and when it cannot be parsed; it
		// has already printed the reason.
		if (configDto == null) {
			System.exit(1);
			return;
		}

		// s Open connections.
		Session session = null;
		// The exit is deferred until after the finally block, so the session is disconnected
		// before the process ends.
		boolean failed = false;

		try {
			// s Get the connection information.
			AuthResponseDto authResDto = velritraApiService.auth(configDto);

			// The auth response carries both the key and the encrypted connection details; the
			// decrypted text is turned into ConnectInfo.
			String info = VelritraClientUtils.decrypt(authResDto.getKey(), authResDto.getConnectInfo());
			ConnectInfo connectInfo = VelritraClientUtils.createConnectInfo(info);
			// e

			String user = connectInfo.getSshUser();
			String password = connectInfo.getSshPassword();
			int sshPort = connectInfo.getSshPort();
			String localHost = "localhost";
			int localPort = ARG_PORT;
			int remotePort = authResDto.getRemotePort();

			JSch jsch = new JSch();
			session = jsch.getSession(user, connectInfo.getSshHost(), sshPort);
			session.setPassword(password);
			Properties config = new Properties();
			config.put("StrictHostKeyChecking", "no");
			session.setConfig(config);

			// The session must be connected before setPortForwardingR can register the remote
			// forward.
			session.connect();

			// Connections to remotePort on the SSH host are forwarded to localhost on the
			// user-given port.
			session.setPortForwardingR(connectInfo.getSshHost(), remotePort, localHost, localPort);
			ConnectResponseDto connectResDto = velritraApiService.connect(connectInfo.getConnectApiUrl(), authResDto.getUserId(),
					connectInfo.getOneTimeToken(), ARG_BASIC_AUTH);

			System.out.println();
			System.out.println("Account        " + configDto.getEmail());
			System.out.println("Version        " + environmentService.getVersion());
			System.out.println("Forwarding     " + connectResDto.getSubDomainUrl());
			System.out.println();
			System.out.println();
			System.out.println("Enter q to exit.");

			// If standard input ends before q arrives, next throws and the generic catch reports
			// it and exits with status 1.
			try (Scanner scanner = new Scanner(System.in)) {
				String str;
				do {
					str = scanner.next();
				} while (!"q".equals(str));
			}
		} catch (JSchException e) {
			environmentService.printError("Could not connect.", e);
			failed = true;
		} catch (Exception e) {
			environmentService.printError("Could not get connection information.", e);
			failed = true;
		} finally {
			// Runs on success and failure alike; session stays null if auth or decryption failed
			// before the session was created.
			if (session != null) {
				session.disconnect();
			}
			if (!environmentService.isProduction()) {
				System.out.println("Session is closed.");
			}
		}
		if (failed) {
			System.exit(1);
		}
	}

	private void showVersion() {
		System.out.println("Velritra client version " + environmentService.getVersion());
	}

	/**
	 * Read the configuration file.
	 *
	 * @return
	 */
	private ConfigDto readConfig() {
		File configPath = new File(CONFIG_FILE_PATH);

		ConfigDto config = null;

		// A path that exists but is a directory counts as missing.
		if (configPath.exists() && configPath.isFile()) {
			try {
				ObjectMapper mapper = new ObjectMapper();
				config = mapper.readValue(new File(CONFIG_FILE_PATH), ConfigDto.class);
			} catch (IOException e) {
				environmentService.printError("Failed to load the configuration file.", e);
			}
		} else {
			System.out.println("Failed to load configuration file.");
		}

		return config;
	}

	private void printStackTrace(Exception e) {
		environmentService.printStackTrace(e);
	}
}
