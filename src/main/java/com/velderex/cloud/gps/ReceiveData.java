/*
 * Holds one received UDP datagram and its sender's address. It parses the type and serial number
 * from the payload only when first asked, then caches them.
 */
package com.velderex.cloud.gps;

import com.velderex.cloud.gps.utils.RecordUtils;

public class ReceiveData
{
  private String ip;
  private int port;
  private byte[] data;
  private int dataType;
  private int serialNo;
  private int length;

  public ReceiveData(String ip, int port, byte[] data, int length)
  {
    this.dataType = -1;

    this.ip = ip;
    this.port = port;
    this.data = data;

    this.length = length;
  }

  public String getIp()
  {
    return this.ip;
  }

  public int getPort()
  {
    return this.port;
  }

  public byte[] getData()
  {
    return this.data;
  }

  public int getDataType()
  {
    // -1 marks the type as not yet parsed, so RecordUtils runs only once and later calls reuse the
    // cached value.
    if (this.dataType == -1)
    {
      this.dataType = RecordUtils.getDataType(this.data);

    }

    return this.dataType;
  }

  public int getSerialNo()
  {
    // 0 doubles as the not-parsed marker, so a payload whose serial is 0 is parsed again on every
    // call.
    if (this.serialNo == 0)
    {
      this.serialNo = RecordUtils.getSerialNo(this.data);
    }
    return this.serialNo;
  }

  public int getLength()
  {
    return this.length;
  }
}
