/*
 * Tests a Clojure-style proxy of the Java-WebSocket server, whose methods look up a fn by method
 * name in a map and call it with the proxy first and the method's own arguments after. The start
 * helper builds a server on a free loopback port, installs default callbacks, merges in each
 * test's fns and waits until the server reports it has started. The tests then use real clients,
 * or call methods directly, to check how the map is replaced and merged, how unmapped methods fall
 * back or throw, and how arguments and results pass through.
 */
package deercreeklabs.tube.server.proxy$org.java_websocket.server;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Util;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.HandshakeImpl1Server;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Drives the proxy as Clojure code does: a map of names to fns, each called with this first. */
public class WebSocketServerProxyTest {
	/**
	 * Each test gets 30 seconds, so a blocking poll, connect or join that never returns fails the
	 * test instead of hanging the run.
	 */
	@Rule public Timeout timeout = Timeout.seconds(30);

	/**
	 * Lets test lambdas throw checked exceptions; fn rethrows them unwrapped so the proxy's caller
	 * sees the original type, such as InvalidDataException.
	 */
	interface Body { Object call(Object[] args) throws Exception; }

	/** A variadic fn, like (fn [& args] ...). */
	static IFn fn(Body body) {
		// Required arity 0 sends every call, whatever its argument count, to doInvoke as one seq,
		// which is turned into the array the Body indexes.
		return new RestFn() {
			public int getRequiredArity() { return 0; }
			protected Object doInvoke(Object args) {
				try { return body.call(RT.seqToArray(RT.seq(args))); }
				catch (Exception e) { throw Util.sneakyThrow(e); }
			}
		};
	}

	/**
	 * Server-side connections (argument 1 of onOpen), so tests can wait until the server has
	 * accepted each client.
	 */
	final BlockingQueue<Object> opened = new LinkedBlockingQueue<>();
	/**
	 * onStart adds its running thread here; start blocks on this queue.
	 */
	final BlockingQueue<Thread> serverThreads = new LinkedBlockingQueue<>();
	/**
	 * The thread of the most recently started server, joined after stop to check the server shut
	 * down.
	 */
	Thread serverThread;

	/** A server on 127.0.0.1 and a free port, its callbacks given, then the test's fns merged in. */
	WebSocketServer$ff19274a start(Object... fns) throws InterruptedException {
		// Port 0 lets the OS pick a free port; Client reads the bound one through getPort.
		WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 0));
		IFn ignore = fn(a -> null);
		// Every abstract callback gets a fn here, since an unmapped abstract method throws
		// UnsupportedOperationException.
		server.__initClojureFnMappings(RT.map(
				"onStart", fn(a -> serverThreads.add(Thread.currentThread())),
				"onOpen", fn(a -> opened.add(a[1])),
				"onMessage", ignore, "onClose", ignore, "onError", ignore));
		// Test fns override the defaults by name and leave the other entries in place.
		server.__updateClojureFnMappings(RT.map(fns));
		server.start();
		// Waiting for onStart means the server is bound before any client connects; a 5 second
		// timeout gives null and fails the next check.
		serverThread = serverThreads.poll(5, SECONDS);
		assertNotNull(serverThread);
		return server;
	}

	static class Client extends WebSocketClient {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
		final BlockingQueue<ServerHandshake> handshakes = new LinkedBlockingQueue<>();
		Client(WebSocketServer$ff19274a server) { super(URI.create("ws://127.0.0.1:" + server.getPort())); }
		public void onOpen(ServerHandshake handshake) { handshakes.add(handshake); }
		public void onMessage(String message) { got.add(message); }
		public void onMessage(ByteBuffer message) { got.add(message); }
		public void onClose(int code, String reason, boolean remote) {}
		public void onError(Exception ex) {}
	}

	@Test
	public void servesEchoClosesAndStops() throws Exception {
		BlockingQueue<List<Object>> closes = new LinkedBlockingQueue<>();
		// The same fn serves both onMessage overloads, so it checks the message's type; a[1] is
		// the connection and a[2] the message.
		WebSocketServer$ff19274a server = start(
				"onMessage", fn(a -> {
					if (a[2] instanceof String) ((WebSocket) a[1]).send((String) a[2]);
					else ((WebSocket) a[1]).send((ByteBuffer) a[2]);
					return null;
				}),
				"onClose", fn(a -> closes.add(Arrays.asList(a[2], a[4]))));
		Client client = new Client(server);
		assertTrue(client.connectBlocking());
		client.send("hello");
		assertEquals("hello", client.got.poll(5, SECONDS));
		client.send(new byte[] {1, 2, 3});
		assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), client.got.poll(5, SECONDS));
		client.closeBlocking();
		// NORMAL as a rule; Java-WebSocket 1.3.5 may write its close reply before it marks the
		// connection as closing, and then reports the client's hang-up as ABNORMAL_CLOSE.
		List<Object> close = closes.poll(5, SECONDS);
		assertTrue(Arrays.asList(CloseFrame.NORMAL, CloseFrame.ABNORMAL_CLOSE).contains(close.get(0)));
		// Remote is true because the client started the close.
		assertSame(Boolean.TRUE, close.get(1));
		server.stop(1000);
		serverThread.join(5000);
		assertFalse(serverThread.isAlive());
	}

	@Test
	public void fnMapReplacesMergesAndFallsBack() throws Exception {
		WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 0));
		IPersistentMap first = RT.map("toString", fn(a -> "first"), "getFlashPolicy", fn(a -> "policy"));
		server.__initClojureFnMappings(first);
		// Init keeps the given map object itself.
		assertSame(first, server.__getClojureFnMappings());
		server.__updateClojureFnMappings(RT.map("toString", fn(a -> "second")));
		assertEquals("second", server.toString());
		assertEquals("policy", server.getFlashPolicy(null));
		// Init replaces the whole map, so toString now has no fn and falls back to Object's class
		// name plus hash.
		server.__initClojureFnMappings(RT.map("getFlashPolicy", fn(a -> "other")));
		assertTrue(server.toString().startsWith("deercreeklabs.tube.server.proxy$org.java_websocket.server.WebSocketServer$ff19274a@"));

		// This overload has a base implementation, so with no fn it runs that and returns quietly.
		server.onMessage(null, ByteBuffer.allocate(1));
		// Abstract methods with no fn throw, with the method name as the message.
		assertEquals("onOpen", assertThrows(UnsupportedOperationException.class, () -> server.onOpen(null, null)).getMessage());
		assertEquals("onClose", assertThrows(UnsupportedOperationException.class, () -> server.onClose(null, CloseFrame.NORMAL, "", true)).getMessage());
		assertEquals("onMessage", assertThrows(UnsupportedOperationException.class, () -> server.onMessage(null, "text")).getMessage());
		assertEquals("onError", assertThrows(UnsupportedOperationException.class, () -> server.onError(null, null)).getMessage());
		assertEquals("onStart", assertThrows(UnsupportedOperationException.class, server::onStart).getMessage());
	}

	@Test
	public void handshakeFnRefusesOrAddsHeader() throws Exception {
		WebSocketServer$ff19274a server = start("onWebsocketHandshakeReceivedAsServer",
				fn(a -> { throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR, "refused"); }));
		// The exception thrown by the fn refuses the handshake, so the connect fails and onOpen
		// never runs.
		assertFalse(new Client(server).connectBlocking());
		assertTrue(opened.isEmpty());

		// Returning a handshake adds its fields to the server's response, which the client sees as
		// a header.
		server.__updateClojureFnMappings(RT.map("onWebsocketHandshakeReceivedAsServer", fn(a -> {
			HandshakeImpl1Server response = new HandshakeImpl1Server();
			response.put("X-Proxy", "yes");
			return response;
		})));
		Client client = new Client(server);
		assertTrue(client.connectBlocking());
		assertEquals("yes", client.handshakes.poll(5, SECONDS).getFieldValue("X-Proxy"));
		server.stop(1000);
	}

	@Test
	public void broadcastFallsBackOrGoesToOneFn() throws Exception {
		WebSocketServer$ff19274a server = start();
		Client one = new Client(server), two = new Client(server);
		assertTrue(one.connectBlocking() && two.connectBlocking());
		// Both server-side opens must finish before broadcast, or a client could miss the message.
		assertNotNull(opened.poll(5, SECONDS));
		assertNotNull(opened.poll(5, SECONDS));
		server.broadcast("all");
		assertEquals("all", one.got.poll(5, SECONDS));
		assertEquals("all", two.got.poll(5, SECONDS));

		BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
		// One fn serves all four broadcast overloads; once it is mapped, the base broadcast no
		// longer runs.
		server.__updateClojureFnMappings(RT.map("broadcast", fn(a -> calls.add(Arrays.asList(a)))));
		byte[] data = {1};
		Collection<WebSocket> clients = server.connections();
		server.broadcast("text");
		server.broadcast(data);
		server.broadcast("text", clients);
		server.broadcast(data, clients);
		assertEquals(Arrays.asList(server, "text"), calls.poll());
		// List equality compares arrays by identity, so this proves the same byte array reaches
		// the fn.
		assertEquals(Arrays.asList(server, data), calls.poll());
		assertEquals(Arrays.asList(server, "text", clients), calls.poll());
		assertEquals(Arrays.asList(server, data, clients), calls.poll());
		// Nothing arrives within 200 ms, showing the mapped fn replaced the real send.
		assertNull(one.got.poll(200, MILLISECONDS));
		server.stop(1000);
	}

	@Test
	public void resultsAndArgumentsAreConverted() throws Exception {
		List<Object> stops = new ArrayList<>();
		WebSocketServer$ff19274a server = new WebSocketServer$ff19274a(new InetSocketAddress("127.0.0.1", 0));
		server.__initClojureFnMappings(RT.map(
				"isTcpNoDelay", fn(a -> null),
				"hashCode", fn(a -> 4294967301L),
				"clone", fn(a -> null),
				"stop", fn(a -> stops.add(Arrays.asList(a).subList(1, a.length)))));
		// A null result for a boolean method fails when it is unboxed.
		assertThrows(NullPointerException.class, server::isTcpNoDelay);
		// The long is narrowed to int, keeping the low 32 bits: 4294967301 is 2^32 + 5, so the
		// result is 5.
		assertEquals(5, server.hashCode());
		assertNull(server.clone());
		server.stop(7);
		server.stop();
		// Both stop overloads reach one fn; dropping the proxy leaves [7] for stop(7) and an empty
		// list for stop().
		assertEquals(Arrays.asList(Arrays.asList(7), Arrays.asList()), stops);
	}
}
