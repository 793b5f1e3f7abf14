/*
 * The in-memory replacement of the app's API server, for the tests and the start command: it
 * serves https://api.tasks-server.example/api.json on 127.0.0.1:443 inside the running JVM.
 */
package com.ixtator.eisentasks.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts and controls the replacement. The JVM reaches it through -Djdk.net.hosts.file (mapping
 * api.tasks-server.example to 127.0.0.1) and trusts it through {@link #trustingSocketFactory()}.
 */
public final class ApiServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 443;
	/** Relative to the working dir (the project root under Maven); -Dapistub.keystore overrides it. */
	public static final String KEYSTORE = System.getProperty("apistub.keystore", "stubs/server/api-server.p12");
	/** Password of the PKCS12 keystore and of its key (alias "api-server"). */
	public static final String STORE_PASSWORD = "apistub";

	/**
	 * The running server's control is kept in the system properties, so every class loader (one
	 * per Robolectric sandbox) reaches the one server that holds the port.
	 */
	private static final String CONTROL_KEY = ApiServer.class.getName() + ".control";

	private static ApiServer instance;

	private final BiFunction<String, Object, Object> control;

	private ApiServer(BiFunction<String, Object, Object> control) {
		this.control = control;
	}

	/** Starts the server once; later calls return the running one. */
	@SuppressWarnings("unchecked")
	public static synchronized ApiServer start() {
		Properties props = System.getProperties();
		synchronized (props) {
			Object shared = props.get(CONTROL_KEY);
			if (instance != null && instance.control == shared) {
				return instance;
			}
			if (shared == null) {
				shared = launch();
				props.put(CONTROL_KEY, shared);
			}
			instance = new ApiServer((BiFunction<String, Object, Object>) shared);
			return instance;
		}
	}

	/** Empties the in-memory state: users, tokens, workgroups, tasks, push registrations and messages. */
	public void reset() {
		control.apply("reset", null);
	}

	/** Stops the server and frees the port. */
	public void stop() {
		synchronized (System.getProperties()) {
			control.apply("stop", null);
			System.getProperties().remove(CONTROL_KEY);
		}
		synchronized (ApiServer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * The push messages the server has sent to a user and that are not removed yet, oldest first:
	 * each holds "notification" (its id), "collapse_key" and the extras of that kind.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, String>> pushMessages(long userId) {
		return (List<Map<String, String>>) control.apply("pushMessages", userId);
	}

	/** The user id a push registration id is registered for, or null. */
	public Long pushUser(String registrationId) {
		return (Long) control.apply("pushUser", registrationId);
	}

	/** A socket factory that trusts exactly the certificate of the replacement's keystore. */
	public static SSLSocketFactory trustingSocketFactory() {
		try {
			KeyStore keys = loadKeyStore();
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			trust.setCertificateEntry("api-server", keys.getCertificate(keys.aliases().nextElement()));
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx.getSocketFactory();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + KEYSTORE, e);
		}
	}

	private static KeyStore loadKeyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		try {
			ks.load(in, STORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	private static BiFunction<String, Object, Object> launch() {
		final ApiMethods methods = new ApiMethods();
		final Dispatcher dispatcher = new Dispatcher();
		dispatcher.register(methods);
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(loadKeyStore(), STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);

			final HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
			server.createContext("/api.json", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					serve(dispatcher, exchange);
				}
			});
			final ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "api-server");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(executor);
			server.start();
			return (op, arg) -> {
				switch (op) {
				case "reset":
					methods.reset();
					return null;
				case "stop":
					server.stop(0);
					executor.shutdownNow();
					return null;
				case "pushMessages":
					return methods.pushMessages((Long) arg);
				case "pushUser":
					return methods.pushUser((String) arg);
				default:
					throw new IllegalArgumentException(op);
				}
			};
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the API server on " + HOST + ":" + PORT, e);
		}
	}

	/** One JSON-RPC 2.0 request per POST; errors are JSON-RPC errors with HTTP 200. */
	private static void serve(Dispatcher dispatcher, HttpExchange exchange) throws IOException {
		try {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONRPC2Response response;
			try {
				JSONRPC2Request request = JSONRPC2Request.parse(body);
				try {
					response = dispatcher.process(request, null);
				} catch (RuntimeException e) {
					response = new JSONRPC2Response(JSONRPC2Error.INTERNAL_ERROR.appendMessage(": " + e), request.getID());
				}
			} catch (JSONRPC2ParseException e) {
				response = new JSONRPC2Response(JSONRPC2Error.PARSE_ERROR, null);
			}
			byte[] out = response.toJSONString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} finally {
			exchange.close();
		}
	}
}
