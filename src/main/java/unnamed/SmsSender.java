/*
 * Sends a text message on a background thread for a PurchaseDialog and hands the outcome back
 * through polling. send starts the thread and records a result code. The thread sets sendDone, and
 * sendFailed on an error. flushResult does nothing until both pending and sendDone are set; it
 * then passes -1 or the code to owner.purchase and clears all three flags.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    
    /**
     * pending is set by send and cleared by flushResult, so each send's outcome is delivered once.
     */
    private boolean pending;
    private boolean sendDone;
    private boolean sendFailed;
    private int resultCode;
    public String address;
    public String message;
    private PurchaseDialog owner;
    
    public SmsSender(PurchaseDialog o) {
        owner = o;
    }
    
    private final void sendSms() {
        // While PurchaseDialog.active is set, MainCanvas.pauseGame does not mark the game paused
        // and showNotify resumes it.
        PurchaseDialog.active = true;
        GameManager.stopMusic();
        
        (new Thread() {        
            public final void run() {
                MessageConnection mc = null;
                
                try {
                    String dest = "sms://" + SmsSender.getAddress(SmsSender.this);
                    mc = (MessageConnection) Connector.open(dest);
                    TextMessage msg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    msg.setPayloadText(SmsSender.this.message);
                    mc.send(msg);
                    mc.close();
                    setSendDone(SmsSender.this, true);
                } catch (Exception e) {
                    try {
                        setSendFailed(SmsSender.this, true);
                        if (mc != null) {
                            mc.close();
                        }
                        return;
                    } catch (IOException ex1) {
                        ex1.printStackTrace();
                        return;
                    }
                } finally {
                    // finally runs on both paths, even after the returns in catch, so completion
                    // is always marked; sendFailed decides which outcome flushResult reports.
                    setSendDone(SmsSender.this, true);
                    System.gc();
                }
            }

        }).start();
    }
    
    
    public final void flushResult() {
        if ((pending) && (sendDone)) {
            if (sendFailed) {
                owner.purchase(-1);
            } else {
                owner.sentCount++;
                owner.purchase(resultCode);
            }
            sendFailed = sendDone = pending = false;
        }
    }
    
    /**
     * resultCode and pending are set after the thread starts, but flushResult needs both pending
     * and sendDone, so even a fast send is reported on a later flush.
     */
    public final void send(int dialog) {
        sendSms();
        resultCode = dialog;
        pending = true;
    }
    
    /**
     * Static accessors through which the anonymous thread reaches this instance's fields.
     */
    public static final String getAddress(SmsSender smssender) {
        return smssender.address;
    }

    
    public static final boolean setSendDone(SmsSender smssender, boolean flag) {
        return smssender.sendDone = flag;
    }
    
    public static final boolean setSendFailed(SmsSender smssender, boolean flag) {
        return smssender.sendFailed = flag;
    }

}
