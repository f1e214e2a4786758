package com.valrotor.hotel;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

// Holds server_port while the adapter runs: a second instance finds it taken and stops.
public class JustOneServer extends Thread {
  private final int port;

  public JustOneServer(int port) {
    super("JustOneServer");
    this.port = port;
  }

  public void run() {
    try (ServerSocket serverSocket = new ServerSocket(port)) {
      while (true) {
        try (Socket probe = serverSocket.accept()) {
          System.out.println("A second instance was refused");
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
