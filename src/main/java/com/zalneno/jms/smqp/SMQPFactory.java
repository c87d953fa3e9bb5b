/*
 * Turns a dump id read from the stream into a new instance of the matching request or reply class.
 * The zero, false and null constructor arguments give empty instances, and the readContent methods
 * of the classes then read their fields from the stream. Each case must match the number that
 * class's getDumpId returns, such as 15 for ProduceMessageRequest and 16 for ProduceMessageReply.
 */
package com.zalneno.jms.smqp;

import com.zalneno.tools.dump.Dumpable;
import com.zalneno.tools.dump.DumpableFactory;
import com.zalneno.tools.requestreply.Reply;

/** Makes a new, empty instance for each dump id of the protocol; both the client and the router
 * decode with it. Requests take odd ids and their replies the next even one; a reply that carries
 * nothing is a plain {@link Reply}.
*/
public class SMQPFactory extends DumpableFactory
{
    public Dumpable createDumpable(int dumpId)
    {
        // A new message class needs both a unique id in its getDumpId and a case here. If the two
        // disagree, the stream decodes into the wrong class.
        switch (dumpId) {
            case 1: return new ConnectRequest(null);
            case 2: return new ConnectReply();
            case 3: return new CreateSessionRequest(false, 0);
            case 4: return new CreateSessionReply();
            case 5: return new LoginRequest(null);
            case 7: return new DisconnectRequest();
            case 9: return new SetClientIdRequest(null);
            case 11: return new CreateProducerRequest(0, null);
            case 12: return new CreateProducerReply();
            case 13: return new CloseProducerRequest(0, 0);
            case 15: return new ProduceMessageRequest(0, 0, null);
            case 16: return new ProduceMessageReply();
            case 17: return new CreateConsumerRequest(0, null, null);
            case 18: return new CreateConsumerReply();
            case 19: return new CloseConsumerRequest(0, 0, 0);
            case 22: return new CreateSubscriberReply();
            case 23: return new ConsumeMessageRequest(0, 0, false, 0);
            case 24: return new ConsumeMessageReply();
            case 26: return new DeleteDurableReply();
            case 27: return new SetMessageListenerRequest(0, 0, 0, 0);
            case 29: return new RemoveMessageListenerRequest(0, 0);
            case 31: return new CreateQueueRequest(null);
            case 32: return new CreateQueueReply();
            case 33: return new AcknowledgeMessageRequest(0, null);
            case 35: return new CreateTmpQueueRequest();
            case 36: return new CreateTmpQueueReply();
            case 37: return new DeleteTmpQueueRequest(null);
            case 38: return new DeleteTmpQueueReply();
            case 39: return new FetchBrowserMessageRequest(0, 0, false);
            case 40: return new FetchBrowserMessageReply();
            case 41: return new StartConsumeRequest();
            case 43: return new StopConsumeRequest();
            case 45: return new AsyncMessageDeliveryRequest(0, 0, null);
            case 47: return new CloseSessionRequest(0);
            case 49: return new CommitRequest(0);
            case 51: return new RollbackRequest(0);
            case 53: return new RecoverSessionRequest(0);
            case 55: return new CreateBrowserRequest(0, null, null);
            case 56: return new CreateBrowserReply();
            case 57: return new CloseBrowserRequest(0, 0);
            case 63: return new KeepAliveRequest();
            // Id 1000 lies outside the odd and even request and reply pairs and yields a plain
            // Reply.
            case 1000: return new Reply();
        }
        // Ids with no case, such as 6 or 1001, return null, which the caller has to handle.
        return null;
    }
}
