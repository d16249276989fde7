package com.rearcam.receive;

import java.io.ByteArrayOutputStream;

/**
 * Puts the camera's video datagrams back together into one JPEG. Each datagram has a 20-byte
 * header, numbers low byte first: [4..5] datagram length, [7..8] width, [9..10] height, [11..12]
 * frame number, [13..14] fragment index, [15..16] fragment count, [18] 0 live frame or 1 snapshot;
 * the JPEG bytes follow.
 */
public class PacketUtilities {
	public static final int HEADER_LENGTH = 20;

	private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream(64 * 1024);
	private int mFrameNumber = -1;
	/** The fragment index expected next, or -1 while no frame is being put together. */
	private int mNextIndex = -1;

	private static int u16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}

	/**
	 * Returns a copy of the whole picture when the last fragment of a frame arrives and every
	 * fragment came, else null. A missing fragment or a new frame number drops the unfinished
	 * frame.
	 */
	public byte[] setPacket(byte[] data, int length) {
		if (length < HEADER_LENGTH)
			return null;
		int frameNumber = u16(data, 11);
		int index = u16(data, 13);
		int count = u16(data, 15);
		if (index == 0) {
			mFrame.reset();
			mFrameNumber = frameNumber;
			mNextIndex = 0;
		} else if (frameNumber != mFrameNumber || index != mNextIndex) {
			mNextIndex = -1;
			return null;
		}
		mFrame.write(data, HEADER_LENGTH, length - HEADER_LENGTH);
		mNextIndex++;
		if (mNextIndex < count)
			return null;
		mNextIndex = -1;
		return mFrame.toByteArray();
	}
}
