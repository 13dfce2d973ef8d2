/*
 * Sends a soft-sync request through OTP to a local JDK HTTP server whose only reply reports
 * success but carries no sync value, then checks the callbacks and the stored counter. The
 * callback can run off the test thread, so the test reads the shared list under its lock.
 */
package com.aa.foundation.lib.network;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.aa.foundation.lib.Account;
import com.aa.foundation.lib.store.MemoryStore;
import com.quateren.aotp.lib.OTP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A soft-sync reply that carries no sync value is one failure, and the counter stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoftSyncTest {

	@Test
	public void replyWithoutSyncValueReportsOneFailure() throws Exception {
		// Port 0 lets the system pick a free port, which the provisioning URL below reads back
		// with getPort.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				byte[] body = "<response><status>success</status></response>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			OTP otp = new OTP(RuntimeEnvironment.getApplication());
			otp.setStore(new MemoryStore());
			final List<String> statuses = new ArrayList<String>();
			otp.setCallback(new IQuaterenAppCallback() {
				public void callback(String status, Hashtable params) {
					synchronized (statuses) {
						statuses.add(status + ":" + params.get("ERR_CODE"));
					}
				}
			});
			// The account starts at counter 7, the value the last assertion expects to be
			// unchanged.
			Account acc = new Account("::TYPE=hotp::USER=eve::ORG_=bank::UIDS=01::UDK_=00FF::CTR_=0000000000000007::DIGS=6::");
			acc.ns = "127.0.0.1";
			acc.provUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/otp/cprov";
			otp.saveAccount(acc);
			Hashtable params = new Hashtable();
			params.put("ACCOUNT_OBJ", acc);
			otp.syncRequest(params);

			// Waits up to 10 seconds for the first callback, then 200 ms more, so that a second,
			// unwanted callback would make the list longer than "[fail:22]".
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && statuses.isEmpty())
				Thread.sleep(20);
			Thread.sleep(200);
			synchronized (statuses) {
				assertEquals("[fail:22]", statuses.toString());
			}
			assertEquals("0000000000000007", otp.getAccount(acc.getId()).getAttribute("CTR_"));
		} finally {
			// Stopping with no delay in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
