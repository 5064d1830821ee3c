/*
 * Tests the two background loaders against real inputs: AudioLoadListener against the MediaServer
 * from stubs, started as its own Java process, and against a port nobody listens on, and
 * AssetMetadataTask against a bundled asset whose metadata Robolectric's retriever shadow
 * supplies. Every test starts a task, waits for it in run and then idles the main looper so the
 * result callbacks fire; the Received listener or a one-element array keeps what arrived for the
 * assertions.
 */
package com.caltavik.kalimosodo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Binding port 0 lets the system choose a free port; the socket is closed on return, so
	 * nothing listens there until the caller starts a server on it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Runs the task and then the main looper, where its result is delivered. */
	private static void run(LoadTask<?, ?> task) throws Exception {
		// Blocks until the background work ends or 30 seconds pass, when it throws; the result is
		// only posted to the main thread, so the looper must be idled afterwards for the listener
		// to be called.
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps the last values passed to each callback; fields that no callback set stay null or 0.
	 */
	private static final class Received implements AudioLoadListener.Listener {
		StreamInfo info;
		String url;
		int code;

		@Override
		public void onStreamInfo(StreamInfo info) {
			this.info = info;
		}

		@Override
		public void onError(String url, int code) {
			this.url = url;
			this.code = code;
		}
	}

	@Test
	public void streamInfoComesFromTheServersStatusPage() throws Exception {
		int port = freePort();
		// Runs the server file through the java launcher with paths relative to the working
		// directory, so the test must run from the project root; the server's output is discarded.
		Process server = new ProcessBuilder("java", "stubs/MediaServer.java", "" + port, "stubs/media")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Up to 101 connection attempts 200 ms apart, about 20 seconds, while the server
			// process starts; the last failure is rethrown.
			for (int tries = 0; ; tries++) {
				try (Socket probe = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					if (tries == 100) throw e;
					Thread.sleep(200);
				}
			}
			// One listener on the stream, so the page counts it.
			HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + port + "/stream").openConnection();
			InputStream audio = listener.getInputStream();
			// Reading one byte waits until the server has accepted this listener, and the server
			// counts a listener before it sends any data, so the status page already shows one.
			audio.read();
			Received received = new Received();
			AudioLoadListener task = new AudioLoadListener(received);
			task.execute("http://localhost:" + port + "/stream");
			run(task);
			listener.disconnect();

			// The page's fields follow the order CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS,
			// MAXLISTENERS, UNIQUELISTENERS, BITRATE, SONGTITLE; 64 kbps matches a current file of
			// 8000 bytes per second, since 8000 times 8 over 1000 is 64.
			assertEquals(1, received.info.currentListeners);
			assertEquals(1, received.info.uniqueListeners);
			assertEquals(1, received.info.streamStatus);
			assertEquals(64, received.info.bitrate);
			assertEquals("tone_440hz", received.info.getSongTitle());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void aDeadServerReportsTheStreamUrlWithItsCode() throws Exception {
		// The port was just released, so the connection is refused and the task must report the
		// same URL it was given.
		String url = "http://localhost:" + freePort() + "/stream";
		Received received = new Received();
		AudioLoadListener task = new AudioLoadListener(received);
		task.execute(url);
		run(task);

		assertEquals(url, received.url);
		assertEquals(AudioLoadListener.ERROR_NO_PAGE, received.code);
		// assertSame requires the very instance StreamInfo.empty() returns, so on failure the
		// listener also receives that empty info, not just an equal copy.
		assertSame(StreamInfo.empty(), received.info);
	}

	@Test
	public void assetDetailsComeFromTheRetriever() throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio481655/playlist_912670_653135_481655/tone_a.wav");
		// The shadow finds metadata by data source, so the values are only returned if the task
		// opens the retriever with this same descriptor, offset and length.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
		TrackDetails[] received = new TrackDetails[1];
		// The lambda can only capture effectively final locals, so the result goes into a
		// one-element array.
		AssetMetadataTask task = new AssetMetadataTask(details -> received[0] = details);
		task.execute(fd);
		run(task);

		assertEquals("Artist", received[0].artist);
		assertEquals("Album", received[0].album);
		assertEquals("2019", received[0].year);
	}
}
