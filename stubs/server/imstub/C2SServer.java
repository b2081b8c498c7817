package imstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's C2S IM server (TCP). Each packet is framed as a 4-byte big-endian length
 * and that many bytes of the packet's UTF-8 text form, both directions. A new connection is greeted
 * with LOGIN ret=1; a client's LOGIN (attr ssid) is answered with ret 0 (ssid registered by
 * user/login or user/updateData), 4 (ssid sent with a wrong password) or 3 (unknown ssid). MESSAGE
 * from a logged-in connection is relayed at once to the recipient if connected, else kept as a leave
 * word; every message is kept as history. State lives in ImServer and is guarded by its lock.
 */
final class C2SServer {
	private final ImServer m_server;
	private final ServerSocket m_serverSocket;
	/** user id -> its current connection (the latest LOGIN wins) */
	private final Map<Long, Conn> m_mapOnline = new HashMap<Long, Conn>();

	C2SServer(ImServer server, int nPort) throws IOException {
		m_server = server;
		m_serverSocket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::AcceptLoop, "imstub-c2s-accept");
		thread.setDaemon(true);
		thread.start();
	}

	private void AcceptLoop() {
		while (true) {
			Socket socket;
			try {
				socket = m_serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			try {
				Conn conn = new Conn(socket);
				Thread thread = new Thread(conn::Run, "imstub-c2s-conn");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
			}
		}
	}

	private void OnPacket(Conn conn, Packet packet) {
		if (!"XNS_IM".equals(packet.m_strXns)) {
			return;
		}
		if ("LOGIN".equals(packet.m_strCmd)) {
			OnLogin(conn, packet);
		} else if ("MESSAGE".equals(packet.m_strCmd)) {
			OnMessage(conn, packet);
		}
	}

	private void OnLogin(Conn conn, Packet packet) {
		String szSsid = packet.Get("ssid");
		int nRet;
		long ulUserID = 0;
		synchronized (m_server) {
			Long userID = szSsid == null ? null : m_server.m_mapSession.get(szSsid);
			if (userID != null) {
				nRet = 0;
				ulUserID = userID;
				if (conn.m_ulUserID != 0 && m_mapOnline.get(conn.m_ulUserID) == conn) {
					m_mapOnline.remove(conn.m_ulUserID);
				}
				conn.m_ulUserID = ulUserID;
				m_mapOnline.put(ulUserID, conn);
			} else if (szSsid != null && m_server.m_setBadSsid.contains(szSsid)) {
				nRet = 4;
			} else {
				nRet = 3;
			}
		}
		conn.Send(new Packet("LOGIN", 0, ulUserID).Put("ret", nRet));
	}

	private void OnMessage(Conn conn, Packet packet) {
		synchronized (m_server) {
			if (conn.m_ulUserID == 0) {
				return;
			}
			long ulFromUID = packet.m_ulFromUID != 0 ? packet.m_ulFromUID : conn.m_ulUserID;
			ImServer.Msg msg = new ImServer.Msg();
			msg.m_ulFromUID = ulFromUID;
			msg.m_ulToUID = packet.m_ulToUID;
			msg.m_ulTime = ImServer.Now();
			msg.m_szUID = UUID.randomUUID().toString().replace("-", "");
			msg.m_mapAttrib.putAll(packet.m_mapAttrib);
			msg.m_mapAttrib.put("time", String.valueOf(msg.m_ulTime));
			msg.m_mapAttrib.put("uid", msg.m_szUID);
			if (packet.GetUL("data") != 0) {
				msg.m_mapAttrib.put("resourceid", String.valueOf(packet.GetUL("data")));
			}
			if (msg.m_mapAttrib.get("msg") == null) {
				msg.m_mapAttrib.put("msg", "");
			}
			m_server.m_listMsg.add(msg);

			// 在线直接转发, 否则作为留言保存
			Conn target = m_mapOnline.get(msg.m_ulToUID);
			msg.m_bLeaveWord = target == null || !target.Send(msg.ToPacket("MESSAGE"));
		}
	}

	private final class Conn {
		final Socket m_socket;
		final DataOutputStream m_out;
		long m_ulUserID;

		Conn(Socket socket) throws IOException {
			m_socket = socket;
			m_out = new DataOutputStream(socket.getOutputStream());
		}

		void Run() {
			try {
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				Send(new Packet("LOGIN").Put("ret", 1));
				while (true) {
					int nLength = in.readInt();
					byte[] data = new byte[nLength];
					in.readFully(data);
					Packet packet;
					try {
						packet = Packet.Parse(new String(data, StandardCharsets.UTF_8));
					} catch (Exception e) {
						System.out.println("C2S: bad packet dropped: " + e.getMessage());
						continue;
					}
					OnPacket(this, packet);
				}
			} catch (IOException e) {
				// connection closed
			} finally {
				Close();
			}
		}

		/** Writes one framed packet; false when the connection is gone. */
		boolean Send(Packet packet) {
			byte[] data = packet.ToXml().getBytes(StandardCharsets.UTF_8);
			try {
				synchronized (m_out) {
					m_out.writeInt(data.length);
					m_out.write(data);
					m_out.flush();
				}
				return true;
			} catch (IOException e) {
				Close();
				return false;
			}
		}

		void Close() {
			try {
				m_socket.close();
			} catch (IOException e) {
			}
			synchronized (m_server) {
				if (m_ulUserID != 0 && m_mapOnline.get(m_ulUserID) == this) {
					m_mapOnline.remove(m_ulUserID);
				}
			}
		}
	}
}
