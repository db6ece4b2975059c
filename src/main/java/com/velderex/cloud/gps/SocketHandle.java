/*
 * Runs a UDP endpoint on one system-chosen local port with two worker threads. One thread receives
 * datagrams and answers time, server-address and record queries. The other drains a shared queue
 * of outgoing byte arrays to the configured server host and port. Time and server replies go
 * straight back to the sender's address, while record replies and anything given to sendCard or
 * addQueue travel through the queue. The constructor only reads settings, so init must run before
 * anything is sent or getLocalPort is read. close stops both threads.
 */
package com.velderex.cloud.gps;

import android.util.Log;

import com.velderex.cloud.gps.db.RecordDao;
import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.RecordUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketHandle
  implements Constants
{
  private static final String TAG = "SocketHandle";
  private MyApplication app;
  private DatagramSocket socket = null;
  private String serverHost = null;

  private int serverPort = 0;
  private int localPort;
  /**
   * Unbounded, so offer never blocks or drops; the send thread is its only consumer.
   */
  private BlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<byte[]>();
  private Thread sendThread;

  public static final int REPEAT_RECEIVED_PERIOD = 30000;

  public SocketHandle(MyApplication app) throws Exception
  {
    this.app = app;
    BusProperties props = app.getProps();
    this.serverHost = props.getServerHost();
    this.serverPort = props.getServerPort();
  }

  public void init() throws Exception {
    initSocket();
    startService();
  }

  private void initSocket() throws Exception {
    // No port is given, so the system picks a free local port, which is stored for getLocalPort.
    this.socket = new DatagramSocket();
    this.localPort = this.socket.getLocalPort();
  }

  private void startService() {
    UDPReceiveThread t = new UDPReceiveThread("ReaderThread");
    t.start();
    sendThread = new RecordSendThread("RecordSendThread");
    sendThread.start();
  }

  public void sendCard(int serialNo, CardRecord record)
  {
    byte[] sendData = record.createData(serialNo);
    // Null or empty payloads from createData are dropped instead of queued.
    if ((sendData != null) && (sendData.length > 0))
      this.sendQueue.offer(sendData);
  }

  private void sendGetTimeResult(int serialNo, String ip, int port)
    throws Exception
  {
    Date time = new Date();
    // Fixed PACKET_SIZE buffer: unwritten trailing bytes stay zero, and fields that together
    // exceed it would throw BufferOverflowException.
    ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
    buf.put(RecordUtils.TYPE_GET_TIME_HEADER);
    buf.put(RecordUtils.convertIntToByte(serialNo));
    buf.put(RecordUtils.convertDateToByte(time));
    byte[] sendData = buf.array();
    send(ip, port, sendData);
  }

  private void sendGetServerResult(int serialNo, String ip, int port) throws Exception
  {
    // The host is resolved to a dotted address here so convertIPToByte can pack it.
    String serverIP = InetAddress.getByName(this.serverHost).getHostAddress();
    ByteBuffer buf = ByteBuffer.allocate(PACKET_SIZE);
    buf.put(RecordUtils.TYPE_GET_SERVER_HEADER);
    buf.put(RecordUtils.convertIntToByte(serialNo));
    buf.put(RecordUtils.convertIPToByte(serverIP));
    buf.put(RecordUtils.convertPortToByte(this.serverPort));
    buf.put((byte) 30);
    byte[] sendData = buf.array();
    send(ip, port, sendData);
  }

  private void receive(ReceiveData recvData) throws Exception
  {
    int dataType = recvData.getDataType();
    int srcSerialNo = recvData.getSerialNo();
    try {
      switch (dataType) {
      case RecordUtils.TYPE_GET_TIME:
        sendGetTimeResult(recvData.getSerialNo(), recvData.getIp(), recvData.getPort());
        this.app.updateExtInfo();
      	break;
      case RecordUtils.TYPE_GET_SERVER:
        sendGetServerResult(recvData.getSerialNo(), recvData.getIp(), recvData.getPort());
      	break;
      case RecordUtils.TYPE_GET_RECORD:
        // A record query is answered only when its serial matches the app's own; otherwise control
        // falls into default and nothing is sent.
        if (srcSerialNo == this.app.getSerialNo()) {
          sendGetRecordResult(recvData);
          return;
        }
      default:
      	break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void addQueue(byte[] data) {
    this.sendQueue.offer(data);
  }

  private void send(String host, int port, byte[] bytes) throws IOException
  {
    DatagramPacket dp = new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port);

    this.socket.send(dp);
  }

  private void sendGetRecordResult(ReceiveData data) throws Exception {
    // The record index is read as an int starting at byte offset 8 of the payload.
    int idx = RecordUtils.convertByteToInt(data.getData(), 8);
    RecordDao recordDao = this.app.getRecordDao();
    CardRecord record = recordDao.getRecord(idx);
    
    // A missing record still gets a reply marked RECORD_TYPE_NOTEXISTS, so the requester learns
    // that index holds nothing.
    if (record == null) {
      record = new CardRecord(idx, 0, new Date());
      record.setRecordType(CardRecord.RECORD_TYPE_NOTEXISTS);
    }

    // Queued, so this reply goes to the configured server, not back to the requester's address.
    sendCard(this.app.getSerialNo(), record);
  }

  private void send(byte[] bytes) throws IOException {
    // The server host name is looked up again on every send by the three-argument send.
    send(this.serverHost, this.serverPort, bytes);
  }

  public int getLocalPort() {
    return this.localPort;
  }

  public final void close() {
    try {
      // Closing the socket makes the blocked receive throw, and both loops then stop on isClosed;
      // the interrupt wakes the send thread out of take.
      this.socket.close();
      this.sendThread.interrupt();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private class RecordSendThread extends Thread
  {
    private boolean threadrun = true;

    public RecordSendThread(String name)
    {
      super(name);
    }

    public void run()
    {
      while (this.threadrun && !socket.isClosed()) {
        Log.i("RecordSendThread", "-------run---------------");
        try {
          // Blocks until data is queued; an interrupt from close throws here, and the loop then
          // ends on the closed socket.
          byte[] data = sendQueue.take();
          send(data);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private class UDPReceiveThread extends Thread
  {
    private boolean threadrun = true;

    public UDPReceiveThread(String name)
    {
      super(name);
    }

    public void run()
    {
      while (this.threadrun && !socket.isClosed()) {
        Log.i("UDPSocket", "-------run---------------");
        try {
          // A fresh buffer on each pass, because ReceiveData keeps a reference to it, not a copy.
          // Datagrams longer than 1024 bytes are cut short, and getLength gives the real byte
          // count.
          byte[] buffer = new byte[1024];
          DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
          socket.receive(dp);
          String ip = dp.getAddress().getHostAddress();
          int port = dp.getPort();
          receive(new ReceiveData(ip, port, dp.getData(), dp.getLength()));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
