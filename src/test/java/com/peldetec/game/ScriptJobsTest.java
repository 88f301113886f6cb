/*
 * Exercises the script-facing jobs of Http, Base and Game against a local echo server and checks
 * what they hand to Lua, read through Lua.calls(). Http.http takes one string,
 * url@METHOD@file@args, with args as name,value pairs joined by |. It answers later with an
 * HTTP_Event_handler call carrying an id, the status code and the body as a Lua long string, so
 * tests wait with httpEvent. Other tests cover the direct Http.request API, form posting with
 * HttpMultipartRequest, the platform-info call, the quit dialog and the text-input dialog.
 */
package com.peldetec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.base.Base;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Game game;
	private HttpServer server;
	private String url;

	/**
	 * Starts Game and a server on 127.0.0.1 that answers each request with its body, and at /method
	 * with its method.
	 */
	@Before
	public void start() throws Exception {
		game = Robolectric.buildActivity(Game.class).setup().get();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/method", exchange -> {
			byte[] method = exchange.getRequestMethod().getBytes();
			exchange.sendResponseHeaders(200, method.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(method);
			}
		});
		server.start();
		// Nothing is registered at /echo, so the "/" context echoes it. Replacing /echo with
		// /method reaches the method handler instead.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The next HTTP_Event_handler call, waited for. */
	private static String httpEvent(int index) throws InterruptedException {
		// Polls every 100 ms for up to 10 s until Lua has more than index calls. The index counts
		// all Lua calls, not only HTTP ones.
		for (int i = 0; i < 100; i++) {
			List<String> calls = Lua.calls();
			if (calls.size() > index) {
				return calls.get(index);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no answer reached Lua");
	}

	@Test
	public void httpSendsArgumentsAndAnswersLua() throws Exception {
		// a,1|b,2 becomes the form body a=1&b=2&, with every pair followed by &, and the echo
		// returns it as data.
		Http.http(url + "@POST@@a,1|b,2");
		assertTrue(httpEvent(0).matches("HTTP_Event_handler return \\{id=\\d+,code=200,data=\\[\\[a=1&b=2&]]}"));

		// An empty value still sends its name, as a=.
		Http.http(url + "@POST@@a,|b,2");
		assertTrue(httpEvent(1).endsWith(",code=200,data=[[a=&b=2&]]}"));
	}

	@Test
	public void getRequestIsSentAsGet() throws Exception {
		// Empty file and argument parts with GET, and the /method handler answers with the verb it
		// got.
		Http.http(url.replace("/echo", "/method") + "@GET@@");
		assertTrue(httpEvent(0).endsWith(",code=200,data=[[GET]]}"));
	}

	@Test
	public void httpWithFileWithoutArgumentsOrServer() throws Exception {
		File file = new File(folder.getRoot(), "body");
		// With a file path, the answer is written to that file, so Lua gets empty data while the
		// file holds the echoed a=1&.
		Http.http(url + "@POST@" + file + "@a,1");
		assertTrue(httpEvent(0).endsWith(",code=200,data=[[]]}"));
		assertEquals("a=1&", new String(Files.readAllBytes(file.toPath())));

		// With no arguments the POST body is empty, and so is the echo.
		Http.http(url + "@POST@@");
		assertTrue(httpEvent(1).endsWith(",code=200,data=[[]]}"));

		server.stop(0);
		Http.http(url + "@POST@@a,1");
		// The failure reaches Lua as code -1, with the exception text as data.
		assertTrue(httpEvent(2).matches(".*,code=-1,data=\\[\\[java.net.ConnectException.*]]}"));
	}

	@Test
	public void bodyWithClosingBracketsStaysOneLuaString() throws Exception {
		// The body contains ]], which would end a [[...]] long string early, so the data is
		// wrapped one level deeper as [=[...]=].
		Http.http(url + "@POST@@a,x]]");
		assertTrue(httpEvent(0).endsWith(",code=200,data=[=[a=x]]&]=]}"));
	}

	@Test
	public void requestWithAndWithoutCallback() throws Exception {
		Http http = new Http(url);
		// Without a callback, request blocks and returns the body as text.
		assertEquals("k=v&", http.request("POST", null, Http.P.p("k", "v")));

		BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
		// With a callback, request returns null at once and later hands the body bytes and status
		// code over, so the test waits up to 10 s on the queue.
		assertNull(http.request("POST", (data, code) -> answers.add(code + " " + new String(data)),
				Http.P.p("k", "w")));
		assertEquals("200 k=w&", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void formPostReturnsServersAnswer() throws Throwable {
		HashMap<String, String> fields = new HashMap<>();
		fields.put("user", "tom");
		// With only fields, the body sent is the plain form user=tom&, as the echo shows, and send
		// returns the answer as text.
		assertEquals("user=tom&", new HttpMultipartRequest(url, fields).send());
	}

	@Test
	public void luatestSendsPlatformInfo() {
		Base.luatest();
		// The model and the Android version label are joined by |; Robolectric reports the model
		// as robolectric.
		assertEquals("PlatformInfos robolectric|android-15", Lua.calls().get(0));
	}

	@Test
	public void backKeyShowsQuitDialogThatCancels() {
		// The back key opens a quit dialog, whose negative button must close it and leave the game
		// running.
		game.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A button click posts the dismissal to the main looper, so the looper is idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
	}

	@Test
	public void showInputHandsTextToNativeOnImeAction() {
		// maxLength 4 cuts hello to hell through the field's length filter.
		Game.showInput("hello", 4);
		Cocos2dxEditBoxDialog box = (Cocos2dxEditBoxDialog) ShadowDialog.getLatestDialog();
		TextView edit = (TextView) box.getCurrentFocus();
		assertEquals("hell", edit.getText().toString());
		// An enter key with IME_NULL must not be handled, and the dialog stays open.
		assertFalse(box.mListener.onEditorAction(edit, EditorInfo.IME_NULL,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		assertTrue(box.isShowing());

		// The text the done action hands on is read from System.out, which is restored in finally
		// even if the action throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("hell\n", printed.toString());
		assertFalse(box.isShowing());
	}
}
