/*
 * Runs an endless loop, meant for its own thread, that opens a TCP socket to the caster while the
 * static flag gShouldConnectToCaster is set. On each connection it may send an NTRIP v1 HTTP GET
 * for the mountpoint, then reads the reply. An "ICY 200 OK" reply leads to every later chunk going
 * to the listener until end of stream or until the flag clears. "Unauthorized" or "SOURCETABLE"
 * replies clear the flag and notify the listener. Each pass ends in stop(), and the loop connects
 * again while the flag stays set.
 */
package com.example.gnsslevel.Ntrip;

import android.util.Base64;

import com.example.gnsslevel.Util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class NetworkClient implements Runnable {

    private String nProtocol;
    public String nServer;
    public int nPort;
    public String nMountpoint;
    public String nUsername, nPassword;

    /**
     * This field is replaced on each new connection and closed by stop(), so a reference held from
     * an earlier connection points to a closed stream.
     */
    public OutputStream nos;
    private NetworkClientListener ncl;
    /**
     * The flag is static, so every instance shares it; run() clears it itself after an
     * Unauthorized or sourcetable reply, which stops further reconnects.
     */
    public static boolean gShouldConnectToCaster;
    private Socket nsocket;
    private InputStream nis;

    public NetworkClient(String nProtocol, String nServer, int nPort, String nMountpoint, String nUsername, String nPassword, NetworkClientListener ncl) {
        this.nProtocol = nProtocol;
        this.nServer = nServer;
        this.nPort = nPort;
        this.nMountpoint = nMountpoint;
        this.nUsername = nUsername;
        this.nPassword = nPassword;

        this.ncl = ncl;
    }

    @Override
    public void run() {
        byte[] buffer;
        int bytesRead;
        while (true) {
            if (!gShouldConnectToCaster) {
                //to close the socket
                if (nsocket != null && nsocket.isConnected())
                    stop();
                continue;
            }
            try {
                LogUtil.i("ntripTest", "server: " + nServer + " port: " + nPort);
                InetAddress serverAddr = InetAddress.getByName(nServer);
                nsocket = new Socket(serverAddr, nPort);
                nsocket.setSoTimeout(10 * 1000);
                if (nsocket.isConnected()) {
                    // Reads now block for at most 20 seconds; a longer wait throws
                    // SocketTimeoutException, which is reported through onTimeoutOccurred.
                    nsocket.setSoTimeout(20 * 1000);
                    nis = nsocket.getInputStream();
                    nos = nsocket.getOutputStream();
                    LogUtil.i("ntripTest", "Socket created, streams assigned");

                    // Handle v1 specific headers
                    if (nProtocol.equals("ntripv1")) {
                        // Send HTTP 1.0 Get
                        String requestHeader = "GET /" + nMountpoint + " HTTP/1.0\r\n";
                        requestHeader += "User-Agent: NTRIP JavaNTRIPClient/20190711\r\n";
                        requestHeader += "Accept: */*\r\n";
                        requestHeader += "Connection: close\r\n";
                        // The Basic credential is the Base64 of "user:password", and it is sent
                        // only when a username is set.
                        if (nUsername.length() > 0) {
                            requestHeader += "Authorization: Basic " + ToBase64(nUsername + ":" + nPassword);
                            requestHeader += "\r\n";
                        }
                        // The first bare CRLF ends the header block with a blank line.
                        requestHeader += "\r\n";
                        requestHeader += "\r\n";
                        nos.write(requestHeader.getBytes());
                        // Credentials are masked before logging
                        LogUtil.i("ntripTest", requestHeader.replaceAll("Authorization: Basic [^\r\n]*", "Authorization: Basic ***"));
                    }

                    buffer = new byte[4096];
                    // The status is judged from this single read of up to 4096 bytes; with a
                    // protocol other than "ntripv1" no request is sent, so this waits for the
                    // server to send first or times out.
                    bytesRead = nis.read(buffer, 0, 4096);
                    String response = new String(buffer);
                    LogUtil.i("ntripTest", "response: " + response);
                    if (response.contains("ICY 200 OK")) {
                        // This consumes the rest of the stream
                        while (bytesRead != -1 && gShouldConnectToCaster) {
                            // Only the valid bytes are copied, so a 512-byte read gives a 512-byte
                            // array; the first pass also forwards the chunk that held the ICY
                            // status line.
                            byte[] line = new byte[bytesRead];
                            System.arraycopy(buffer, 0, line, 0, line.length);
                            LogUtil.i("ntripTest", "Got data: " + new String(line));

                            if (ncl != null)
                                ncl.onDataReceived(line);
                            bytesRead = nis.read(buffer, 0, 4096);
                        }
                    } else if (response.contains("Unauthorized")) {
                        gShouldConnectToCaster = false;
                        if (ncl != null) ncl.onUnauthorized();
                    } else if (response.contains("SOURCETABLE")) {
                        gShouldConnectToCaster = false;
                        if (ncl != null) ncl.onNoMountPoint();
                    }
                    // This is reached after the stream ends, after an error reply or after an
                    // unrecognized reply; the outer loop then reconnects if the flag is still set.
                    stop();
                }
            } catch (SocketTimeoutException e) {
                stop();
                if (ncl != null) {
                    ncl.onTimeoutOccurred();
                }
            } catch (Exception e) {
                // Failures such as an unknown host or a refused connection end up here and report
                // onTransactionCompleted, and the next pass tries again.
                e.printStackTrace();
                stop();
                if (ncl != null) {
                    ncl.onTransactionCompleted();
                }
            }
        }
    }

    /**
     * Closes the input stream, then the output stream, then the socket; the first exception,
     * including one from a field that is still null, is printed and the remaining closes are
     * skipped.
     */
    public void stop() {
        try {
            nis.close();
            nos.close();
            nsocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String ToBase64(String inString) {
        return Base64.encodeToString(inString.getBytes(), Base64.CRLF);
    }
}
