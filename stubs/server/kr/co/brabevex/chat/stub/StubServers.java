// Stand-in for the app's servers (tests and the start command only): starts, on 127.0.0.1, the HTTPS
// backend on a free port (Backend: chatUrl, memoUrl, the ad library's URLs), the chat server on 8204 and
// the file server on 8205, all in this JVM. Certificate: keytool makes target/stub.jks during the build.
package kr.co.brabevex.chat.stub;

import java.io.Closeable;
import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.rentanix.adlib.platform.AdPlatformConfig;

import kr.co.brabevex.chat.ChatConfig;

public class StubServers {
	private static HttpsServer https;
	private static volatile Backend backend;
	private static final String STOPPER = "stub.servers.stop";

	public static synchronized void start() {
		if (https != null)
			return;
		try {
			// a test class in another Robolectric sandbox may hold the ports: stop its servers first
			Object other = System.getProperties().get(STOPPER);
			if (other instanceof Runnable)
				((Runnable) other).run();
			String ks = System.getProperty("stub.keystore", "target/stub.jks");
			char[] pass = "stubpass".toCharArray();
			KeyStore store = KeyStore.getInstance("JKS");
			try (FileInputStream in = new FileInputStream(ks)) {
				store.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			newBackend();
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", ex -> backend.handle(ex));
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
			ChatServer.start(8204);
			FileServer.start(8205);
			System.getProperties().put(STOPPER, (Runnable) StubServers::stop);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized void stop() {
		if (https == null)
			return;
		https.stop(0);
		https = null;
		ChatServer.stop();
		FileServer.stop();
		System.getProperties().remove(STOPPER);
	}

	/** binds 127.0.0.1:port (the chat and file servers) and serves each connection on a daemon thread of its own */
	static ServerSocket listen(int port, String name, Consumer<Socket> serve) {
		try {
			ServerSocket s = bind(port);
			daemon(name, () -> {
				try {
					while (true) {
						Socket socket = s.accept();
						daemon(name, () -> serve.accept(socket));
					}
				} catch (Exception e) {
				}
			});
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// a listener closed in another sandbox lets its port go only once its accepting thread has left
	private static ServerSocket bind(int port) throws Exception {
		for (int tries = 1;; tries++) {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			try {
				s.bind(new InetSocketAddress("127.0.0.1", port));
				return s;
			} catch (BindException e) {
				s.close();
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** closes c, if any, quietly */
	static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
		}
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public static String baseUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
	}

	public static Backend backend() {
		return backend;
	}

	/** forgets every user, post and picture: a fresh Backend with every area installed again */
	public static synchronized void reset() {
		newBackend();
	}

	private static void newBackend() {
		Backend b = new Backend();
		CoreActions.install(b);
		TalkActions.install(b);
		MarketActions.install(b);
		MemoActions.install(b);
		ProfileActions.install(b);
		AdActions.install(b);
		ChatActions.install(b);
		backend = b;
	}

	/** points the app (ChatConfig) and the ad library's config at the stand-in */
	public static void pointApp() {
		String url = baseUrl();
		ChatConfig.chatUrl = url;
		ChatConfig.memoUrl = url;
		ChatConfig.mobileUrl = url;
		ChatConfig.mobileWebUrl = url;
		AdPlatformConfig.bannerUrl = url + "adlib/banner";
		AdPlatformConfig.interstitialUrl = url + "adlib/interstitial";
	}
}
