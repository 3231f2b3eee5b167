/*
 * Velritra Cloud replacement: a small stand-in for the hosted Velritra Cloud, not the real service.
 * It serves the auth API and the connect API that the client calls, and an SSH server
 * (Apache MINA sshd) that takes the issued login and its remote port forward.
 *
 * java -Dstub.http.port=18080 -Dstub.ssh.port=18022 -Dstub.ssh.host=localhost -jar velritra-cloud-stub-exec.jar EMAIL:TOKEN ...
 */
package net.velritra.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class VelritraCloudStub {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String SSH_HOST = System.getProperty("stub.ssh.host", "localhost");

	/**
	 * What one good login was given.
	 */
	private record Login(int userId, String oneTimeToken, String sshUser, String sshPassword, int remotePort) {
	}

	/**
	 * Accounts as "email:token"; the user ID is the place in this list, from 1.
	 */
	private final List<String> accounts;
	private final int httpPort;
	private final int sshPort;

	// s Logins waiting for the connect API, by user ID, and all logins, by SSH user.
	private final Map<Integer, Login> pending = new ConcurrentHashMap<>();
	private final Map<String, Login> logins = new ConcurrentHashMap<>();
	// e

	/**
	 * Basic authentication "id:password" received by the connect API, by user ID.
	 */
	public final Map<Integer, String> basicAuths = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		new VelritraCloudStub(Integer.getInteger("stub.http.port", 18080), Integer.getInteger("stub.ssh.port", 18022),
				List.of(args));
	}

	public VelritraCloudStub(int httpPort, int sshPort, List<String> accounts) throws IOException {
		this.httpPort = httpPort;
		this.sshPort = sshPort;
		this.accounts = accounts;

		SshServer ssh = SshServer.setUpDefaultServer();
		ssh.setPort(sshPort);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((user, password, session) -> logins.containsKey(user)
				&& logins.get(user).sshPassword().equals(password));
		ssh.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
			@Override
			public boolean canListen(SshdSocketAddress address, Session session) {
				// only the remote port granted to this login
				return logins.get(session.getUsername()).remotePort() == address.getPort();
			}
		});
		ssh.start();

		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		api(http, "/api/auth", this::auth);
		api(http, "/api/connect", this::connect);
		http.start();
		System.out.println("Velritra Cloud replacement: auth API http://localhost:" + httpPort + "/api/auth, SSH port "
				+ sshPort + ", " + accounts.size() + " account(s).");
	}

	private static void api(HttpServer http, String path, Function<Map<String, Object>, Map<String, Object>> handler) {
		http.createContext(path, exchange -> {
			byte[] body = MAPPER.writeValueAsBytes(handler.apply(MAPPER.readValue(exchange.getRequestBody(), Map.class)));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private Map<String, Object> auth(Map<String, Object> req) {
		Map<String, Object> res = new HashMap<>();
		int userId = accounts.indexOf(req.get("email") + ":" + req.get("token")) + 1;
		if (userId == 0) {
			res.put("errorMsg", "Unknown email address or wrong token.");
			return res;
		}

		Login login = new Login(userId, random(), "u" + random(), random(), freePort());
		pending.put(userId, login);
		logins.put(login.sshUser(), login);

		String key = random();
		String info = String.join("::", login.oneTimeToken(), SSH_HOST, login.sshUser(), login.sshPassword(),
				String.valueOf(sshPort), "http://localhost:" + httpPort + "/api/connect");
		res.put("userId", userId);
		res.put("key", "AES::" + key);
		res.put("connectInfo", encrypt(key, info));
		res.put("remotePort", login.remotePort());
		return res;
	}

	private Map<String, Object> connect(Map<String, Object> req) {
		Map<String, Object> res = new HashMap<>();
		Login login = pending.get(req.get("userId"));
		// the one-time token is used once
		if (login == null || !login.oneTimeToken().equals(req.get("oneTimeToken")) || !pending.remove(login.userId(), login)) {
			res.put("errorMsg", "Invalid one-time token.");
			return res;
		}

		basicAuths.put(login.userId(), req.get("basicId") + ":" + req.get("basicPassword"));
		System.out.println("Connect: userId=" + login.userId() + " basicId=" + req.get("basicId") + " basicPassword="
				+ req.get("basicPassword") + " port=" + login.remotePort());
		res.put("subDomainUrl", "http://localhost:" + login.remotePort() + "/");
		return res;
	}

	private static String encrypt(String key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return 16 random hexadecimal characters
	 */
	private static String random() {
		return String.format("%016x", RANDOM.nextLong());
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
