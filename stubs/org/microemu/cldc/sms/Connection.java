/*
 * Stand-in for the SMS gateway, a billing service: MicroEmulator's
 * Connector.open("sms://...") loads this class. Nothing is paid through it,
 * so every send is refused. See README, "stubs/".
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("unpaid: " + address + " refused the message");
    }

    public void close() {
    }
}
