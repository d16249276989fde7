/*
 * A stand-in for the Wi-Fi rear camera, for runs and tests on this machine: the camera is a device
 * that this machine lacks. It plays the camera's side of the UDP protocol that the app's threads
 * speak, on a host of loopback (the app's rearcam.host):
 *   50025 heartbeats: the sender's address and its video and audio ports (bytes 11..14);
 *   video frames, JPEGs made with java.awt, about 10 a second while heartbeats come, in the
 *     datagram layout that com.rearcam.receive.PacketUtilities reads;
 *   sound, a tone as 16-bit samples, high byte first, 8000 a second, to the audio port;
 *   50035 TWC commands, answered with its firmware version;
 *   50036 snapshot commands: the next picture goes out as a snapshot frame of the commanded size;
 *   50007 talk-back sound, counted.
 * Run: java stubs/StandInCamera.java [host] [firmware a.b.c]
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class StandInCamera {
	public static final int HB_PORT = 50025, TWC_PORT = 50035, SNAPSHOT_PORT = 50036, TALK_PORT = 50007;
	public static final int WIDTH = 640, HEIGHT = 480;
	static final int VIDEO_HEADER = 20, MAX_DATAGRAM = 2048, AUDIO_HEADER = 16, AUDIO_BYTES = 512;

	private final InetAddress host;
	private final int[] firmware;
	private final List<DatagramSocket> sockets = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();
	private volatile boolean running, paused;
	private volatile InetAddress appAddress;
	private volatile int videoPort, audioPort;
	private volatile long lastHeartbeat;
	private volatile int snapshotWidth, snapshotHeight;
	private int frameNumber;
	/** Every talk-back datagram received, as it came. */
	public final List<byte[]> talkBack = new ArrayList<>();
	private long talkBackBytes;

	public StandInCamera(String host, int[] firmware) throws IOException {
		this.host = InetAddress.getByName(host);
		this.firmware = firmware;
	}

	/** Binds the camera's ports and starts answering. */
	public StandInCamera start() throws IOException {
		running = true;
		DatagramSocket hb = bind(HB_PORT), twc = bind(TWC_PORT), snap = bind(SNAPSHOT_PORT), talk = bind(TALK_PORT);
		DatagramSocket out = bind(0);
		loop("heartbeat", () -> receive(hb, p -> {
			if (p.getLength() < 15)
				return;
			byte[] d = p.getData();
			appAddress = p.getAddress();
			videoPort = u16(d, 11);
			audioPort = u16(d, 13);
			if (System.currentTimeMillis() - lastHeartbeat > 2000)
				log("heartbeat from " + appAddress.getHostAddress() + ", video port " + videoPort + ", audio port " + audioPort);
			lastHeartbeat = System.currentTimeMillis();
		}));
		loop("twc", () -> receive(twc, p -> {
			byte[] d = p.getData();
			if (p.getLength() < 8 || d[6] != 0x40 || d[7] != 0x33)
				return;
			byte[] reply = header(8 + 6, 0x40, 0x33);
			System.arraycopy(d, 8, reply, 8, Math.min(3, p.getLength() - 8));
			for (int i = 0; i < 3; i++)
				reply[11 + i] = (byte) firmware[i];
			send(twc, reply, p.getAddress(), p.getPort());
			log("TWC command answered with firmware " + firmware[0] + "." + firmware[1] + "." + firmware[2]);
		}));
		loop("snapshot", () -> receive(snap, p -> {
			byte[] d = p.getData();
			if (p.getLength() >= 13 && d[12] == 1) {
				snapshotWidth = u16(d, 8);
				snapshotHeight = u16(d, 10);
				log("snapshot command " + snapshotWidth + "x" + snapshotHeight);
			}
		}));
		loop("talk-back", () -> receive(talk, p -> {
			synchronized (talkBack) {
				talkBack.add(Arrays.copyOf(p.getData(), p.getLength()));
				talkBackBytes += p.getLength() - AUDIO_HEADER;
				if (talkBack.size() % 50 == 1)
					log("talk-back: " + talkBackBytes + " sound bytes received");
			}
		}));
		loop("video", () -> {
			if (streaming())
				sendFrame(out);
			sleep(100);
		});
		loop("sound", () -> {
			if (streaming())
				sendSound(out);
			sleep(1000 * AUDIO_BYTES / 2 / 8000);
		});
		log("camera on " + host.getHostAddress());
		return this;
	}

	/** While paused, the camera sends neither pictures nor sound. */
	public void pause() {
		paused = true;
		log("paused");
	}

	public void resume() {
		paused = false;
		log("resumed");
	}

	public void stop() {
		running = false;
		for (DatagramSocket s : sockets)
			s.close();
		for (Thread t : threads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean streaming() {
		return !paused && appAddress != null && System.currentTimeMillis() - lastHeartbeat < 2000;
	}

	/** The picture of one frame: left half red, right half blue, a white bar that moves down. */
	static BufferedImage picture(int width, int height, int frame) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, width / 2, height);
		g.setColor(Color.BLUE);
		g.fillRect(width / 2, 0, width - width / 2, height);
		g.setColor(Color.WHITE);
		g.fillRect(0, height / 2 + (frame * 4) % (height / 2 - 8), width, 8);
		g.dispose();
		return image;
	}

	private void sendFrame(DatagramSocket out) throws IOException {
		int width = WIDTH, height = HEIGHT, kind = 0;
		if (snapshotWidth > 0) {
			width = snapshotWidth;
			height = snapshotHeight;
			kind = 1;
			snapshotWidth = 0;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(picture(width, height, frameNumber), "jpg", jpeg);
		byte[] data = jpeg.toByteArray();
		int chunk = MAX_DATAGRAM - VIDEO_HEADER, count = (data.length + chunk - 1) / chunk;
		for (int i = 0; i < count; i++) {
			int n = Math.min(chunk, data.length - i * chunk);
			byte[] d = header(VIDEO_HEADER + n, 0x40, 0);
			put16(d, 7, width);
			put16(d, 9, height);
			put16(d, 11, frameNumber);
			put16(d, 13, i);
			put16(d, 15, count);
			d[18] = (byte) kind;
			System.arraycopy(data, i * chunk, d, VIDEO_HEADER, n);
			send(out, d, appAddress, videoPort);
		}
		if (kind == 1)
			log("snapshot sent, " + width + "x" + height);
		frameNumber = (frameNumber + 1) & 0xFFFF;
	}

	private int sample;

	/** 512 bytes of a 500 Hz tone, high byte first. */
	private void sendSound(DatagramSocket out) throws IOException {
		byte[] d = header(AUDIO_HEADER + AUDIO_BYTES, 0x40, 0);
		for (int i = AUDIO_HEADER; i < d.length; i += 2, sample++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000));
			d[i] = (byte) (s >> 8);
			d[i + 1] = (byte) s;
		}
		send(out, d, appAddress, audioPort);
	}

	private static byte[] header(int length, int mode, int kind) {
		byte[] d = new byte[length];
		d[1] = 0x0f;
		put16(d, 4, length);
		d[6] = (byte) mode;
		d[7] = (byte) kind;
		return d;
	}

	static int u16(byte[] d, int at) {
		return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8;
	}

	static void put16(byte[] d, int at, int value) {
		d[at] = (byte) value;
		d[at + 1] = (byte) (value >> 8);
	}

	private DatagramSocket bind(int port) throws SocketException {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
		sockets.add(s);
		return s;
	}

	private void send(DatagramSocket s, byte[] d, InetAddress to, int port) throws IOException {
		if (port > 0)
			s.send(new DatagramPacket(d, d.length, to, port));
	}

	interface Step {
		void run() throws IOException;
	}

	interface Handler {
		void handle(DatagramPacket p) throws IOException;
	}

	private void receive(DatagramSocket s, Handler handler) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s.receive(p);
		handler.handle(p);
	}

	private void loop(String name, Step step) {
		Thread t = new Thread(() -> {
			while (running) {
				try {
					step.run();
				} catch (IOException e) {
					if (running)
						log(name + ": " + e);
				}
			}
		}, "stand-in " + name);
		t.setDaemon(true);
		threads.add(t);
		t.start();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void log(String line) {
		System.out.println("[camera] " + line);
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : System.getProperty("rearcam.host", "127.0.0.1");
		String[] fw = (args.length > 1 ? args[1] : "1.2.3").split("\\.");
		new StandInCamera(host, new int[] {Integer.parseInt(fw[0]), Integer.parseInt(fw[1]), Integer.parseInt(fw[2])}).start();
		Thread.currentThread().join();
	}
}
