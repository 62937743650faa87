/*
 * GameServer.java: a plain stand-in for the 四国军棋 (Junqi) game server, which can't be had.
 * README's start command and the tests run it:   java stubs/GameServer.java [port]   (default port 5210)
 *
 * It speaks the protocol as the client's own code (RoomCanvas, JunqiGameCanvas) sends and reads it, on
 * 127.0.0.1 only, keeps the accounts, tables and boards of the clients connected to it in memory, relays
 * between the players at a table, and computes every answer from what the clients sent. Nothing is kept
 * between runs.
 *
 * Wire: each message, both ways, is a frame: 4-byte big-endian length N, then N bytes = one packet.
 * Inside a packet ints and shorts are big-endian: code @0, body length @4 (not relied on), body from @8.
 * Hand-shake: the client's first frame is 2 bytes (a short); the server echoes it in a 2-byte frame.
 * Strings: "U16" = UTF-16LE (low byte first); "C" = NUL-ended bytes in the client's two-byte code (cbytes).
 *
 * Console (stdin): "news TEXT" adds a news item, sent once to each client on its next heartbeat
 * (0x83001007); any other non-empty line goes at once to every client as a notice (0x00000113).
 * End of stdin changes nothing: the server runs until it is killed.
 *
 * Sides: four players: side = seat (0-3). Two players (facing seats 0+2 or 1+3): sides 0 and 2, seat 0 or 1
 * is side 0 and seat 2 or 3 is side 2, as JunqiGameCanvas.setupGame numbers them (mySeat - 1 for seats 1/3).
 * Watchers are sent the table's real pieces; a returning player sees its own side and the others as 13.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {
	// codes the clients send (a reply is the code | REPLY) and codes only the server sends
	static final int JOIN = 0x03000001, LOGIN = 0x03000002, MATCH = 0x03000010, SEAT_ADD = 0x83000011,
			SEAT_LEAVE = 0x83000012, READY = 0x03000013, STATE = 0x83000014, CHAT_SWITCH = 0x03000015,
			CHAT = 0x83000020, ROOM_JOIN = 0x0300003B, HEARTBEAT = 0x03001007, ENTER = 0x00000014,
			KEEP_ALIVE = 0x00000110, NOTICE = 0x00000113, BACK_ONLINE = 0x00000229, DROPPED = 0x0000022A,
			GAME_READY = 0x00000232, TABLE_BROKEN = 0x80000202;
	static final int LAYOUT = 0x8000, PICK = 0x8001, MOVE = 0x8002, START_TURN = 0x8003, DRAW = 0x8004,
			TOTALS = 0x8005, FULL_STATE = 0x8006, SETTINGS = 0x8007, SLOW = 0x8008, GIVE_UP = 0x8009,
			SIDE = 0x8000800A, CHECK_REPLY = 0x8000800B;
	static final int REPLY = 0x80000000;
	static final int ERR_NAME_IN_USE = 16, ERR_PASSWORD = 32, ERR_FULL = 35, ERR_NO_USER = 53, ERR_NO_SCORE = 54,
			ERR_NO_PLACE = 55; // 55 is not in the client's list: it shows its general "no place" text
	/**
	 * Each board shows a game's result with a 10-second count; the layouts come after it has run out, or before the
	 * next game's start if every army is in sooner.
	 */
	static final long RESULT_MS = 11000L;
	static final int[] SEAT_ORDER = { 0, 2, 1, 3 }; // two players land in facing seats
	/** The client's two-byte code ranges (UiHelper.gbkToUnicode): {first code, last code, code - char}. */
	static final int[][] CODE_RANGES = { { 0x8010, 0x83CF, 32624 }, { 0x83D0, 0x87BF, 25536 },
			{ 0x87C0, 0x8A5F, 25440 }, { 0x8A60, 0x8E3F, 23136 }, { 0x8E40, 0xDFEF, 16448 }, { 0xE000, 0xE8FF, 0 },
			{ 0xE910, 0xEB1F, -4064 }, { 0xEB30, 0xECFF, -4864 } };

	static int port = 5210;
	static final Object LOCK = new Object(); // every packet is handled under this one lock
	static final List<Client> clients = new ArrayList<>();
	static final Map<String, Account> accounts = new HashMap<>();
	static final List<Table> tables = new ArrayList<>();
	static final List<String> news = new ArrayList<>();
	static final int RUN_STAMP = (int) (System.currentTimeMillis() / 1000L); // news ids differ between runs
	static int nextClientId = 10001;

	static class Account {
		String name;
		byte[] password;
		int logins, score, wins, losses, draws, escapes;
	}

	static class Client {
		final Socket socket;
		final OutputStream out;
		int id;
		String name;
		Account account;
		Table table;
		int seat = -1; // a watcher's seat is the seat it watches
		boolean watcher, ready;
		int side = -1; // as the client told it (0x8000800A)
		int newsSeen;
		Table returnTo;
		int returnSeat;

		Client(Socket s) throws IOException {
			socket = s;
			out = new BufferedOutputStream(s.getOutputStream());
		}

		void send(byte[] p) {
			synchronized (this) {
				try {
					out.write(new byte[] { (byte) (p.length >>> 24), (byte) (p.length >>> 16), (byte) (p.length >>> 8), (byte) p.length });
					out.write(p);
					out.flush();
				} catch (IOException e) {
					try {
						socket.close(); // the reader thread sees it and drops the client
					} catch (IOException ignored) {
					}
				}
			}
		}

		String label() {
			return name != null ? name : "client " + socket.getPort();
		}
	}

	static class Table {
		int no;
		final Client[] seats = new Client[4];
		final String[] dropped = new String[4]; // names of players who dropped during a game
		final List<Client> watchers = new ArrayList<>();
		boolean running; // the board screens are open (from the start until the table breaks up)
		int players; // 2 or 4, fixed at the start
		int phase = 2; // 2 laying out, 1 started
		final int[][] board = new int[17][17];
		final int[][][] layouts = new int[4][][];
		final boolean[] finished = new boolean[4], defeated = new boolean[4];
		final int[] totals = new int[4];
		int turn, round, nextFirst, pickI = -1, pickJ = -1;
		boolean over; // a game ended; waiting for the totals
		boolean bombFly, mineBlast;
		int seconds = 30;
		byte[] heldLayouts; // the ended game's layouts, until RESULT_MS runs out or the next game starts
		int vote; // 0, DRAW or SETTINGS
		final Set<Client> voters = new HashSet<>();
		boolean voteYes;
		final int[] voteValues = new int[3];
	}

	public static void main(String[] args) throws IOException {
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		System.out.println("stand-in game server listening on 127.0.0.1:" + port);
		Thread console = new Thread(GameServer::readConsole, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s), "client-" + s.getPort()).start();
		}
	}

	// ---------------------------------------------------------------- connections

	static void serve(Socket s) {
		Client c;
		try {
			s.setTcpNoDelay(true);
			c = new Client(s);
		} catch (IOException e) {
			return;
		}
		log("connection from port " + s.getPort());
		boolean added = false;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] hello = readFrame(in);
			if (hello.length != 2) {
				log("bad hand-shake (" + hello.length + " bytes), closing");
				return;
			}
			c.send(hello); // echo the short
			synchronized (LOCK) {
				clients.add(c);
				added = true;
			}
			while (true) {
				byte[] p = readFrame(in);
				synchronized (LOCK) {
					try {
						handle(c, p);
					} catch (RuntimeException e) { // one bad packet doesn't end the connection
						log("packet 0x" + Integer.toHexString(p.length >= 4 ? getInt(p, 0) : 0) + " from " + c.label() + " failed: " + e);
					}
				}
			}
		} catch (IOException e) {
			// closed
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
			if (added) {
				synchronized (LOCK) {
					disconnected(c);
				}
			}
			log("closed " + c.label());
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > (1 << 20)) {
			throw new EOFException("bad frame length " + n);
		}
		byte[] p = new byte[n];
		in.readFully(p);
		return p;
	}

	static void disconnected(Client c) {
		clients.remove(c);
		Table t = c.table;
		if (t == null) {
			return;
		}
		if (!c.watcher && t.running) { // dropped during a game: keep the seat for its return
			t.seats[c.seat] = null;
			t.dropped[c.seat] = c.name;
			c.table = null;
			byte[] p = packet(DROPPED, 28);
			putFixed(p, 8, c.name, 20);
			sendTable(t, p, null);
			log(c.name + " dropped from table " + (t.no + 1));
			if (t.voters.remove(c)) {
				t.voteYes = false;
				if (t.voters.isEmpty()) {
					finishVote(t);
				}
			}
			forgetIfEmpty(t);
		} else {
			leaveTable(c);
		}
	}

	static void readConsole() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				synchronized (LOCK) {
					if (line.startsWith("news ") && line.length() > 5) {
						news.add(line.substring(5).trim());
						log("news " + (RUN_STAMP + news.size() - 1) + " added");
					} else {
						byte[] text = cbytes(line);
						byte[] p = packet(NOTICE, 16 + text.length + 1);
						putInt(p, 8, 0);
						putInt(p, 12, text.length + 1); // byte length with the NUL
						System.arraycopy(text, 0, p, 16, text.length);
						for (Client c : clients) {
							c.send(p);
						}
						log("notice sent to " + clients.size() + " client(s)");
					}
				}
			}
		} catch (IOException ignored) {
		}
		// stdin closed: keep serving
	}

	// ---------------------------------------------------------------- packets

	static void handle(Client c, byte[] p) {
		if (p.length == 2) { // a repeated hand-shake
			c.send(p);
			return;
		}
		if (p.length < 8) {
			log("short packet (" + p.length + " bytes) from " + c.label());
			return;
		}
		int code = getInt(p, 0);
		switch (code) {
		case JOIN: {
			int id = getInt(p, 16);
			if (id == 0) {
				id = nextClientId++;
			}
			c.id = id;
			byte[] r = packet(JOIN | REPLY, 48);
			putInt(r, 8, 1);
			putInt(r, 12, id);
			putInt(r, 36, 1); // version
			putInt(r, 40, 1); // spectators allowed
			putShort(r, 44, 48);
			putShort(r, 46, 0); // no text
			c.send(r);
			break;
		}
		case ENTER: {
			int key = getInt(p, 16);
			byte[] address = cz("127.0.0.1"), name = cz("stand-in");
			// room list (offsets relative to its start at 24): name pointer, port, address C, name C
			byte[] r = packet(ENTER | REPLY, 24 + 8 + address.length + name.length);
			putInt(r, 8, 1);
			putShort(r, 16, 0); // no servers
			putShort(r, 18, 1); // one room-list entry
			putInt(r, 20, key != 0 ? key : 2005);
			putInt(r, 24, 8 + address.length); // points at the name C-string below
			putInt(r, 28, port);
			System.arraycopy(address, 0, r, 32, address.length);
			System.arraycopy(name, 0, r, 32 + address.length, name.length);
			c.send(r);
			break;
		}
		case LOGIN:
			login(c, p);
			break;
		case HEARTBEAT:
			if (c.newsSeen < news.size()) { // the newest item this client has not had
				c.newsSeen = news.size();
				byte[] text = u16(news.get(news.size() - 1));
				byte[] r = packet(HEARTBEAT | REPLY, 28 + text.length);
				putShort(r, 18, 0);
				putInt(r, 20, RUN_STAMP + news.size() - 1);
				putInt(r, 24, text.length);
				System.arraycopy(text, 0, r, 28, text.length);
				c.send(r);
			}
			break;
		case ROOM_JOIN: {
			byte[] name = u16("四国军棋测试房间"), info = u16("本地替身服务器 127.0.0.1:" + port);
			byte[] r = packet(ROOM_JOIN | REPLY, 24 + name.length + info.length);
			putInt(r, 8, 2);
			putInt(r, 12, getInt(p, 8) != 0 ? getInt(p, 8) : RUN_STAMP & 0x7FFF | 1);
			putShort(r, 16, 24);
			putShort(r, 18, name.length);
			putShort(r, 20, 24 + name.length);
			putShort(r, 22, info.length);
			System.arraycopy(name, 0, r, 24, name.length);
			System.arraycopy(info, 0, r, 24 + name.length, info.length);
			c.send(r);
			if (c.returnTo != null) {
				returnToTable(c);
			}
			break;
		}
		case KEEP_ALIVE: {
			// answered, so that the client's Connection can tell a silent server from an idle one
			byte[] r = packet(KEEP_ALIVE | REPLY, 16);
			putInt(r, 12, getInt(p, 12));
			c.send(r);
			break;
		}
		case GAME_READY:
		case CHECK_REPLY:
			break;
		case MATCH:
			match(c, p);
			break;
		case READY: {
			Table t = c.table;
			if (t == null || c.watcher || t.running) {
				break;
			}
			c.ready = getInt(p, 8) == 1;
			if (c.ready) {
				sendTable(t, nameMessage(READY | REPLY, c.name), null);
				maybeStart(t);
			}
			break;
		}
		case CHAT_SWITCH:
			c.send(state(getInt(p, 12) == 1 ? 11 : 12));
			break;
		case CHAT: {
			Table t = c.table;
			int off = getShort(p, 16), len = getShort(p, 18);
			if (t == null || c.name == null || off < 8 || len <= 0 || off + len > p.length) {
				break;
			}
			byte[] name = u16(c.name);
			byte[] r = packet(CHAT, 20 + name.length + len);
			putInt(r, 8, 1);
			putShort(r, 12, 20);
			putShort(r, 14, name.length);
			putShort(r, 16, 20 + name.length);
			putShort(r, 18, len);
			System.arraycopy(name, 0, r, 20, name.length);
			System.arraycopy(p, off, r, 20 + name.length, len);
			sendTable(c.table, r, c);
			break;
		}
		case SIDE: {
			c.side = getInt(p, 8) & 0x7FFFFFFF;
			Table t = c.table;
			if (t != null && t.running && !c.watcher && c.side != sideOfSeat(t, c.seat)) {
				log(c.label() + " says side " + c.side + ", its seat gives " + sideOfSeat(t, c.seat));
			}
			break;
		}
		default:
			if ((code & 0x7FFFFFFF) >= LAYOUT && (code & 0x7FFFFFFF) <= GIVE_UP) {
				board(c, code, p);
			} else {
				log("unhandled code 0x" + Integer.toHexString(code) + " from " + c.label());
			}
		}
	}

	static void login(Client c, byte[] p) {
		String name = readU16(p, 20, 40).trim();
		byte[] password = Arrays.copyOfRange(p, 60, 92); // zero padded if the packet is short
		Account a = accounts.get(name);
		int error = 0;
		if (name.isEmpty() || c.name != null) {
			error = ERR_PASSWORD;
		} else if (a != null && !Arrays.equals(a.password, password)) {
			error = ERR_PASSWORD;
		} else {
			for (Client o : clients) {
				if (name.equals(o.name)) {
					error = ERR_NAME_IN_USE;
				}
			}
		}
		if (error != 0) {
			byte[] r = packet(LOGIN | REPLY, 28);
			putInt(r, 8, 32);
			putInt(r, 12, error);
			c.send(r);
			log("log-in refused for \"" + name + "\" (code " + error + ")");
			return;
		}
		if (a == null) {
			a = new Account();
			a.name = name;
			a.password = password;
			accounts.put(name, a);
			log("registered " + name);
		}
		a.logins++;
		c.name = name;
		c.account = a;
		int online = 0;
		for (Client o : clients) {
			if (o.name != null) {
				online++;
			}
		}
		byte[] server = u16("本地测试服");
		byte[] r = packet(LOGIN | REPLY, 44 + server.length);
		putInt(r, 8, 1);
		putInt(r, 16, online);
		putInt(r, 20, a.logins);
		putShort(r, 24, 44);
		putShort(r, 26, server.length);
		System.arraycopy(server, 0, r, 44, server.length);
		c.send(r);
		log(name + " logged in (log-in " + a.logins + ", " + online + " online)");
		for (Table t : tables) { // dropped during a game: seated back after its room join
			for (int s = 0; s < 4; s++) {
				if (name.equals(t.dropped[s])) {
					c.returnTo = t;
					c.returnSeat = s;
				}
			}
		}
	}

	// ---------------------------------------------------------------- tables

	static void match(Client c, byte[] p) {
		if (c.name == null) {
			c.send(matchError(ERR_NO_PLACE));
			return;
		}
		c.returnTo = null;
		int flags = getInt(p, 8);
		boolean watch = (flags & 0x10000000) != 0;
		leaveTable(c);
		Table t = null;
		int seat = -1;
		if ((flags & 4) != 0) { // a named user
			String wanted = readU16(p, 20, 40).trim();
			Client o = null;
			for (Client x : clients) {
				if (x != c && wanted.equals(x.name)) {
					o = x;
				}
			}
			if (o == null) {
				c.send(matchError(ERR_NO_USER));
				return;
			}
			t = o.table;
			if (watch) {
				if (t == null) {
					c.send(matchError(ERR_NO_PLACE));
					return;
				}
				seat = o.seat;
			} else if (t == null) {
				t = newTable(); // the named user sits nowhere: a new table; it can name the asker
			} else if (t.running) {
				c.send(matchError(ERR_NO_PLACE));
				return;
			} else if ((seat = freeSeat(t)) < 0) {
				c.send(matchError(ERR_FULL));
				return;
			}
		} else if ((flags & 8) != 0) { // a minimum score
			int min = getInt(p, 12);
			for (Table x : tables) {
				if (x.running == watch && (watch || freeSeat(x) >= 0) && allScoresAtLeast(x, min)) {
					t = x;
					break;
				}
			}
			if (t == null) {
				boolean someone = false;
				for (Client x : clients) {
					someone |= x != c && x.account != null && x.account.score >= min;
				}
				if (watch || !someone) {
					c.send(matchError(ERR_NO_SCORE));
					return;
				}
				t = newTable();
			}
		} else { // random
			for (Table x : tables) {
				if (x.running == watch && (watch || freeSeat(x) >= 0)) {
					t = x;
					break;
				}
			}
			if (t == null) {
				if (watch) {
					c.send(matchError(ERR_NO_PLACE));
					return;
				}
				t = newTable();
			}
		}
		if (watch) {
			if (seat < 0) {
				for (int s = 3; s >= 0; s--) {
					seat = t.seats[s] != null || t.dropped[s] != null ? s : seat;
				}
			}
			c.watcher = true;
			t.watchers.add(c);
		} else {
			if (seat < 0) {
				seat = freeSeat(t);
			}
			c.watcher = false;
			t.seats[seat] = c;
		}
		c.table = t;
		c.seat = Math.max(seat, 0);
		c.ready = false;
		c.side = -1;
		c.send(matchReply(t, c));
		byte[] add = packet(SEAT_ADD, 12 + 156);
		putInt(add, 8, 1);
		putRecord(add, 12, c.account, c.seat, false, c.watcher);
		sendTable(t, add, c);
		log(c.name + (c.watcher ? " watches" : " sits at") + " table " + (t.no + 1) + " seat " + c.seat);
		if (c.watcher && t.running) {
			c.send(state(2));
			c.send(state(11));
			c.send(state(3));
			c.send(fullState(t, c));
		}
	}

	static Table newTable() {
		Table t = new Table();
		for (boolean used = true; used;) {
			used = false;
			for (Table x : tables) {
				used |= x.no == t.no;
			}
			t.no += used ? 1 : 0;
		}
		tables.add(t);
		return t;
	}

	static int freeSeat(Table t) {
		for (int s : SEAT_ORDER) {
			if (t.seats[s] == null && t.dropped[s] == null) {
				return s;
			}
		}
		return -1;
	}

	static boolean allScoresAtLeast(Table t, int min) {
		for (Client x : t.seats) {
			if (x != null && x.account.score < min) {
				return false;
			}
		}
		return true;
	}

	static void leaveTable(Client c) {
		Table t = c.table;
		if (t == null) {
			return;
		}
		c.table = null;
		if (c.watcher) {
			t.watchers.remove(c);
		} else {
			t.seats[c.seat] = null;
		}
		sendTable(t, nameMessage(SEAT_LEAVE, c.name), null);
		log(c.name + " left table " + (t.no + 1));
		if (!c.watcher && t.running) { // the game can't go on: the table breaks up
			if (t.phase == 1 && !t.over) {
				c.account.escapes++;
			}
			t.running = false;
			t.heldLayouts = null;
			t.vote = 0;
			t.voters.clear();
			Arrays.fill(t.dropped, null);
			for (Client x : t.seats) {
				if (x != null) {
					x.ready = false;
				}
			}
			sendTable(t, packet(TABLE_BROKEN, 12), null);
			log("table " + (t.no + 1) + " broke up");
		}
		c.watcher = false;
		forgetIfEmpty(t);
	}

	static void forgetIfEmpty(Table t) {
		for (Client x : t.seats) {
			if (x != null) {
				return;
			}
		}
		if (t.watchers.isEmpty()) {
			tables.remove(t);
		}
	}

	static void maybeStart(Table t) {
		int n = 0;
		for (int s = 0; s < 4; s++) {
			if (t.seats[s] != null && !t.seats[s].ready || t.dropped[s] != null) {
				return;
			}
			n += t.seats[s] != null ? 1 : 0;
		}
		boolean facing = t.seats[0] != null && t.seats[2] != null || t.seats[1] != null && t.seats[3] != null;
		if (t.running || !(n == 4 || n == 2 && facing)) {
			return;
		}
		t.running = true;
		t.players = n;
		t.nextFirst = 0;
		Arrays.fill(t.totals, 0);
		t.bombFly = false;
		t.mineBlast = false;
		t.seconds = 30;
		newGame(t);
		log("table " + (t.no + 1) + " starts a " + n + "-player game");
		for (Client x : t.seats) {
			if (x != null) {
				x.side = sideOfSeat(t, x.seat);
				x.send(state(0));
				x.send(state(11));
				x.send(state(3));
			}
		}
		for (Client w : t.watchers) {
			w.send(state(2));
			w.send(state(11));
			w.send(state(3));
			w.send(fullState(t, w));
		}
	}

	static void newGame(Table t) {
		t.phase = 2;
		for (int[] row : t.board) {
			Arrays.fill(row, 0);
		}
		Arrays.fill(t.layouts, null);
		Arrays.fill(t.finished, false);
		Arrays.fill(t.defeated, false);
		t.turn = t.nextFirst;
		t.round = 0;
		t.pickI = t.pickJ = -1;
		t.over = false;
		t.vote = 0;
		t.voters.clear();
	}

	static void returnToTable(Client c) {
		Table t = c.returnTo;
		int s = c.returnSeat;
		c.returnTo = null;
		if (!tables.contains(t) || !t.running || t.seats[s] != null || !c.name.equals(t.dropped[s])) {
			return;
		}
		t.dropped[s] = null;
		t.seats[s] = c;
		c.table = t;
		c.seat = s;
		c.watcher = false;
		c.ready = true;
		c.side = sideOfSeat(t, s);
		c.send(matchReply(t, c));
		byte[] back = packet(BACK_ONLINE, 28);
		putFixed(back, 8, c.name, 20);
		sendTable(t, back, c);
		c.send(state(1));
		c.send(state(3));
		c.send(fullState(t, c));
		log(c.name + " is back at table " + (t.no + 1) + " seat " + s);
	}

	// ---------------------------------------------------------------- the board

	static void board(Client c, int code, byte[] p) {
		Table t = c.table;
		if (t == null || !t.running || c.watcher) {
			return;
		}
		int side = sideOf(c);
		switch (code) {
		case LAYOUT: {
			if (t.phase != 2 || t.over) {
				return;
			}
			if (getInt(p, 8) != side) {
				log(c.name + " sent a layout for side " + getInt(p, 8) + ", its side is " + side);
			}
			int[][] layout = new int[17][17];
			byte[] real = packet(LAYOUT, 1168), hidden = packet(LAYOUT, 1168);
			putInt(real, 8, side);
			putInt(hidden, 8, side);
			for (int i = 0; i < 17; i++) {
				for (int j = 0; j < 17; j++) {
					int v = getInt(p, 12 + 4 * (i * 17 + j));
					if (t.board[i][j] / 100 == side && t.board[i][j] > 0) {
						t.board[i][j] = 0; // a layout sent again replaces the earlier one
					}
					if (v > side * 100 && v <= side * 100 + 12) {
						layout[i][j] = v;
						t.board[i][j] = v;
						putInt(real, 12 + 4 * (i * 17 + j), v);
						putInt(hidden, 12 + 4 * (i * 17 + j), side * 100 + 13);
					}
				}
			}
			t.layouts[side] = layout;
			for (Client x : t.seats) {
				if (x != null && x != c) {
					x.send(hidden);
				}
			}
			for (Client w : t.watchers) {
				w.send(real);
			}
			for (int s : sides(t)) {
				if (t.layouts[s] == null) {
					return;
				}
			}
			if (t.heldLayouts != null) { // the boards get the ended game's layouts before the next start
				showHeldLayouts(t);
			}
			t.phase = 1;
			t.turn = t.nextFirst;
			t.round = 0;
			byte[] go = packet(START_TURN, 12);
			putInt(go, 8, t.turn);
			sendTable(t, go, null);
			log("table " + (t.no + 1) + ": all layouts in, side " + t.turn + " moves first");
			return;
		}
		case PICK: {
			if (t.phase != 1 || t.over) {
				return;
			}
			// decoded the way every client decodes it: with the side to move
			int j = (getInt(p, 12) / 1997) ^ (t.turn + 197), i = (getInt(p, 16) / 1969) ^ (t.turn + 169);
			if (side != t.turn) {
				log(c.name + " (side " + side + ") chose a piece on side " + t.turn + "'s turn");
			}
			boolean own = onBoard(i, j) && t.board[i][j] > 0 && t.board[i][j] / 100 == side;
			t.pickI = own ? i : -1;
			t.pickJ = own ? j : -1;
			sendTable(t, p, null);
			return;
		}
		case MOVE:
			move(t, c, side, p);
			return;
		case SLOW:
			if (t.phase != 1 || t.over) {
				return;
			}
			sendTable(t, p, null);
			advance(t); // every client passes the turn on this notice
			return;
		case GIVE_UP: {
			if (t.phase != 1 || t.over) {
				return;
			}
			sendTable(t, p, null);
			// the clients act on it only when it comes from the side to move (side ^ round @8)
			if ((getInt(p, 8) ^ t.round) == t.turn && side == t.turn) {
				log("table " + (t.no + 1) + ": side " + side + " gives up");
				sideOut(t, side);
			}
			return;
		}
		case DRAW:
			if (t.phase == 1 && !t.over && t.vote == 0) {
				startVote(t, c, DRAW, p);
			}
			return;
		case DRAW | REPLY:
		case SETTINGS | REPLY:
			if (t.vote == (code & 0xFFFF) && t.voters.remove(c)) {
				t.voteYes &= getInt(p, 8) == 1;
				if (t.voters.isEmpty()) {
					finishVote(t);
				}
			}
			return;
		case SETTINGS:
			if (t.vote == 0) {
				t.voteValues[0] = getInt(p, 28) > 0 ? 1 : 0;
				t.voteValues[1] = getInt(p, 32) > 0 ? 1 : 0;
				t.voteValues[2] = getInt(p, 36);
				startVote(t, c, SETTINGS, p);
			}
			return;
		case TOTALS:
			if (t.over) {
				gameOver(t, p);
			}
			return;
		default:
			log("unhandled board code 0x" + Integer.toHexString(code) + " from " + c.label());
		}
	}

	static void move(Table t, Client c, int side, byte[] p) {
		int tj = getInt(p, 12), ti = getInt(p, 16);
		if (t.phase != 1 || t.over || t.pickI < 0 || !onBoard(ti, tj)) {
			log("move from " + c.name + " refused (no game, no piece chosen or off the board)");
			return;
		}
		int a = t.board[t.pickI][t.pickJ], ap = a % 100;
		int d = t.board[ti][tj], dp = d % 100, ds = d > 0 ? d / 100 : -1;
		if (a <= 0 || a / 100 != side || ap == 9 || ap == 11 || ap < 1 || ap > 12 || ds == side
				|| t.players == 4 && ds == (side + 2) % 4) {
			log("move from " + c.name + " refused (piece " + a + " onto " + d + ")");
			return;
		}
		int result;
		boolean flagTaken = false;
		if (d == 0) {
			result = 0;
		} else if (dp == 9) {
			result = 1;
			flagTaken = true;
		} else if (ap == 12 || dp == 12) {
			result = 3;
		} else if (dp == 11) {
			result = ap == 8 ? 1 : t.mineBlast ? 3 : 2;
		} else {
			int ar = ap == 10 ? 0 : ap, dr = dp == 10 ? 0 : dp; // lower is stronger: 司令 0, 军长 1 ... 工兵 8
			result = ar < dr ? 1 : ar == dr ? 3 : 2;
		}
		boolean defenderKing = dp == 10 && (result == 1 || result == 3);
		boolean attackerKing = ap == 10 && (result == 2 || result == 3);
		t.board[t.pickI][t.pickJ] = 0;
		t.board[ti][tj] = result == 0 || result == 1 ? a : result == 2 ? d : 0;
		int packed = 0;
		if (defenderKing) {
			t.defeated[ds] = true;
			packed |= flagCell(t, ds) << 16;
		}
		if (attackerKing) {
			t.defeated[side] = true;
			packed |= flagCell(t, side);
		}
		byte[] r = packet(MOVE | REPLY, 52);
		putInt(r, 8, side);
		putInt(r, 12, tj);
		putInt(r, 16, ti);
		putInt(r, 20, result);
		putInt(r, 24, ds);
		putInt(r, 28, side);
		putInt(r, 32, defenderKing ? 1 : 0);
		putInt(r, 36, attackerKing ? 1 : 0);
		putInt(r, 40, flagTaken ? 5 : 0);
		putInt(r, 44, packed);
		putInt(r, 48, 0); // no path
		sendTable(t, r, null);
		t.pickI = t.pickJ = -1;
		if (flagTaken) {
			log("table " + (t.no + 1) + ": side " + side + " took side " + ds + "'s flag");
			t.turn = side; // the clients pass the turn on from the mover
			sideOut(t, ds);
		} else {
			advance(t);
		}
	}

	/** A side is out (flag taken or gave up); t.turn is the side whose turn it was. */
	static void sideOut(Table t, int out) {
		t.finished[out] = true;
		for (int[] row : t.board) {
			for (int j = 0; j < 17; j++) {
				if (row[j] > 0 && row[j] / 100 == out) {
					row[j] = 0;
				}
			}
		}
		if (t.players == 2 || t.finished[(out + 2) % 4]) {
			t.over = true; // the clients send their totals now; the next game starts with this side
			t.nextFirst = t.players == 4 ? (t.turn + 1) % 4 : 2 - t.turn;
			log("table " + (t.no + 1) + ": game over");
		} else {
			advance(t);
		}
	}

	static void advance(Table t) {
		for (int k = 0; k < 4; k++) {
			t.turn = t.players == 4 ? (t.turn + 1) % 4 : 2 - t.turn;
			if (!t.finished[t.turn]) {
				break;
			}
		}
		t.round++;
		t.pickI = t.pickJ = -1;
	}

	static int flagCell(Table t, int side) {
		for (int i = 0; i < 17; i++) {
			for (int j = 0; j < 17; j++) {
				if (t.board[i][j] == side * 100 + 9) {
					return j * 256 + i; // low byte = the first index
				}
			}
		}
		return 0;
	}

	static void startVote(Table t, Client asker, int kind, byte[] p) {
		t.vote = kind;
		t.voteYes = true;
		t.voters.clear();
		for (Client x : t.seats) {
			if (x != null && x != asker) {
				t.voters.add(x);
				x.send(p);
			}
		}
		if (t.voters.isEmpty()) {
			finishVote(t);
		}
	}

	static void finishVote(Table t) {
		byte[] r = packet(t.vote | REPLY, t.vote == SETTINGS ? 24 : 12);
		putInt(r, 8, t.voteYes ? 1 : 0);
		if (t.vote == SETTINGS && t.voteYes) {
			t.bombFly = t.voteValues[0] == 1;
			t.mineBlast = t.voteValues[1] == 1;
			t.seconds = t.voteValues[2];
			putInt(r, 12, t.voteValues[0]);
			putInt(r, 16, t.voteValues[1]);
			putInt(r, 20, t.voteValues[2]);
		}
		if (t.vote == DRAW && t.voteYes) {
			t.over = true;
			t.nextFirst = t.turn;
			log("table " + (t.no + 1) + ": draw agreed");
		}
		t.vote = 0;
		sendTable(t, r, null);
	}

	static void gameOver(Table t, byte[] p) {
		int[] sides = sides(t);
		for (int s = 0; s < 4; s++) {
			t.totals[s] = getInt(p, 8 + 4 * s);
		}
		for (int s : sides) {
			int delta = (getInt(p, 24 + 4 * s) ^ 0xEB) - 326;
			Account a = accountAtSide(t, s);
			if (a != null) {
				a.score += delta;
				if (delta > 0) {
					a.wins++;
				} else if (delta < 0) {
					a.losses++;
				} else {
					a.draws++;
				}
			}
		}
		int next = getInt(p, 40);
		for (int s : sides) {
			t.nextFirst = s == next ? next : t.nextFirst;
		}
		byte[] r = packet(TOTALS | REPLY, 1168);
		for (int s : sides) {
			for (int i = 0; i < 17; i++) {
				for (int j = 0; j < 17; j++) {
					if (t.layouts[s] != null && t.layouts[s][i][j] > 0) {
						putInt(r, 12 + 4 * (i * 17 + j), t.layouts[s][i][j]);
					}
				}
			}
		}
		newGame(t);
		log("table " + (t.no + 1) + ": back to laying out (side " + t.nextFirst + " first)");
		t.heldLayouts = r;
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(RESULT_MS);
			} catch (InterruptedException ex) {
				return;
			}
			synchronized (LOCK) {
				if (t.heldLayouts == r) { // not sent yet, and the table has not broken up
					showHeldLayouts(t);
				}
			}
		}, "layouts");
		later.setDaemon(true);
		later.start();
	}

	static void showHeldLayouts(Table t) {
		sendTable(t, t.heldLayouts, null);
		t.heldLayouts = null;
		log("table " + (t.no + 1) + ": layouts shown");
	}

	static byte[] fullState(Table t, Client viewer) {
		byte[] r = packet(FULL_STATE, 104 + 4 * 289);
		putInt(r, 8, t.turn);
		putInt(r, 12, t.round);
		for (int s = 0; s < 4; s++) {
			putInt(r, 16 + 4 * s, t.totals[s]);
			putInt(r, 72 + 4 * s, t.defeated[s] ? 1 : 0);
			putInt(r, 88 + 4 * s, t.finished[s] ? 1 : 0);
		}
		putInt(r, 32, t.phase);
		putInt(r, 36, -1);
		putInt(r, 40, -1);
		putInt(r, 44, t.bombFly ? 1 : 0);
		putInt(r, 48, t.mineBlast ? 1 : 0);
		putInt(r, 52, t.seconds);
		int mine = viewer.watcher ? -1 : sideOf(viewer);
		for (int i = 0; i < 17; i++) {
			for (int j = 0; j < 17; j++) {
				int v = t.board[i][j];
				if (v > 0 && mine >= 0 && v / 100 != mine) {
					v = v / 100 * 100 + 13;
				}
				putInt(r, 104 + 4 * (i * 17 + j), v ^ t.turn);
			}
		}
		return r;
	}

	static int[] sides(Table t) {
		return t.players == 2 ? new int[] { 0, 2 } : new int[] { 0, 1, 2, 3 };
	}

	static int sideOfSeat(Table t, int seat) {
		return t.players == 2 ? seat & 2 : seat;
	}

	static int sideOf(Client c) {
		return c.side >= 0 && c.side < 4 ? c.side : sideOfSeat(c.table, c.seat);
	}

	static Account accountAtSide(Table t, int side) {
		for (int s = 0; s < 4; s++) {
			if (sideOfSeat(t, s) == side) {
				if (t.seats[s] != null) {
					return t.seats[s].account;
				}
				if (t.dropped[s] != null) {
					return accounts.get(t.dropped[s]);
				}
			}
		}
		return null;
	}

	static boolean onBoard(int i, int j) {
		return i >= 0 && i < 17 && j >= 0 && j < 17;
	}

	// ---------------------------------------------------------------- building packets

	static byte[] matchReply(Table t, Client c) {
		List<Object[]> recs = new ArrayList<>(); // {account, seat, ready, watcher}
		for (int s = 0; s < 4; s++) {
			if (t.seats[s] != null) {
				recs.add(new Object[] { t.seats[s].account, s, t.seats[s].ready, false });
			} else if (t.dropped[s] != null) {
				recs.add(new Object[] { accounts.get(t.dropped[s]), s, true, false });
			}
		}
		for (Client w : t.watchers) {
			recs.add(new Object[] { w.account, w.seat, false, true });
		}
		byte[] name = u16("测试桌" + (t.no + 1));
		int at = 28 + name.length;
		byte[] r = packet(MATCH | REPLY, at + 156 * recs.size());
		putInt(r, 8, 1);
		putShort(r, 12, 28);
		putShort(r, 14, name.length);
		putShort(r, 16, 4);
		putShort(r, 18, at);
		putShort(r, 20, recs.size());
		putShort(r, 22, t.no);
		putShort(r, 24, c.seat);
		putShort(r, 26, (t.running ? 1 : 0) | (c.watcher ? 2 : 0));
		System.arraycopy(name, 0, r, 28, name.length);
		for (Object[] x : recs) {
			putRecord(r, at, (Account) x[0], (Integer) x[1], (Boolean) x[2], (Boolean) x[3]);
			at += 156;
		}
		return r;
	}

	static void putRecord(byte[] r, int o, Account a, int seat, boolean ready, boolean watcher) {
		putFixed(r, o, a.name, 39); // C name
		putFixed(r, o + 40, a.name, 39); // C nickname; the title (32 bytes at o + 80) stays empty
		putInt(r, o + 112, a.name.hashCode() & 1); // avatar
		putInt(r, o + 116, a.score);
		putInt(r, o + 120, a.wins);
		putInt(r, o + 124, a.losses);
		putInt(r, o + 128, a.draws);
		putInt(r, o + 132, a.escapes);
		putInt(r, o + 140, ready ? 3 : 0);
		r[o + 150] = (byte) seat;
		r[o + 151] = 0; // role
		r[o + 153] = (byte) (watcher ? 3 : 1);
	}

	static byte[] matchError(int error) {
		byte[] r = packet(MATCH | REPLY, 16);
		putInt(r, 8, error);
		return r;
	}

	static byte[] state(int state) {
		byte[] r = packet(STATE, 16);
		putInt(r, 8, 1);
		putInt(r, 12, state);
		return r;
	}

	static byte[] nameMessage(int code, String name) {
		byte[] r = packet(code, 52);
		putInt(r, 8, 1);
		byte[] n = u16(name);
		System.arraycopy(n, 0, r, 12, Math.min(n.length, 40));
		return r;
	}

	static void sendTable(Table t, byte[] p, Client except) {
		for (Client x : t.seats) {
			if (x != null && x != except) {
				x.send(p);
			}
		}
		for (Client w : t.watchers) {
			if (w != except) {
				w.send(p);
			}
		}
	}

	static byte[] packet(int code, int size) {
		byte[] p = new byte[size];
		putInt(p, 0, code);
		putInt(p, 4, size - 8);
		return p;
	}

	static void putInt(byte[] p, int off, int v) {
		p[off] = (byte) (v >>> 24);
		p[off + 1] = (byte) (v >>> 16);
		p[off + 2] = (byte) (v >>> 8);
		p[off + 3] = (byte) v;
	}

	static void putShort(byte[] p, int off, int v) {
		p[off] = (byte) (v >>> 8);
		p[off + 1] = (byte) v;
	}

	static int getInt(byte[] p, int off) {
		if (off < 0 || off + 4 > p.length) {
			return 0;
		}
		return (p[off] & 0xFF) << 24 | (p[off + 1] & 0xFF) << 16 | (p[off + 2] & 0xFF) << 8 | p[off + 3] & 0xFF;
	}

	static int getShort(byte[] p, int off) {
		if (off < 0 || off + 2 > p.length) {
			return 0;
		}
		return (short) ((p[off] & 0xFF) << 8 | p[off + 1] & 0xFF);
	}

	static byte[] u16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static String readU16(byte[] p, int off, int len) {
		StringBuilder b = new StringBuilder();
		for (int k = off; k + 1 < off + len && k + 1 < p.length; k += 2) {
			char ch = (char) (p[k] & 0xFF | (p[k + 1] & 0xFF) << 8);
			if (ch == 0) {
				break;
			}
			b.append(ch);
		}
		return b.toString();
	}

	/** C string bytes as the client reads them: ASCII as is, other chars as two bytes of its code ranges. */
	static byte[] cbytes(String s) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (char ch : s.toCharArray()) {
			if (ch < 0x80) {
				out.write(ch);
				continue;
			}
			int code = 0xDFF0; // outside every range: the client shows a box
			for (int[] r : CODE_RANGES) {
				if (ch + r[2] >= r[0] && ch + r[2] <= r[1]) {
					code = ch + r[2];
					break;
				}
			}
			out.write(code >> 8);
			out.write(code & 0xFF);
		}
		return out.toByteArray();
	}

	/** NUL-ended C string bytes. */
	static byte[] cz(String s) {
		byte[] b = cbytes(s);
		return Arrays.copyOf(b, b.length + 1);
	}

	/** A C string in a fixed field of max bytes, zero padded. */
	static void putFixed(byte[] p, int off, String s, int max) {
		byte[] b = cbytes(s);
		System.arraycopy(b, 0, p, off, Math.min(b.length, max));
	}

	static void log(String s) {
		System.out.println(s);
	}
}
