// Stand-in for the chat's file server (TCP 8205), tests and the start command only: "up:::<name>" then the
// bytes until the client closes stores a picture; "down:::<name>" answers writeUTF(size), the bytes, close.
package kr.co.brabevex.chat.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServer {
	private static ServerSocket server;
	private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static synchronized void start(int port) {
		if (server == null)
			server = StubServers.listen(port, "file-stub", FileServer::serve);
	}

	public static synchronized void stop() {
		StubServers.close(server);
		server = null;
		files.clear();
	}

	public static void reset() {
		files.clear();
	}

	static void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String[] request = in.readUTF().split(":::", 2);
			if (request[0].equals("up")) {
				files.put(request[1], in.readAllBytes());
			} else if (request[0].equals("down") && files.containsKey(request[1])) {
				byte[] data = files.get(request[1]);
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(String.valueOf(data.length));
				out.write(data);
				out.flush();
			}
		} catch (Exception e) {
		} finally {
			StubServers.close(socket);
		}
	}
}
