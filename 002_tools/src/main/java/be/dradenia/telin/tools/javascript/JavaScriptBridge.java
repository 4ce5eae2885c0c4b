/*
 * Runs a background TCP server on port 6666 that answers every accepted connection with the same
 * fixed HTTP response. The constructor is private, so start is the only way in: it creates the
 * single worker thread. That thread's run method opens the listener and loops forever, accepting
 * one connection at a time. The static running flag is shared by start and run and is never
 * cleared, so every start call after the first does nothing.
 */
package be.dradenia.telin.tools.javascript;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaScriptBridge implements Runnable {
    
    private static boolean running = false;
    
    private JavaScriptBridge() {}
    
    /**
     * The flag is set here under the class lock, so only the first call starts a server.
     */
    public static synchronized void start() {
        if(!running) {
            running = true;
            new Thread(new JavaScriptBridge()).start();
        }
    }
    
    @Override
    public void run() {
        running = true;
        final ServerSocket listener;
        try {
            listener = new ServerSocket(6666);
            System.out.println("> Started server socket");
            while(true) {
                // Connections are served strictly one after another. Try-with-resources closes the
                // socket and both streams after each response, and the reader is never read from.
                try(
                        Socket socket = listener.accept();
                        BufferedReader in = new BufferedReader(
                                                    new InputStreamReader(
                                                        socket.getInputStream())
                        );
                        BufferedWriter wtr = new BufferedWriter(
                                                    new OutputStreamWriter(
                                                        socket.getOutputStream()
                                            ));              
                ) {
                    System.out.println("Received AJAX call");
                    String json = "derp";
                    StringBuilder builder = new StringBuilder();
                    builder.append("HTTP/1.1 200 OK\r\n");
                    builder.append("Content-Type: text/html; charset=utf-8\r\n"); 
                    // The length counts the chars of json, which equals its byte count only for
                    // ASCII text; for the body derp it gives 4.
                    builder.append("Content-Length:").append(json.length()).append("\r\n\r\n");
                    builder.append(json);

                    wtr.write(builder.toString());
                    wtr.flush();
                } catch (IOException ex) {
                    // A failure on one connection is logged, and the loop goes back to accept the
                    // next connection.
                    Logger.getLogger(JavaScriptBridge.class.getName()).log(Level.WARNING, null, ex);
                }
                
            }
        } catch (IOException ex) {
            // An IOException from opening the server socket exits the whole process with status 1.
            Logger.getLogger(JavaScriptBridge.class.getName()).log(Level.SEVERE, null, ex);
            System.exit(1);
        }
    }
}
