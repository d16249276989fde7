/*
 * Builds datagrams by hand in the camera's header layout and feeds them to
 * PacketUtilities.setPacket one at a time, checking that a frame comes back only with its last
 * fragment and that a gap or a change of frame number drops it.
 */
package com.rearcam.receive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {
	/** A video datagram in the camera's layout, carrying payload. */
	static byte[] datagram(int frame, int index, int count, byte... payload) {
		byte[] d = new byte[PacketUtilities.HEADER_LENGTH + payload.length];
		d[1] = 0x0f;
		d[4] = (byte) d.length;
		d[6] = 0x40;
		d[7] = (byte) 0x80;
		d[8] = 0x02;
		// The frame number is stored low byte first at [11..12], so 300 becomes 0x2C then 0x01;
		// index and count set only their low byte, which covers values under 256.
		d[11] = (byte) frame;
		d[12] = (byte) (frame >> 8);
		d[13] = (byte) index;
		d[15] = (byte) count;
		System.arraycopy(payload, 0, d, PacketUtilities.HEADER_LENGTH, payload.length);
		return d;
	}

	private static byte[] feed(PacketUtilities pu, byte[] d) {
		// The datagram sits at the start of a larger buffer, as a receive buffer would, so
		// setPacket has to go by the length argument and not by the array's length.
		byte[] padded = new byte[2048];
		System.arraycopy(d, 0, padded, 0, d.length);
		return pu.setPacket(padded, d.length);
	}

	@Test
	public void wholeFrameIsReturnedOnItsLastFragment() {
		PacketUtilities pu = new PacketUtilities();
		assertNull(feed(pu, datagram(300, 0, 3, (byte) 1, (byte) 2)));
		assertNull(feed(pu, datagram(300, 1, 3, (byte) 3)));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, feed(pu, datagram(300, 2, 3, (byte) 4, (byte) 5)));
		// the next frame starts afresh
		assertArrayEquals(new byte[] {9}, feed(pu, datagram(301, 0, 1, (byte) 9)));
	}

	@Test
	public void lostFragmentDropsTheFrame() {
		PacketUtilities pu = new PacketUtilities();
		feed(pu, datagram(7, 0, 3, (byte) 1));
		// Index 2 arrives while 1 is expected, so the frame is dropped and the expected index
		// becomes -1; index 3 then fails too, until an index 0 starts a new frame.
		assertNull(feed(pu, datagram(7, 2, 3, (byte) 3)));
		// what follows a gap in the same frame is dropped too
		assertNull(feed(pu, datagram(7, 3, 3, (byte) 4)));
		assertNull(feed(pu, datagram(8, 0, 2, (byte) 5)));
		assertArrayEquals(new byte[] {5, 6}, feed(pu, datagram(8, 1, 2, (byte) 6)));
	}

	@Test
	public void newFrameNumberDropsTheUnfinishedFrame() {
		PacketUtilities pu = new PacketUtilities();
		feed(pu, datagram(1, 0, 2, (byte) 1));
		// Frame 2's fragment 1 does not match frame 1 in progress, so frame 1 is abandoned, and
		// its own fragment 1 afterwards is refused as well.
		assertNull(feed(pu, datagram(2, 1, 2, (byte) 2)));
		assertNull(feed(pu, datagram(1, 1, 2, (byte) 3)));
	}
}
