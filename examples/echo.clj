;; Echo server: every text and binary message goes back to the client that sent it.
;; Usage: clojure.main examples/echo.clj [PORT]   (8080 by default)
(import '(java.net InetSocketAddress)
        '(deercreeklabs.tube.server.proxy$org.java_websocket.server WebSocketServer$ff19274a))

(let [port (Integer/parseInt (or (first *command-line-args*) "8080"))
      server (WebSocketServer$ff19274a. (InetSocketAddress. "127.0.0.1" port))]
  (init-proxy server
              {"onStart" (fn [this] (println "listening on" (.getPort this)))
               "onOpen" (fn [this conn handshake]
                          (println "open" (.getRemoteSocketAddress conn)))
               "onMessage" (fn [this conn message] (.send conn message))
               "onClose" (fn [this conn code reason remote] (println "closed" code))
               "onError" (fn [this conn ex] (println "error" ex))})
  (.start server))
