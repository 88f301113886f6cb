/*
 * Checks the crash-dump upload against a local CrashLogServer. The JVM's http.proxyHost and
 * http.proxyPort send every plain-http request to that server whatever host it names, and the
 * server saves each upload in a temporary folder. Setup writes one dump into qmmj_breakpad on
 * mounted external storage before any Game starts. Teardown stops the server and clears the proxy
 * properties so later tests connect directly.
 */
package com.peldetec.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import crashlog.CrashLogServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {
	@Rule
	public TemporaryFolder saved = new TemporaryFolder();
	/**
	 * Contains 0, 0xff and CR LF, so any text conversion or line-ending change along the way would
	 * make the saved copy differ.
	 */
	private final byte[] bytes = { 'M', 'D', 'M', 'P', 0, 1, 2, (byte) 0xff, '\r', '\n' };
	private File dump;
	private HttpServer server;

	@Before
	public void placeDumpAndPointGameAtServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "qmmj_breakpad");
		folder.mkdirs();
		dump = new File(folder, "crash1.dmp");
		Files.write(dump.toPath(), bytes);
		// Port 0 picks any free port. The server is not started here, so each test decides whether
		// it answers.
		server = CrashLogServer.create(0, saved.getRoot());
		// Any http host is routed here, so only the URL path (/api/log.jsp) decides which handler
		// answers.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void dumpIsUploadedAtStartAndDeletedWhenServerSavedIt() throws Exception {
		server.start();
		Robolectric.buildActivity(Game.class).setup();
		// Waits up to 10 s for the game to delete the dump after the server answers 1.
		for (int i = 0; i < 100 && dump.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(dump.exists());
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved.getRoot(), "crash1.dmp").toPath()));
		String fields = new String(Files.readAllBytes(new File(saved.getRoot(), "crash1.dmp.txt").toPath()));
		// The fields sent before the dump part are written by the server to crash1.dmp.txt, one
		// name=value per line.
		assertTrue(fields, fields.contains("platform=adnroid\n") && fields.contains("prod=qmmj\n")
				&& fields.contains("ver=1.0.0\n"));
	}

	@Test
	public void twoDumpsInOneRequestAreBothSaved() throws Throwable {
		server.start();
		File second = new File(dump.getParentFile(), "crash2.dmp");
		Files.write(second.toPath(), bytes);
		// Both dumps go in one request, and the server answers 1 because at least one dump part
		// was saved.
		assertEquals("1", new HttpMultipartRequest("http://crash.example/api/log.jsp", dump, second).send());
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved.getRoot(), "crash1.dmp").toPath()));
		assertArrayEquals(bytes, Files.readAllBytes(new File(saved.getRoot(), "crash2.dmp").toPath()));
	}

	@Test
	public void dumpStaysWhenNoServerAnswers() throws Exception {
		server.start();
		// Starting and then stopping frees the port, so the proxy points at a port where nothing
		// listens and the upload fails.
		server.stop(0);
		Robolectric.buildActivity(Game.class).setup();
		// Waits a fixed second for the failed upload, after which the dump must still exist.
		Thread.sleep(1000);
		assertTrue(dump.exists());
	}
}
