/*
 * Serialized form of a destination inside a message. MessageImpl writes the getType int and then
 * writeContent, and on reading it accepts only type 0 before it calls readContent.
 */
package com.zalneno.jms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A destination as it travels in a message: its type (0 = queue), then its content.
 */
public interface DestinationImpl
{
  public int getType();

  public void writeContent(DataOutputStream out)
    throws IOException;

  public void readContent(DataInputStream in)
    throws IOException;
}
