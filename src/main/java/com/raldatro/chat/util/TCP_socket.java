/*
 * Holds the TCP connection for the chat service. run() opens the socket and starts a reader thread
 * that gathers bytes until every JSON object is closed, splits back-to-back objects and posts each
 * one to the handler the service passed in. run() then turns its own thread into a looper thread
 * whose sendHandler writes outgoing messages. The socket is a static field that TCP and
 * TCP_network_listener also close and null, and sendHandler stays null until run() has connected
 * and reached Looper.prepare.
 */
package com.raldatro.chat.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.raldatro.chat.C;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCP_socket implements Runnable
{
    private final String TAG = "ClientThread";
    private String ip;
    private int port;
    /**
     * One socket for all instances; each openSocket call replaces it, and null means no
     * connection.
     */
    public static Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    //通知UI线程的Handler
    private Handler receiveHandler;
    /**
     * Created on the thread running run(); TCP posts messages with what 2130 to it.
     */
    public Handler sendHandler;
    BufferedReader bufferedReader;
    private Thread receiveThread;

    Context context;

    // 判断是否已经连接
    public boolean isConnect = false;

    public TCP_socket(Context context, Handler handler, String ip, Integer port)
    {
        super();
        this.context = context;
        receiveHandler = handler;
        this.ip = ip;
        this.port = port;
        Log.d(TAG, "ClientThread's construct is OK!!");
    }

    public TCP_socket()
    {
        super();
        Log.d(TAG, "It is may be construct's problem...");
    }

    @Override
    public void run()
    {
        openSocket();

        receiveThread = new Thread()
        {
            public void run()
            {
                byte[] buffer = new byte[1024];
                int readSize;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try
                {
                    // If openSocket failed, the reader ends at once.
                    if(socket == null) return;
                    while(socket.isConnected())
                    {
                        readSize = inputStream.read(buffer);
                        Log.d(TAG, "readSize:" + readSize);
                        if(readSize == -1)
                        {
                            //readSize为-1时，说明输入流已经达到流结尾处了，直接等于断开socket连接
                            //关闭输入流
                            inputStream.close();
                            //关闭输出流
                            outputStream.close();
                            //断开socket连接
                            socket.close();

                            //建立新的socket连接
                            openSocket();
                            // Partial data from the closed connection is dropped. If the reconnect
                            // failed, socket is null, the next loop test throws
                            // NullPointerException and the reader ends in its catch.
                            bytes.reset();
                        }

                        if(readSize <= 0)
                        {
                            continue;  //readSize为0时，结束本次循环，继续下次循环
                        }

                        // Bytes collect across reads and are decoded only once whole, so a message
                        // longer than 1024 bytes or cut mid-character still arrives as one string.
                        bytes.write(buffer, 0, readSize);
                        String bufferMsg = bytes.toString();
                        if(!isWhole(bufferMsg)) continue;  // a message cut across reads waits for its rest

                        // Objects read together are split at each "}{" and the braces lost to
                        // split are restored. Example: {"a":1}{"b":2} gives {"a":1 and "b":2},
                        // restored to {"a":1} and {"b":2}, posted 0 ms and 50 ms later with what
                        // 0x100 and 0x101.
                        int index = bufferMsg.indexOf("}{");
                        if(index > 0)
                        {
                            String temp[];
                            temp = bufferMsg.split("\\}\\{");
                            for(int i=0;i<temp.length;i++){
                                if(i > 0) temp[i] = "{"+temp[i];
                                if(i < temp.length-1) temp[i] = temp[i]+"}";

                                Message msg = new Message();
                                C.log("Splitting packets:"+temp[i]);
                                msg.what = Integer.decode("0x"+(i+100));
                                msg.obj = temp[i];
                                receiveHandler.sendMessageDelayed(msg,i*50);
                            }
                        }else{
                            Message msg = new Message();
                            msg.what = 291;
                            msg.obj = bufferMsg;
                            receiveHandler.sendMessage(msg);
                        }

                        // Cleared only after a whole message has been handed off.
                        buffer = new byte[1024];
                        bytes.reset();

                    }
                }
                catch (UnknownHostException e)
                {
                    C.log("C"+e.getMessage());
                }
                catch (IOException e)
                {
                    C.log("B"+e.getMessage());
                }
                catch (NullPointerException e)
                {
                    C.log("F"+e.getMessage());
                }
            }
        };
        receiveThread.start();

        // Makes the thread that called run() a looper thread; Looper.loop() below blocks until
        // TCP.onDestroy quits it.
        Looper.prepare();
        sendHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {

                if (msg.what == 2130)
                {
                    // 向服务器发送得到的数据
                    try
                    {
                        //有网络
                        if(socket != null)
                        {
                            if(socket.isConnected())
                            {
                                // Each message is terminated by CRLF.
                                outputStream.write((msg.obj.toString() + "\r\n").getBytes());
                                outputStream.flush();
                            }
                        }
                        else if (TCP.isNetAvailable(context))
                        {
                            // With no socket but a network available, reconnects from this thread.
                            restartTCP();
                        }

                    }
                    catch (Exception e)
                    {
                        C.log("A"+e.getMessage());
                        // Any write error stops the TCP service, whose onDestroy then quits this
                        // looper.
                        restartService();
                    }
                }
            }
        };

        Looper.loop();
    }

    private void restartService()
    {
        context.stopService(new Intent(context, TCP.class));
    }

    private void restartTCP() {

        C.log("TCP RESTART");

        try {

            if(inputStream != null) inputStream.close();
            if(outputStream != null) outputStream.close();
            if(socket != null) socket.close();

        } catch (Exception e) { }

        openSocket();
        // A Thread cannot be started twice, so receiveThread is wrapped in a new Thread that runs
        // its run() again.
        new Thread(receiveThread).start();

    }

    /** Whether every JSON object in the text is closed. */
    private static boolean isWhole(String text)
    {
        // Escaped characters in strings are skipped and braces inside strings are ignored.
        // Example: {"a":"}"} ends at depth 0 and is whole; {"a":"x} ends inside a string and is
        // not. Extra closing braces give a negative depth, which still counts as whole.
        int depth = 0;
        boolean inString = false;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(inString) { if(c == '\\') i++; else if(c == '"') inString = false; }
            else if(c == '"') inString = true;
            else if(c == '{') depth++;
            else if(c == '}') depth--;
        }
        return depth <= 0 && !inString;
    }

    private void openSocket()
    {

        try
        {
            Log.d(TAG, "Into the run()" + ip);
            //连接服务器
            InetAddress inetAddress = InetAddress.getByName(ip);
            String address = inetAddress.getHostAddress();

            // The constructor blocks until connected; every failure below leaves socket null, so
            // readers and TCP.isConnected see no connection.
            socket = new Socket(address, port);

            isConnect = socket.isConnected();

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch (SocketTimeoutException e)
        {
            socket = null;
            C.log("D"+e.getMessage());
        }
        catch (UnknownHostException e)
        {
            socket = null;
            C.log("E"+e.getMessage());
        }
        catch (IOException e)
        {
            socket = null;
            C.log("F"+e.getMessage());
        }
    }
}
