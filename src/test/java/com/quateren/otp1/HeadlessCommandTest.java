package com.quateren.otp1;

import static com.quateren.aotp.lib.ProvisioningServerTest.rfcTotp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.aa.foundation.lib.Account;
import com.quateren.server.ProvisioningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Headless commands: a URI opens QuaterenApplication, the command runs on its worker thread, and the return URL
 * comes back as an ACTION_VIEW one second later.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadlessCommandTest {

	private ProvisioningServer server;
	/**
	 * Return URL on the server's /back path; the tests only compare it as a string.
	 */
	private String back;
	/**
	 * Refilled by each run() call and cleared at its start, so it holds the latest command's
	 * launches only.
	 */
	private final List<Intent> started = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.lib();
		server = new ProvisioningServer(0, "alice:1234:totp:4", "bob:5678:totp:4").start();
		back = "http://127.0.0.1:" + server.getPort() + "/back";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void storeSavesTheAccountAndNeedsTheActivationCode() throws Exception {
		// The store command needs the raw provisioning XML, so it is fetched here rather than
		// through provision(). The "\\A" delimiter makes Scanner return the whole body as one
		// token.
		String xml;
		try (InputStream in = new URL(server.getUrl() + "?uid=alice&code=1234").openStream();
				Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			xml = s.next();
		}
		String u = enc(server.getUrl());
		// s carries x=XML, c=activation code and u=return URL. The answer fills both PIN fields of
		// the dialog with the same value and taps Done.
		assertEquals(server.getUrl() + "?status=ok", run("s?x=" + enc(xml) + "&c=1234&u=" + u, pin -> {
			((EditText) pin.findViewById(R.id.EditText_pin_txt)).setText("4321");
			((EditText) pin.findViewById(R.id.EditText_confirmpin_txt)).setText("4321");
			pin.findViewById(R.id.buttonDone).performClick();
		}));
		Account[] saved = AppTestSupport.lib().getAllAccounts();
		assertEquals(1, saved.length);
		assertEquals("alice", saved[0].accountId);
		// The same XML without c= but with p= ends in notok with ecode 42, which is the "needs the
		// activation code" case the test name refers to.
		assertEquals(server.getUrl() + "?status=notok&ecode=42", run("s?x=" + enc(xml) + "&p=4321&u=" + u));
	}

	@Test
	public void generateGivesTheRfcCode() throws Exception {
		AppTestSupport.provision(server, "alice", "1234", "4321");
		// The 30-second counters are taken before and after the run, so a period boundary crossed
		// during it still matches. For example, 59,990 ms gives counter 1 and 60,010 ms gives
		// counter 2.
		long before = System.currentTimeMillis() / 30000;
		String url = run("g?n=alice&p=4321&u=" + enc(back));
		long after = System.currentTimeMillis() / 30000;
		byte[] key = server.getSecret("alice");
		assertTrue(url, url.equals(back + "?status=ok&otp=" + rfcTotp(key, before))
				|| url.equals(back + "?status=ok&otp=" + rfcTotp(key, after)));
		// An account name that was never provisioned gives ecode 34 at the given return URL.
		assertEquals(back + "?status=notok&ecode=34", run("g?n=mallory&p=4321&u=" + enc(back)));
		// A return value without a scheme or host is still used as the prefix of the reply, here
		// with ecode 1.
		assertEquals("nohost?status=notok&ecode=1", run("g?n=alice&p=4321&u=nohost"));
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		AppTestSupport.provision(server, "alice", "1234", "4321");
		AppTestSupport.provision(server, "bob", "5678", "4321");
		// Index 1 is bob, the second account stored, so the delete below removes the selected
		// account.
		AppTestSupport.lib().setCurrentSelection(1);
		// The negative button cancels, gives ecode 82 and leaves both accounts in place.
		assertEquals(back + "?status=notok&ecode=82", run("d?n=bob&u=" + enc(back), press(DialogInterface.BUTTON_NEGATIVE)));
		assertEquals(2, AppTestSupport.lib().getAllAccounts().length);
		assertEquals(back + "?status=ok", run("d?n=bob&u=" + enc(back), press(DialogInterface.BUTTON_POSITIVE)));
		Account[] left = AppTestSupport.lib().getAllAccounts();
		assertEquals(1, left.length);
		// the selection pointed at bob; the app still starts and shows the account left
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(left[0].name, ((TextView) start.findViewById(R.id.sm_ab_username)).getText().toString());
	}

	@Test
	public void viewlogShowsTheLog() throws Exception {
		// Makes the device report a Wi-Fi connection, so "Connected over WIFI" appears in the log
		// text.
		AppTestSupport.wifiOnly();
		// Viewlog starts no ACTION_VIEW, so run returns null; its only launch is the
		// SendLogActivity intent in started.
		assertEquals(null, run("Viewlog"));
		Intent log = started.get(0);
		assertEquals(SendLogActivity.class.getName(), log.getComponent().getClassName());
		SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class, log).setup().get();
		TextView text = (TextView) screen.findViewById(R.id.applogs_tv);
		// logcat cannot run on the test host, so the lines shown are the device info the screen adds to it
		AppTestSupport.await(() -> text.getText().toString().contains("SDK version")
				&& text.getText().toString().contains("Connected over WIFI"));
		// sentMail reads the chooser this tap started and checks that it wraps ACTION_SEND.
		screen.findViewById(R.id.cancel_button).performClick();
		String mailed = AppTestSupport.sentMail(screen).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(mailed, mailed.contains("SDK version") && mailed.contains("Connected over WIFI"));
		// LogView shows the same device lines, and its send button mails exactly the text it
		// shows.
		LogView logView = Robolectric.buildActivity(LogView.class).setup().get();
		String shown = ((TextView) logView.findViewById(R.id.msg)).getText().toString();
		assertTrue(shown, shown.contains("SDK version") && shown.contains("Connected over WIFI"));
		logView.findViewById(R.id.send).performClick();
		assertEquals(shown, AppTestSupport.sentMail(logView).getStringExtra(Intent.EXTRA_TEXT));
		// This button empties the log text and hides cancel_button.
		screen.findViewById(R.id.add_account_help_button).performClick();
		assertEquals("", text.getText().toString());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.cancel_button).getVisibility());
	}

	private String run(String cmd) throws Exception {
		return run(cmd, null);
	}

	/** Opens quaterenotp://CMD, answers the dialog if an answer is given, and returns the URL opened 1 s later. */
	private String run(String cmd, Consumer<AlertDialog> answer) throws Exception {
		// Clears earlier dialogs so the await below waits for this run's dialog and not a previous
		// one.
		ShadowAlertDialog.reset();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("quaterenotp://" + cmd));
		QuaterenApplication app = Robolectric.buildActivity(QuaterenApplication.class, intent).setup().get();
		if (answer != null) {
			// The command runs on a worker thread, so its dialog may not exist yet when setup()
			// returns.
			AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			answer.accept(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Each poll advances the looper clock by 100 ms, on top of await's own idle and sleep, so
		// the reply delayed by one second gets delivered.
		AppTestSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return app.isFinishing();
		});
		started.clear();
		String url = null;
		// Drains every started intent; if several are ACTION_VIEW, the last one decides the
		// returned URL.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			started.add(next);
			if (Intent.ACTION_VIEW.equals(next.getAction()))
				url = next.getDataString();
		}
		return url;
	}

	private static Consumer<AlertDialog> press(int button) {
		return dialog -> dialog.getButton(button).performClick();
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}
}
