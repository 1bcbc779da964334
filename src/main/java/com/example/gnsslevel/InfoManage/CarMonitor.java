/*
 * Keeps one TCP socket to the host and port given at construction and exposes its output stream
 * through the public nos field. connectToServer makes a single attempt, while run, meant for its
 * own thread, loops forever reopening the connection. Both begin with stop, which closes the input
 * stream, the output stream and then the socket. An exception from any close is caught and ends
 * stop, so the closes after it are skipped.
 */
package com.example.gnsslevel.InfoManage;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CarMonitor implements Runnable{

    private Socket nsocket = null;            //连接套接字
    private InputStream nis = null;           //套接字输入流
    public String nServer = null;             //连接地址
    public int nPort = 0;           //端口号
    public  OutputStream nos = null;          //套接字输出流

    public CarMonitor(String serverIP,int serverPort){
        this.nServer = serverIP;
        this.nPort = serverPort;
    }

    public void connectToServer(){
        this.stop();
        try{
            InetAddress serverAddr = InetAddress.getByName(nServer);
            nsocket = new Socket(serverAddr, nPort);
            // This is a 10-second read timeout on the input stream. The connect in the Socket
            // constructor above has already finished without it.
            nsocket.setSoTimeout(10000); //milliseconds
            if(nsocket.isConnected()){
                nis = nsocket.getInputStream();
                nos = nsocket.getOutputStream();
            }
        } catch (Exception e) {
            Log.e("connect error:", e.getMessage());
        }
    }

    @Override
    public void run()
    {
        // Never exits. Each pass closes the last socket and opens a new one into the fields, with
        // no wait between passes.
        while(true){
            this.stop();
            try {
                Log.i("NTAG", "Creating socket");
                InetAddress serverAddr = InetAddress.getByName(nServer);
                nsocket = new Socket(serverAddr, nPort);
                nsocket.setSoTimeout(10000); //milliseconds
                if(nsocket.isConnected()){
                    // Once connected, the read timeout is raised from 10 to 20 seconds.
                    nsocket.setSoTimeout(20000); //milliseconds
                    nis = nsocket.getInputStream();
                    nos = nsocket.getOutputStream();
                }
            }catch (SocketTimeoutException e){
                this.stop();
            }catch (Exception e){
                e.printStackTrace();
                this.stop();
            }
        }
    }

    public void stop() {
        try {
            // With nothing yet opened, nis is null and the NullPointerException is caught by the
            // second handler, so nos and nsocket are not closed in that call.
            nis.close();
            nos.close();
            nsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
