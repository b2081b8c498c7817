/*
 * connect() has to run before SendCmdPacket has a stream to write to. The worker drops packets
 * sent before the connection exists. The single-thread executor runs sends in call order, after
 * the connect task. close() sets m_bClosed and closes the socket under the object lock. Closing
 * the socket ends the reader's blocking read with an exception, and the lock stops a late connect
 * from publishing a socket after close.
 */
package cn.im.net;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * TCP connection to the C2S server. Each packet in both directions is one frame: a 4-byte
 * big-endian length N, then the N bytes of the packet's UTF-8 text form (CmdPacket.toString()).
 * Connecting and sending run on one worker thread, reading on its own thread; every IC2SNotify
 * call is posted to the main thread. After close() nothing more is notified.
 */
public class EMMTC2SRouter {
	private IC2SNotify m_notify;
	private String m_szHost;
	private int m_nPort;
	private Socket m_socket;
	private DataOutputStream m_out;
	/**
	 * It is volatile because the main thread, the worker and the reader all read it without the
	 * lock.
	 */
	private volatile boolean m_bClosed = false;
	private Handler m_handler;
	private ExecutorService m_executor;

	public EMMTC2SRouter(IC2SNotify notify, String szHost, int nPort) {
		m_notify = notify;
		m_szHost = szHost;
		m_nPort = nPort;
		m_handler = new Handler(Looper.getMainLooper());
		// The thread is a daemon so it does not keep the process alive. With one thread, frames
		// are written one at a time and never interleave.
		m_executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "C2SSend");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * 在工作线程连接服务器，成功后启动读线程
	 */
	public void connect() {
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Socket socket = new Socket();
					socket.connect(new InetSocketAddress(m_szHost, m_nPort));
					// This lock is shared with close(). Either close sees m_socket and closes it,
					// or this block sees m_bClosed and closes the new socket itself.
					synchronized (EMMTC2SRouter.this) {
						if (m_bClosed) {
							socket.close();
							return;
						}
						m_socket = socket;
						m_out = new DataOutputStream(socket.getOutputStream());
					}
					final DataInputStream in = new DataInputStream(socket.getInputStream());
					// The connect event is posted before the reader starts, and both use the same
					// main-thread Handler, so OnC2SConnect arrives before any packet.
					PostConnect();
					Thread reader = new Thread(new Runnable() {
						@Override
						public void run() {
							ReadLoop(in);
						}
					}, "C2SRead");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					e.printStackTrace();
					PostConnectError();
				}
			}
		});
	}

	public void SendCmdPacket(CmdPacket OutCmdPacket) {
		if (m_bClosed)
			return;
		// The packet is turned into bytes on the caller's thread, so later changes to the packet
		// object do not change what is sent.
		final byte[] data = OutCmdPacket.toString().getBytes(StandardCharsets.UTF_8);
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				DataOutputStream out;
				// The stream is copied under the lock because close() may set it to null at any
				// time.
				synchronized (EMMTC2SRouter.this) {
					out = m_out;
				}
				// 未连接上时丢弃
				if (out == null || m_bClosed)
					return;
				try {
					// A 50-byte text goes out as the bytes 00 00 00 32 followed by the 50 bytes.
					out.writeInt(data.length);
					out.write(data);
					out.flush();
				} catch (IOException e) {
					// 读线程会发现断开并通知
					e.printStackTrace();
				}
			}
		});
	}

	public void close() {
		m_bClosed = true;
		synchronized (this) {
			if (m_socket != null) {
				try {
					m_socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_socket = null;
				m_out = null;
			}
		}
		// shutdown lets tasks already queued still run, but each one returns at its m_bClosed
		// check.
		m_executor.shutdown();
	}

	private void ReadLoop(DataInputStream in) {
		try {
			// The loop ends only by an exception. After close(), the socket close makes readInt
			// throw, and the posted error is then dropped by the m_bClosed check.
			while (!m_bClosed) {
				int nLength = in.readInt();
				byte[] data = new byte[nLength];
				// readFully blocks until the whole frame arrives. If the stream ends midway it
				// throws EOFException, which is reported as a connection error.
				in.readFully(data);
				final CmdPacket InCmdPacket = new CmdPacket();
				InCmdPacket.SetString(new String(data, StandardCharsets.UTF_8));
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// m_bClosed is checked again at delivery, because close() can run between
						// the post and its execution on the main thread.
						if (!m_bClosed)
							m_notify.OnC2SReceivedPacket(InCmdPacket);
					}
				});
			}
		} catch (IOException e) {
			PostConnectError();
		}
	}

	private void PostConnect() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				// 协议没有版本信息
				if (!m_bClosed)
					m_notify.OnC2SConnect("");
			}
		});
	}

	private void PostConnectError() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!m_bClosed)
					m_notify.OnC2SConnectError();
			}
		});
	}
}
