// Stand-in for the chat server (TCP 8204), tests and the start command only: every connection first gets
// the SD challenge; rooms per region count their members; entry, member lists, pairing and the relay of
// one-to-one chat. "ul:::<room>" (sent by ChatListActivity when it shows) lists the others.
package kr.co.brabevex.chat.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
	/** the seed ChatEnterActivity puts before the challenge key and its user id */
	static final String SEED = "simtalk.p01.Enter";
	static final int ROOMS = 5;
	/** members a room takes before MAX */
	public static int roomSize = 30;
	private static ServerSocket server;
	private static final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
	private static final SecureRandom random = new SecureRandom();

	public static synchronized void start(int port) {
		if (server == null)
			server = StubServers.listen(port, "chat-stub", socket -> new Conn(socket).run());
	}

	public static synchronized void stop() {
		StubServers.close(server);
		server = null;
		reset();
	}

	/** drops every connection and so every room member; rooms take 30 again */
	public static void reset() {
		roomSize = 30;
		for (Conn c : conns)
			c.close();
		conns.clear();
	}

	static String sha256(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	static class Conn {
		final Socket socket;
		DataOutputStream out;
		String ekey, answer, pendingEntry;
		String id, nickname, sex, age, room;
		double lat, lon;
		Conn partner;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				conns.add(this);
				// 10 digits pick (as a running sum mod 10) the 10 characters of the key from the text after them
				String digits = "", text = "";
				String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
				for (int i = 0; i < 10; i++) {
					digits += random.nextInt(10);
					text += chars.charAt(random.nextInt(chars.length()));
				}
				ekey = "";
				for (int i = 0, x = 0; i < 10; i++) {
					x = (x + (digits.charAt(i) - '0')) % 10;
					ekey += text.charAt(x);
				}
				send("SD:::" + digits + text);
				while (true)
					handle(in.readUTF());
			} catch (Exception e) {
			} finally {
				close();
			}
		}

		void close() {
			conns.remove(this);
			StubServers.close(socket);
		}

		void send(String message) {
			try {
				synchronized (this) {
					out.writeUTF(message);
					out.flush();
				}
			} catch (Exception e) {
			}
		}

		/** id///nickname///sex///age///distance from the viewer in km */
		String info(Conn viewer) {
			double r = Math.toRadians(1), a = Math.pow(Math.sin((lat - viewer.lat) * r / 2), 2)
					+ Math.cos(lat * r) * Math.cos(viewer.lat * r) * Math.pow(Math.sin((lon - viewer.lon) * r / 2), 2);
			double km = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			return id + "///" + nickname + "///" + sex + "///" + age + "///" + String.format(Locale.US, "%.1f", km);
		}

		void handle(String message) throws Exception {
			synchronized (ChatServer.class) {
				String[] p = message.split(":::", 2);
				if (p.length == 1) { // the answer to SD
					answer = message;
					if (pendingEntry != null)
						enter(pendingEntry);
					return;
				}
				String cmd = p[0], arg = p[1];
				if (cmd.equals("rl")) {
					for (int i = 0; i < ROOMS; i++)
						send("RL:::" + (i + 1) + "번:::" + members(arg + "/" + i).size());
				} else if (cmd.equals("n")) {
					if (answer == null)
						pendingEntry = arg;
					else
						enter(arg);
				} else if (cmd.equals("ul")) {
					for (Conn m : members(room))
						if (m != this)
							send("UL:::" + m.info(this));
				} else if (cmd.equals("c")) {
					for (Conn m : members(room))
						if (m != this && m.id.equals(arg)) {
							partner = m;
							m.partner = this;
							send("START:::" + m.info(this));
							m.send("START:::" + info(m));
							return;
						}
				} else if (cmd.equals("t")) {
					relay("T:::" + arg, "TP:::" + arg);
				} else if (cmd.equals("f")) {
					relay(null, "TP:::대화방을 나갔습니다.");
					if (partner != null)
						partner.partner = null;
					partner = null;
				} else if (cmd.equals("file")) {
					relay("FILEME:::" + arg, "FILE:::" + arg);
				} else if (cmd.equals("gift")) {
					relay("GIFT:::", "GIFTP:::");
				} else if (cmd.equals("crq")) {
					relay("CQ:::", "CQP:::");
				} else if (cmd.equals("crd")) {
					relay(null, "CRD:::" + arg);
				}
			}
		}

		void relay(String toMe, String toPartner) {
			if (toMe != null)
				send(toMe);
			if (partner != null)
				partner.send(toPartner);
		}

		/** n::: fields: 0 intro, 1 sex, 2 age, 3 latitude, 4 longitude, 5 region, 6 room, 7 version, 8 user id, 9 nickname, 10 device, 11 push id */
		void enter(String fields) throws Exception {
			pendingEntry = null;
			String[] f = fields.split("///", -1);
			if (f.length < 12 || !answer.equals(sha256(SEED + ekey + f[8]))) {
				send("MSG:::인증에 실패하였습니다.");
				return;
			}
			String key = f[5] + "/" + f[6];
			String name = (Integer.parseInt(f[6]) + 1) + "번";
			if (members(key).size() >= roomSize) {
				send("MAX:::" + name);
				return;
			}
			id = f[8];
			sex = f[1];
			age = f[2];
			lat = Double.parseDouble(f[3]);
			lon = Double.parseDouble(f[4]);
			nickname = f[9];
			room = key;
			send("WELCOME:::" + name);
			for (Conn m : members(room))
				if (m != this)
					m.send("UL:::" + info(m));
		}
	}

	static List<Conn> members(String room) {
		List<Conn> list = new CopyOnWriteArrayList<Conn>();
		for (Conn c : conns)
			if (c.room != null && c.room.equals(room))
				list.add(c);
		return list;
	}
}
