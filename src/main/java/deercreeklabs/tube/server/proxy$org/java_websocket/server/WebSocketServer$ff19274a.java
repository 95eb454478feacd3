/*
 * Adapts a java_websocket server so that its behavior comes from Clojure functions held in a
 * persistent map keyed by method-name strings. Every override reads the map at call time, so
 * replacing or merging mappings after construction affects the next call without rebuilding the
 * server. Each function receives the server itself as its first argument, followed by the Java
 * arguments, with primitives boxed; its result is cast back to the Java return type. The map has
 * to be installed with __initClojureFnMappings before __updateClojureFnMappings is called.
 */
package deercreeklabs.tube.server.proxy$org.java_websocket.server;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.RT;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Clojure proxy: each method calls the fn registered under its name in the
 * fn map, falling back to the superclass (or throwing for abstract methods).
 */
public class WebSocketServer$ff19274a extends WebSocketServer implements IProxy {
	/**
	 * Replaced as a whole rather than mutated, and volatile so that a newly installed map is
	 * visible to other threads, such as the one executing run, without locking.
	 */
	private volatile IPersistentMap fnMap;

	/**
	 * Each constructor only delegates to the superclass and installs no mappings, so fnMap stays
	 * null until __initClojureFnMappings is called.
	 */
	public WebSocketServer$ff19274a (InetSocketAddress address, int decoderCount, List drafts, Collection connectionsContainer) {
		super(address, decoderCount, drafts, connectionsContainer);
	}
	public WebSocketServer$ff19274a (InetSocketAddress address, int decoderCount, List drafts) {
		super(address, decoderCount, drafts);
	}
	public WebSocketServer$ff19274a (InetSocketAddress address, List drafts) {
		super(address, drafts);
	}
	public WebSocketServer$ff19274a () {
		super();
	}
	public WebSocketServer$ff19274a (InetSocketAddress address) {
		super(address);
	}
	public WebSocketServer$ff19274a (InetSocketAddress address, int decoderCount) {
		super(address, decoderCount);
	}
	/**
	 * Discards any previous mappings and installs m as the complete set.
	 */
	public void __initClojureFnMappings(IPersistentMap m){
		this.fnMap = m;
	}
	/**
	 * Merges rather than replaces: cons of a map onto a persistent map adds its entries, and later
	 * keys win. For example, {"onOpen" f} updated with {"onOpen" g, "onStart" h} yields onOpen→g
	 * and onStart→h. Calling this before init throws NullPointerException, because fnMap is still
	 * null.
	 */
	public void __updateClojureFnMappings(IPersistentMap m){
		this.fnMap = (IPersistentMap) this.fnMap.cons(m);
	}
	public IPersistentMap __getClojureFnMappings(){
		return this.fnMap;
	}
	/**
	 * The mapped function must return a Boolean; the cast and unboxing fail if it returns nil or
	 * any other type.
	 */
	public boolean isTcpNoDelay(){
		Object f = RT.get(this.fnMap, "isTcpNoDelay");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this);
		else
			return super.isTcpNoDelay();
	}
	/**
	 * Frame arguments reach the function unchanged; only primitive parameters are boxed in this
	 * class.
	 */
	public void onFragment(WebSocket socket,Framedata frame){
		Object f = RT.get(this.fnMap, "onFragment");
		if(f != null)
			((IFn)(f)).invoke(this,socket,frame);
		else
			super.onFragment(socket,frame);
	}
	/**
	 * Whatever the function returns must be a Collection, or the cast throws ClassCastException
	 * before the caller sees it.
	 */
	public Collection connections(){
		Object f = RT.get(this.fnMap, "connections");
		if(f != null)
			return (Collection) ((IFn)(f)).invoke(this);
		else
			return super.connections();
	}
	public String getFlashPolicy(WebSocket socket) throws InvalidDataException {
		Object f = RT.get(this.fnMap, "getFlashPolicy");
		if(f != null)
			return (String) ((IFn)(f)).invoke(this,socket);
		else
			return super.getFlashPolicy(socket);
	}
	/**
	 * Mapping "run" replaces the superclass's entire run body, not just a hook inside it.
	 */
	public void run(){
		Object f = RT.get(this.fnMap, "run");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			super.run();
	}
	public void onWebsocketHandshakeSentAsClient(WebSocket socket,ClientHandshake request) throws InvalidDataException {
		Object f = RT.get(this.fnMap, "onWebsocketHandshakeSentAsClient");
		if(f != null)
			((IFn)(f)).invoke(this,socket,request);
		else
			super.onWebsocketHandshakeSentAsClient(socket,request);
	}
	/**
	 * Like every boolean method here, the function's result is unboxed from Boolean, so returning
	 * nil gives NullPointerException instead of false.
	 */
	public boolean equals(Object other){
		Object f = RT.get(this.fnMap, "equals");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this,other);
		else
			return super.equals(other);
	}
	public InetSocketAddress getLocalSocketAddress(WebSocket socket){
		Object f = RT.get(this.fnMap, "getLocalSocketAddress");
		if(f != null)
			return (InetSocketAddress) ((IFn)(f)).invoke(this,socket);
		else
			return super.getLocalSocketAddress(socket);
	}
	/**
	 * Shares the "onMessage" key with the String overload further down, so one function receives
	 * both binary and text messages and must tell them apart by the argument's type. Without a
	 * mapping, only this ByteBuffer overload falls back to the superclass.
	 */
	public void onMessage(WebSocket socket,ByteBuffer message){
		Object f = RT.get(this.fnMap, "onMessage");
		if(f != null)
			((IFn)(f)).invoke(this,socket,message);
		else
			super.onMessage(socket,message);
	}
	/**
	 * The int code is boxed with Integer.valueOf and remote becomes Boolean.TRUE or FALSE, so the
	 * function sees (server, socket, Integer, String, Boolean).
	 */
	public void onWebsocketClosing(WebSocket socket,int code,String reason,boolean remote){
		Object f = RT.get(this.fnMap, "onWebsocketClosing");
		if(f != null)
			((IFn)(f)).invoke(this,socket,Integer.valueOf(code),reason,remote?Boolean.TRUE:Boolean.FALSE);
		else
			super.onWebsocketClosing(socket,code,reason,remote);
	}
	public void onWebsocketMessageFragment(WebSocket socket,Framedata frame){
		Object f = RT.get(this.fnMap, "onWebsocketMessageFragment");
		if(f != null)
			((IFn)(f)).invoke(this,socket,frame);
		else
			super.onWebsocketMessageFragment(socket,frame);
	}
	/**
	 * Going through Number.intValue accepts any numeric result, such as the Long a Clojure literal
	 * produces: 42 returned as a Long becomes the int 42.
	 */
	public int hashCode(){
		Object f = RT.get(this.fnMap, "hashCode");
		if(f != null)
			return ((Number) ((IFn)(f)).invoke(this)).intValue();
		else
			return super.hashCode();
	}
	/**
	 * The primitive flag is passed as Boolean.TRUE or Boolean.FALSE, never as a freshly allocated
	 * Boolean.
	 */
	public void setReuseAddr(boolean reuseAddr){
		Object f = RT.get(this.fnMap, "setReuseAddr");
		if(f != null)
			((IFn)(f)).invoke(this,reuseAddr?Boolean.TRUE:Boolean.FALSE);
		else
			super.setReuseAddr(reuseAddr);
	}
	public InetSocketAddress getAddress(){
		Object f = RT.get(this.fnMap, "getAddress");
		if(f != null)
			return (InetSocketAddress) ((IFn)(f)).invoke(this);
		else
			return super.getAddress();
	}
	/**
	 * All four broadcast overloads look up the same "broadcast" key. A mapped function must
	 * therefore accept (server, byte[]), (server, String), (server, String, Collection) and
	 * (server, byte[], Collection), telling them apart by arity and argument type.
	 */
	public void broadcast(byte[] data){
		Object f = RT.get(this.fnMap, "broadcast");
		if(f != null)
			((IFn)(f)).invoke(this,data);
		else
			super.broadcast(data);
	}
	/**
	 * Shares the "stop" key with the no-argument stop below, so the function is called with either
	 * (server, Integer) or just (server).
	 */
	public void stop(int timeout) throws InterruptedException {
		Object f = RT.get(this.fnMap, "stop");
		if(f != null)
			((IFn)(f)).invoke(this,Integer.valueOf(timeout));
		else
			super.stop(timeout);
	}
	public void onCloseInitiated(WebSocket socket,int code,String reason){
		Object f = RT.get(this.fnMap, "onCloseInitiated");
		if(f != null)
			((IFn)(f)).invoke(this,socket,Integer.valueOf(code),reason);
		else
			super.onCloseInitiated(socket,code,reason);
	}
	/**
	 * allocateBuffers and releaseBuffers are looked up separately, so mapping only one of them
	 * pairs custom behavior with the superclass's behavior for the other.
	 */
	public void allocateBuffers(WebSocket socket) throws InterruptedException {
		Object f = RT.get(this.fnMap, "allocateBuffers");
		if(f != null)
			((IFn)(f)).invoke(this,socket);
		else
			super.allocateBuffers(socket);
	}
	public void onWebsocketHandshakeReceivedAsClient(WebSocket socket,ClientHandshake request,ServerHandshake response) throws InvalidDataException {
		Object f = RT.get(this.fnMap, "onWebsocketHandshakeReceivedAsClient");
		if(f != null)
			((IFn)(f)).invoke(this,socket,request,response);
		else
			super.onWebsocketHandshakeReceivedAsClient(socket,request,response);
	}
	/**
	 * The result is cast to ByteBuffer, so the function must return one.
	 */
	public ByteBuffer createBuffer(){
		Object f = RT.get(this.fnMap, "createBuffer");
		if(f != null)
			return (ByteBuffer) ((IFn)(f)).invoke(this);
		else
			return super.createBuffer();
	}
	public void stopConnectionLostTimer(){
		Object f = RT.get(this.fnMap, "stopConnectionLostTimer");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			super.stopConnectionLostTimer();
	}
	public void releaseBuffers(WebSocket socket) throws InterruptedException {
		Object f = RT.get(this.fnMap, "releaseBuffers");
		if(f != null)
			((IFn)(f)).invoke(this,socket);
		else
			super.releaseBuffers(socket);
	}
	/**
	 * Calls the same "stop" function as stop(int), with one argument fewer.
	 */
	public void stop() throws IOException, InterruptedException {
		Object f = RT.get(this.fnMap, "stop");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			super.stop();
	}
	public boolean isReuseAddr(){
		Object f = RT.get(this.fnMap, "isReuseAddr");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this);
		else
			return super.isReuseAddr();
	}
	public void onWebsocketPong(WebSocket socket,Framedata frame){
		Object f = RT.get(this.fnMap, "onWebsocketPong");
		if(f != null)
			((IFn)(f)).invoke(this,socket,frame);
		else
			super.onWebsocketPong(socket,frame);
	}
	public boolean onConnect(SelectionKey key){
		Object f = RT.get(this.fnMap, "onConnect");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this,key);
		else
			return super.onConnect(key);
	}
	/**
	 * Routed to the shared "broadcast" function with a String as its second argument.
	 */
	public void broadcast(String text){
		Object f = RT.get(this.fnMap, "broadcast");
		if(f != null)
			((IFn)(f)).invoke(this,text);
		else
			super.broadcast(text);
	}
	/**
	 * The WebSocketImpl is passed through unchanged as the function's second argument.
	 */
	public void queue(WebSocketImpl ws) throws InterruptedException {
		Object f = RT.get(this.fnMap, "queue");
		if(f != null)
			((IFn)(f)).invoke(this,ws);
		else
			super.queue(ws);
	}
	public void setConnectionLostTimeout(int timeout){
		Object f = RT.get(this.fnMap, "setConnectionLostTimeout");
		if(f != null)
			((IFn)(f)).invoke(this,Integer.valueOf(timeout));
		else
			super.setConnectionLostTimeout(timeout);
	}
	public void onWebsocketCloseInitiated(WebSocket socket,int code,String reason){
		Object f = RT.get(this.fnMap, "onWebsocketCloseInitiated");
		if(f != null)
			((IFn)(f)).invoke(this,socket,Integer.valueOf(code),reason);
		else
			super.onWebsocketCloseInitiated(socket,code,reason);
	}
	/**
	 * addConnection and removeConnection each unbox a Boolean result, so a mapped function that
	 * returns nil fails here.
	 */
	public boolean addConnection(WebSocket socket){
		Object f = RT.get(this.fnMap, "addConnection");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this,socket);
		else
			return super.addConnection(socket);
	}
	public List getDraft(){
		Object f = RT.get(this.fnMap, "getDraft");
		if(f != null)
			return (List) ((IFn)(f)).invoke(this);
		else
			return super.getDraft();
	}
	public String toString(){
		Object f = RT.get(this.fnMap, "toString");
		if(f != null)
			return (String) ((IFn)(f)).invoke(this);
		else
			return super.toString();
	}
	/**
	 * Routed to the shared "broadcast" function with three arguments: the server, the text and the
	 * target clients.
	 */
	public void broadcast(String text,Collection clients){
		Object f = RT.get(this.fnMap, "broadcast");
		if(f != null)
			((IFn)(f)).invoke(this,text,clients);
		else
			super.broadcast(text,clients);
	}
	/**
	 * Unlike the other object-returning methods, the function's result is returned without a cast,
	 * so any value passes through.
	 */
	public Object clone() throws CloneNotSupportedException {
		Object f = RT.get(this.fnMap, "clone");
		if(f != null)
			return ((IFn)(f)).invoke(this);
		else
			return super.clone();
	}
	/**
	 * The primitive flag is boxed as Boolean.TRUE or Boolean.FALSE before the call.
	 */
	public void setTcpNoDelay(boolean tcpNoDelay){
		Object f = RT.get(this.fnMap, "setTcpNoDelay");
		if(f != null)
			((IFn)(f)).invoke(this,tcpNoDelay?Boolean.TRUE:Boolean.FALSE);
		else
			super.setTcpNoDelay(tcpNoDelay);
	}
	public void startConnectionLostTimer(){
		Object f = RT.get(this.fnMap, "startConnectionLostTimer");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			super.startConnectionLostTimer();
	}
	/**
	 * Has the same boxed argument shape as onWebsocketClosing: (server, socket, Integer, String,
	 * Boolean).
	 */
	public void onClosing(WebSocket socket,int code,String reason,boolean remote){
		Object f = RT.get(this.fnMap, "onClosing");
		if(f != null)
			((IFn)(f)).invoke(this,socket,Integer.valueOf(code),reason,remote?Boolean.TRUE:Boolean.FALSE);
		else
			super.onClosing(socket,code,reason,remote);
	}
	public void onWebsocketPing(WebSocket socket,Framedata frame){
		Object f = RT.get(this.fnMap, "onWebsocketPing");
		if(f != null)
			((IFn)(f)).invoke(this,socket,frame);
		else
			super.onWebsocketPing(socket,frame);
	}
	public void start(){
		Object f = RT.get(this.fnMap, "start");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			super.start();
	}
	/**
	 * The function must return a ServerHandshakeBuilder; any other value fails the cast before the
	 * handshake reply is built.
	 */
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket,Draft draft,ClientHandshake request) throws InvalidDataException {
		Object f = RT.get(this.fnMap, "onWebsocketHandshakeReceivedAsServer");
		if(f != null)
			return (ServerHandshakeBuilder) ((IFn)(f)).invoke(this,socket,draft,request);
		else
			return super.onWebsocketHandshakeReceivedAsServer(socket,draft,request);
	}
	/**
	 * The result is narrowed through Number.intValue, just as in hashCode and getPort.
	 */
	public int getConnectionLostTimeout(){
		Object f = RT.get(this.fnMap, "getConnectionLostTimeout");
		if(f != null)
			return ((Number) ((IFn)(f)).invoke(this)).intValue();
		else
			return super.getConnectionLostTimeout();
	}
	public InetSocketAddress getRemoteSocketAddress(WebSocket socket){
		Object f = RT.get(this.fnMap, "getRemoteSocketAddress");
		if(f != null)
			return (InetSocketAddress) ((IFn)(f)).invoke(this,socket);
		else
			return super.getRemoteSocketAddress(socket);
	}
	public int getPort(){
		Object f = RT.get(this.fnMap, "getPort");
		if(f != null)
			return ((Number) ((IFn)(f)).invoke(this)).intValue();
		else
			return super.getPort();
	}
	public boolean removeConnection(WebSocket socket){
		Object f = RT.get(this.fnMap, "removeConnection");
		if(f != null)
			return (Boolean) ((IFn)(f)).invoke(this,socket);
		else
			return super.removeConnection(socket);
	}
	public void broadcast(byte[] data,Collection clients){
		Object f = RT.get(this.fnMap, "broadcast");
		if(f != null)
			((IFn)(f)).invoke(this,data,clients);
		else
			super.broadcast(data,clients);
	}
	/**
	 * This method and the four that follow (onError, onOpen, onMessage with a String, and onStart)
	 * have no fallback. If the map lacks one of these keys, the matching server event throws
	 * UnsupportedOperationException carrying the method name.
	 */
	public void onClose(WebSocket socket,int code,String reason,boolean remote){
		Object f = RT.get(this.fnMap, "onClose");
		if(f != null)
			((IFn)(f)).invoke(this,socket,Integer.valueOf(code),reason,remote?Boolean.TRUE:Boolean.FALSE);
		else
			throw new UnsupportedOperationException("onClose");
	}
	/**
	 * The exception object goes to the function unchanged, after the socket.
	 */
	public void onError(WebSocket socket,Exception ex){
		Object f = RT.get(this.fnMap, "onError");
		if(f != null)
			((IFn)(f)).invoke(this,socket,ex);
		else
			throw new UnsupportedOperationException("onError");
	}
	public void onOpen(WebSocket socket,ClientHandshake handshake){
		Object f = RT.get(this.fnMap, "onOpen");
		if(f != null)
			((IFn)(f)).invoke(this,socket,handshake);
		else
			throw new UnsupportedOperationException("onOpen");
	}
	/**
	 * Text messages use the same "onMessage" function as the ByteBuffer overload. Without that
	 * key, text messages throw here, while binary messages still reach the superclass.
	 */
	public void onMessage(WebSocket socket,String message){
		Object f = RT.get(this.fnMap, "onMessage");
		if(f != null)
			((IFn)(f)).invoke(this,socket,message);
		else
			throw new UnsupportedOperationException("onMessage");
	}
	/**
	 * Takes only the server as its argument.
	 */
	public void onStart(){
		Object f = RT.get(this.fnMap, "onStart");
		if(f != null)
			((IFn)(f)).invoke(this);
		else
			throw new UnsupportedOperationException("onStart");
	}
}
