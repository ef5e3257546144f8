/*
 * Robolectric tests of XConnector's two transports against the stub server: the XMP socket used by
 * load(uri) and load(uri, body), and HTTPS used by load(XSession, uri) and loadHttpURLConnection.
 * startServer registers echo, wait and stream routes on the shared router once and points both
 * transports at stub hosts. XConnector's client and index are static and shared by all tests, so
 * tests that drop connections or swap hosts wait for the client to leave STATE_CONNECTED and
 * restore the stub hosts in finally.
 */
package se.obvonia.android.net;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import stub.Router;
import stub.StubServer;

/** N1-N4: XConnector's transports against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class XConnectorTest
{
	/**
	 * Static latch that /t/wait blocks on; cancelStopsHttpsLoad counts it down, and once released
	 * it stays released for any later request, while the handler gives up on its own after 20 s.
	 */
	private static final CountDownLatch release = new CountDownLatch(1);

	/** Runs in each test, once Robolectric has installed its security provider; starts the server once. */
	@Before
	public void startServer() throws Exception
	{
		StubServer.start();
		// Routes stay registered on the shared router, so a later test returns here and skips both
		// the registration and the host setup below; tests that change hosts restore them
		// themselves.
		if (StubServer.ROUTER.has("/t/echo"))
			return;
		// Echoes the request: its params, then its body, repeated n times.
		StubServer.ROUTER.register("/t/echo", request -> {
			// Absent params are concatenated as "null", as the raw session test expects.
			StringBuilder sb = new StringBuilder(request.get("a") + "," + request.get("lang") + "," + request.get("uuid") + ",");
			String body = request.body == null ? "" : new String(request.body, "UTF-8");
			// Without n the body is echoed once.
			for (int i = 0; i < request.getInt("n", 1); i++)
				sb.append(body);
			return Router.Reply.ok(sb.toString().getBytes("UTF-8"));
		});
		StubServer.ROUTER.register("/t/wait", request -> {
			release.await(20, TimeUnit.SECONDS);
			return Router.Reply.ok(new byte[] {1});
		});
		// Streams n packets whose field 1 counts up, with an idle packet before each.
		StubServer.ROUTER.register("/t/stream", request -> Router.Reply.stream(out -> {
			for (int i = 0; i < request.getInt("n", 0); i++)
			{
				byte[] packet = new ProtocolBufferOutput().write(1, (long) i).toByteArray();
				// Writes a 0 that the reader takes as an idle packet, then the packet's length in
				// a single byte, which is enough because each packet holds one small field.
				out.write(new byte[] {0, (byte) packet.length});
				out.write(packet);
				out.flush();
			}
		}));
		XConnector.setClientBaseHost("xmp.stub.test:" + StubServer.XMP_PORT, 2);
		XConnector.setBaseHost("api.stub.test:" + StubServer.HTTPS_PORT, 2);
	}

	/** The lang and uuid params the application set at its start. */
	private static String params()
	{
		// The lang and uuid XConnector adds to its loads, read back so the expected echoes match
		// whatever the application set.
		return "," + XConnector.getExtraParam("lang") + "," + XConnector.getExtraParam("uuid") + ",";
	}

	private static String text(byte[] b) throws Exception
	{
		return new String(b, "UTF-8");
	}

	@Test
	public void loadOverXmpSocket() throws Exception
	{
		assertEquals("x" + params(), text(XConnector.load("/t/echo?a=x")));

		StringBuilder body = new StringBuilder();
		// 300 pieces with multi-byte UTF-8 letters make a body large enough to test that encoding
		// and length survive; n=3 triples it in the reply.
		for (int i = 0; i < 300; i++)
			body.append("åäö-").append(i);
		String reply = text(XConnector.load("/t/echo?a=y&n=3", body.toString().getBytes("UTF-8")));
		assertEquals("y" + params() + body + body + body, reply);

		try
		{
			XConnector.load("/t/none");
			fail();
		}
		catch (HttpException e)
		{
			// An unregistered route surfaces as HttpException carrying the 404 status.
			assertEquals(404, e.code);
		}
	}

	/** A request written in two parts, the second marked last, reaches the server whole. */
	@Test
	public void requestWrittenInPartsArrivesWhole() throws Exception
	{
		// Loading once first makes sure the client is connected before a raw session is opened.
		XConnector.load("/t/echo");
		ByteArrayOutput request = new ByteArrayOutput();
		request.writeString("/t/echo?a=p");
		request.writePCountedByteArray("body".getBytes("UTF-8"));
		XMPMobiTimeSession session = XConnector.client.createSession();
		try
		{
			// The request is split at its midpoint; only the second write is flagged as the last
			// part.
			int half = request.current() / 2;
			session.writePacket(XMPMobiTimeClient.CMD_HTTP, request.getArray(), 0, half, false);
			session.writePacket(XMPMobiTimeClient.CMD_HTTP, request.getArray(), half, request.current() - half, true);
			XMPPacket packet = session.receivePacket();
			// The reply starts with a packed status; unlike XConnector.load, this raw write
			// carries no lang or uuid, hence the nulls.
			assertEquals(XConnector.STATUS_OK, packet.data.readUPacked());
			// The body is the unread tail of the reply, starting at array length minus remaining.
			assertEquals("p,null,null,body", new String(packet.data.getArray(), packet.data.getArray().length - packet.data.remaining(), packet.data.remaining(), "UTF-8"));
		}
		finally
		{
			session.close();
		}
	}

	/** Requests made together while the lost connection is made again all get their replies. */
	@Test
	public void concurrentLoadsWhileReconnectingAllComplete() throws Exception
	{
		XConnector.load("/t/echo");
		StubServer.dropXmpConnections();
		// Waits for the client to notice the dropped connection, then gives it another 200 ms
		// before the requests start.
		while (XConnector.client.getState() == XMPMobiTimeClient.STATE_CONNECTED)
			Thread.sleep(10);
		Thread.sleep(200);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try
		{
			List<Future<byte[]>> replies = new ArrayList<>();
			// Holding the client's lock lines the requests up, so all of them wait for the connection.
			synchronized (XConnector.client)
			{
				for (int i = 0; i < 4; i++)
				{
					String uri = "/t/echo?a=" + i;
					replies.add(pool.submit(() -> XConnector.load(uri)));
				}
				// Sleeping while holding the lock gives all four tasks time to queue up behind it.
				Thread.sleep(200);
			}
			for (int i = 0; i < 4; i++)
				assertEquals(i + params(), text(replies.get(i).get(10, TimeUnit.SECONDS)));
		}
		finally
		{
			// shutdownNow interrupts any task still waiting once the assertions are done.
			pool.shutdownNow();
		}
	}

	@Test
	public void loadOverHttps() throws Exception
	{
		XSession session = new XSession();
		assertEquals("z" + params(), text(XConnector.load(session, "/t/echo?a=z")));
		assertEquals(XSession.STATUS.OK, session.getStatus());

		try
		{
			XConnector.load(new XSession(), "/t/none");
			fail();
		}
		catch (HttpException e)
		{
			assertEquals(404, e.code);
		}
	}

	@Test
	public void cancelStopsHttpsLoad() throws Exception
	{
		XSession session = new XSession();
		new Thread(() -> {
			try
			{
				// Cancels only once the load has reached WAITING, plus 200 ms, so the request is
				// already held at the server.
				while (session.getStatus() != XSession.STATUS.WAITING)
					Thread.sleep(10);
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
			session.cancel();
		}).start();
		try
		{
			XConnector.load(session, "/t/wait");
			fail();
		}
		catch (XCancelledException expected)
		{
		}
		finally
		{
			// Lets the server's /t/wait handler return instead of holding its thread for the full
			// 20 s.
			release.countDown();
		}
		assertEquals(XSession.STATUS.CANCELLED, session.getStatus());
	}

	@Test
	public void streamedReplyReadPacketByPacket() throws Exception
	{
		HttpURLConnection connection = XConnector.loadHttpURLConnection("/t/stream?n=3");
		try (InputStream in = connection.getInputStream())
		{
			ProtocolBufferInputStreamReader reader = new ProtocolBufferInputStreamReader(in);
			for (int i = 0; i < 3; i++)
			{
				// Each data packet is preceded by the idle packet, which reads as null.
				assertNull(reader.readPacket());
				ProtocolBufferInput packet = reader.readPacket();
				assertEquals(i, packet.getInt32(1));
			}
			try
			{
				// After the n packets the server ends the stream, so the next read throws
				// EOFException.
				reader.readPacket();
				fail();
			}
			catch (java.io.EOFException expected)
			{
			}
		}
	}

	/** Only d1 of the "down" hosts exists, so every start index must end up there. */
	@Test
	public void failedHostIsSkippedAndLostConnectionReconnects() throws Exception
	{
		XConnector.load("/t/echo");
		StubServer.dropXmpConnections();
		while (XConnector.client.getState() == XMPMobiTimeClient.STATE_CONNECTED)
			Thread.sleep(10);
		// Both transports are now given the "down" hosts, of which only d1 exists.
		XConnector.setClientBaseHost("down.stub.test:" + StubServer.XMP_PORT, 2);
		XConnector.setBaseHost("down.stub.test:" + StubServer.HTTPS_PORT, 2);
		try
		{
			assertEquals("a" + params(), text(XConnector.load("/t/echo?a=a")));
			// The connection to d1 goes; the client moves on to d0, which fails, then d1 again.
			StubServer.dropXmpConnections();
			while (XConnector.client.getState() == XMPMobiTimeClient.STATE_CONNECTED)
				Thread.sleep(10);
			assertEquals("b" + params(), text(XConnector.load("/t/echo?a=b")));
			assertEquals("c" + params(), text(XConnector.load(new XSession(), "/t/echo?a=c")));
			// Both transports ended on host index 1, the d1 that exists.
			assertEquals(1, XConnector.index);
		}
		finally
		{
			// Drops the connection before restoring the stub hosts so the next test reconnects to
			// them rather than to d1.
			StubServer.dropXmpConnections();
			while (XConnector.client.getState() == XMPMobiTimeClient.STATE_CONNECTED)
				Thread.sleep(10);
			XConnector.setClientBaseHost("xmp.stub.test:" + StubServer.XMP_PORT, 2);
			XConnector.setBaseHost("api.stub.test:" + StubServer.HTTPS_PORT, 2);
		}
	}
}
