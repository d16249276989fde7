/*
 * Checks the sound in both directions. The camera's tone is played only while the sound button is
 * on, and it is released when the screen pauses. Talk-back sends every microphone sample to the
 * camera in order and then gives the microphone back. Played bytes are caught through a
 * ShadowAudioTrack listener; talk-back datagrams are read from the camera's talkBack list.
 */
package com.taldenia.rearcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SoundTest extends CameraTest {
	/**
	 * This buffer collects every byte any shadowed AudioTrack writes. Its own lock is needed
	 * because the app's audio thread writes while the test reads.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	public SoundTest(String pkg) {
		super(pkg);
		// JUnit builds a fresh instance for each test, so each test adds its own listener and the
		// @After method removes it, keeping one test's bytes out of the next.
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void removeListener() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Drops the microphone source that the talk-back test installs.
		ShadowAudioRecord.clearSource();
	}

	private int playedBytes() {
		synchronized (played) {
			return played.size();
		}
	}

	/** The value of o's field that holds a type, found by the field's name or type. */
	private static Object field(Object o, String name, Class<?> type) throws IllegalAccessException {
		// Only the runtime class's own declared fields are searched, and the first match wins. A
		// null name or type matches by the other alone, and no match throws an AssertionError
		// carrying the name.
		for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
			if (f.getName().equals(name) || f.getType() == type) {
				f.setAccessible(true);
				return f.get(o);
			}
		}
		throw new AssertionError(name);
	}

	private int drawable(int id) {
		// Gives the resource id the button's image was made from, which shows whether the icon
		// switched.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits a while and tells whether the count stayed the same. */
	private static boolean staysAt(java.util.function.IntSupplier count) {
		int before = count.getAsInt();
		Phone.idleUntil(() -> false, 1000);
		return count.getAsInt() == before;
	}

	@Test
	public void soundPlaysOnlyWhileSwitchedOn() throws Exception {
		waitForFrames();
		// The sound starts switched off, and nothing is played while it is.
		assertEquals(R.drawable.ic_sound_mute_land, drawable(R.id.live_sound));
		Phone.idleUntil(() -> false, 500);
		assertEquals(0, playedBytes());

		main.findViewById(R.id.live_sound).performClick();
		assertEquals(R.drawable.ic_sound_enable_land, drawable(R.id.live_sound));
		assertTrue(Phone.idleUntil(() -> playedBytes() >= 4096, 5000));
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		int loudest = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Each byte pair is decoded low byte first as signed 16-bit: bytes 0x40, 0x1F give
			// 0x1F40 = 8000. An odd trailing byte is skipped.
			int sample = (short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8);
			// The tone never goes beyond 8000 either way, so a larger value means the bytes were
			// paired in the wrong order.
			assertTrue("not the tone, low byte first: " + sample, Math.abs(sample) <= 8000);
			loudest = Math.max(loudest, Math.abs(sample));
		}
		// A peak above 7500 shows the tone came through at its full strength, not as silence.
		assertTrue(loudest > 7500);

		main.findViewById(R.id.live_sound).performClick();
		assertEquals(R.drawable.ic_sound_mute_land, drawable(R.id.live_sound));
		// Writes already under way get 300 ms to finish; after that the count must hold still for
		// a second.
		Phone.idleUntil(() -> false, 300);
		assertTrue(staysAt(this::playedBytes));

		// leaving the screen ends the sound thread, which releases its audio track
		Object listener = field(main, "mRearCamListenAudioDataThread", null);
		controller.pause();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) field(listener, null, AudioTrack.class)).getState());
	}

	@Test
	public void talkBackSendsTheMicrophoneToTheCamera() throws Exception {
		// the microphone hears samples 0, 37, 74, ... as 16-bit PCM, low byte first, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample climbs by 37 and wraps from 32767 to negative values; the check below
			// follows the same wrap through its short casts.
			private short next;
			private int reads;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				size = Math.min(size, 1000); // a short read, as a real microphone gives
				for (int i = offset; i + 1 < offset + size; i += 2, next += 37) {
					data[i] = (byte) next;
					data[i + 1] = (byte) (next >> 8);
				}
				// the first reads come at once, as sound that the microphone had kept
				try {
					// After 20 instant reads, each read sleeps size/16 ms: 1000 bytes are 500
					// samples, 62.5 ms at 8000 a second, so it sleeps 62 ms.
					if (++reads > 20)
						Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		waitForFrames();
		main.findViewById(R.id.live_record).performClick();
		assertEquals(R.drawable.sound_stop, drawable(R.id.live_record));
		assertTrue(Phone.idleUntil(() -> talkBack().size() >= 160, 5000));
		// Starting at -37 makes the first expected sample 0.
		short previous = -37;
		for (byte[] d : talkBack()) {
			// Each datagram has 16 header bytes and then 160 sound bytes, or 80 samples. Reads of
			// 500 samples are therefore split across datagrams, which the continuity check covers.
			assertEquals(176, d.length);
			// every sample follows the one before, within and across datagrams: none is lost
			for (int i = 16; i + 1 < d.length; i += 2) {
				// Samples are read high byte first, the reverse of the microphone's order, so the
				// app must swap the bytes of each sample.
				assertEquals((short) (previous + 37), (short) ((d[i] & 0xFF) << 8 | d[i + 1] & 0xFF));
				previous = (short) (previous + 37);
			}
		}

		// The thread is taken before stopping, so its AudioRecord can be inspected after the
		// button ends talk-back.
		Thread recorder = (Thread) field(main, "mRearCamRecordThread", null);
		main.findViewById(R.id.live_record).performClick();
		assertEquals(R.drawable.sound_record, drawable(R.id.live_record));
		assertTrue(staysAt(() -> talkBack().size()));
		// the microphone is given back
		assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) field(recorder, null, AudioRecord.class)).getState());
	}

	private List<byte[]> talkBack() {
		// The list is copied while holding its lock, so the checks walk a fixed copy while
		// datagrams keep arriving.
		synchronized (camera.talkBack) {
			return new ArrayList<>(camera.talkBack);
		}
	}
}
